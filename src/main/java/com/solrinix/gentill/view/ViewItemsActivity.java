/*
 * Lists stock records one page at a time from GLOBAL_SESSION.myDB, filtered by typed, scanned or
 * passed-in search text, and either returns a tapped record to the calling screen or only shows
 * its details. onCreate resolves codes and settings in DB_INI, builds the controls, and then
 * loadMain_Controls starts RefreshMethod. RefreshMethod queries on an io thread and rebuilds the
 * list and pager buttons on the main thread. Viewing an item runs StockInfo, whose dialog can open
 * ViewStockImages, while DownloadStock fetches the stock file and reloads the current page. Shared
 * fields such as query, last_page and session carry state between these calls, and onResume and
 * onPause pair the network status receiver with the network check service.
 */
package com.solrinix.gentill.view;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.ImageAdapter;
import com.solrinix.genesis_core.view.StockBalanceAdapter;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.view.widget.RecyclerStockSelAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewItemsActivity extends MyAppActivity {
    /**
     * Page size passed to getSTKMasters, so each list page holds at most 12 records.
     */
    private final int pagemax = 12;
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private LOCAL_SESSION session;
    private MyAppActivity curActivity = null;
    /**
     * True by default or when set by the SELECTABLE extra. Tapping a row then returns that
     * StkMaster to the caller and closes the screen. When false, a tap does nothing and the header
     * reads "View Stock".
     */
    private boolean SELECTABLE = true;
    /**
     * Built in DB_INI from the global connection and profile, and used here only for the image in
     * the empty-list view.
     */
    private String Full_IMAGE_URL = "";
    /**
     * Search text for getSTKMasters. RefreshMethod reads this field, not the edit box, so typed
     * text takes effect only after Enter or Search, or after a scan writes it here.
     */
    private String query = "";
    private String PRICECODE = "";
    private String WH = "";
    private String query_filter = "";
    private boolean ViewAllStores = false;
    private boolean GetBalance = true;
    /**
     * Page last requested from RefreshMethod. Swipe-to-refresh, a successful download and a return
     * from a launched activity reload this page rather than page 1.
     */
    private int last_page = 1;
    private TextInputEditText edtWords;
    TextView txtFooter;
    private LinearLayout vwPager;
    private RecyclerStockSelAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView listDoc;
    private View EmptyView;
    private ImageView imgLogo;
    private TextView MessageEmpty;
    private StockInfo stockInfo;
    /**
     * Registered in onResume and unregistered in onPause, so it only updates the cloud icon while
     * the screen is in the foreground. It relies on imgLogo and curActivity, which onCreate sets
     * before onResume can run. The "server_reachable" extra defaults to false, so a broadcast
     * without it shows the crossed-out icon.
     */
    private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                boolean isConnected = intent.getBooleanExtra("server_reachable", false);

                if (isConnected) {
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                } else {
                    imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                }
            }
        }
    };
    /**
     * Kept across StockInfo runs so repeated detail views reuse one dialog; its content is reset
     * on each use.
     */
    private BoldDialog dialog_view;
    /**
     * Holds the connection passed to bindService so onPause can hand the same instance to
     * unbindService.
     */
    private ServiceConnection networkConnection;

    /**
     * Ends the screen with RESULT_OK and Status "0" but no STKMASTER extra, so a caller can tell a
     * close from a selection by whether that extra is present. Both the power button and Back come
     * here.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "0");
        setResult(RESULT_OK, returnIntent);
        curActivity.finish();
    }

    /**
     * Reads launch extras into fields, and each one overrides the field default only when its key
     * is present. Must run after session is created, because loading local parameters needs
     * session.USERCODE. Must also run before the controls are loaded, because they use
     * Full_IMAGE_URL and the codes set here.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("APPID"))
                APPID = extras.getString("APPID");
            if (extras.containsKey("MODULE"))
                MODULE = extras.getString("MODULE");
            if (extras.containsKey("WORD"))
                query = extras.getString("WORD");
            if (extras.containsKey("PRICECODE"))
                PRICECODE = extras.getString("PRICECODE");
            if (extras.containsKey("WH"))
                WH = extras.getString("WH");
            if (extras.containsKey("SELECTABLE"))
                SELECTABLE = extras.getBoolean("SELECTABLE");
        }
        // Global settings are loaded only when none are present, so settings already filled by
        // another screen are reused as they are.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }

        // An empty price code falls back to entry 6 of the branch parameters and then to "01" if
        // that is empty too. The warehouse below follows the same pattern with entry 1.
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
            if (PRICECODE.isEmpty())
                PRICECODE = "01";
        }
        if (WH.isEmpty()) {
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
            if (WH.isEmpty())
                WH = "01";
        }

        // True only when access entry 85 equals "Y" in any case. The value is passed to
        // GetStockDetails in StockInfo.
        ViewAllStores = Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 85).equalsIgnoreCase("Y");

        // Assembled from the server URL, the app id in upper case, customer, company and branch.
        // The primary database host, port and name are appended as query parameters.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;

    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);

        // The header reads "Select Stock" or "View Stock" depending on SELECTABLE, which DB_INI
        // must already have read.
        txtHeader.setText(Html.fromHtml((SELECTABLE ? "Select" : "View") + " Stock"));

        findViewById(R.id.btnPower).setOnClickListener(v -> Out());

        imgLogo = findViewById(R.id.imgLogo);

        // Sets the starting icon from the device's own connectivity check; networkStatusReceiver
        // replaces it once the network service broadcasts.
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, Full_IMAGE_URL, imgEmpty);
    }

    /**
     * Switches between the list and the empty view, and resets the empty message on every call.
     */
    private void ShowRecords(boolean Visible) {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (Visible) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        FloatingActionButton btnDownload = findViewById(R.id.btnDownload);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is cleared at once because RefreshMethod reports loading through
        // StatusView. The reload keeps the current page and the stored query.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        // Only the key-down of Enter, numpad Enter or Search starts a search, and that event is
        // consumed by returning true. Other keys return false so the edit box still handles them.
        // Each new search restarts at page 1 because the page count can change with the query.
        edtWords.setOnKeyListener((v, keyCode, event) -> {

            if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });
        // Shows any WORD extra in the box and loads the first page at once, so the list is filled
        // when the screen opens.
        edtWords.setText(query);
        RefreshMethod(1);

        edtWords.requestFocus();

        btnDownload.setOnClickListener(v -> DownloadStock());

        // A scan with data replaces both the query and the box text and reloads from page 1; an
        // empty scan leaves everything unchanged.
        curActivity.setOnScanListner((bcData, symData) -> {
            if (!bcData.isEmpty()) {
                query = bcData;
                edtWords.setText(bcData);
                RefreshMethod(1);
            }
        });
    }

    /**
     * Steps run in a fixed order: curActivity and session first, then DB_INI, then the empty,
     * header and footer controls, with the main controls last. The main controls go last because
     * loadMain_Controls calls RefreshMethod, whose callback writes to txtFooter, listDoc and the
     * empty view. An exception anywhere in the chain skips the remaining steps and is shown as a
     * toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_items);


        try {
            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;

            session = new LOCAL_SESSION(this, APPID);

            DB_INI();

            loadEmpty_Controls();

            loadHeader_Controls();

            loadFooter_Controls();

            loadMain_Controls();

        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Each resume registers the receiver, then starts and binds the network check service
            // with MODULE and APPID. onPause undoes all three steps, so the two methods must stay
            // balanced.
            IntentFilter filter = new IntentFilter("network_status");
            registerReceiver(networkStatusReceiver, filter);

            // Start the network check service
            Intent serviceIntent = new Intent(curActivity, NetworkCheckService.class);
            serviceIntent.putExtra("MODULE", MODULE);
            serviceIntent.putExtra("APPID", APPID);
            startService(serviceIntent);
            // Both callbacks are empty, so nothing calls the binder; the binding only ties the
            // service to this screen through BIND_AUTO_CREATE until onPause unbinds it.
            bindService(serviceIntent, networkConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName arg0, IBinder arg1) {
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(curActivity, "[onResume] " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // If one step throws, the later steps in this block are skipped and the error is shown as
        // a toast.
        try {
            unregisterReceiver(networkStatusReceiver);
            // Stop the network check service
            unbindService(networkConnection);
            Intent serviceIntent = new Intent(curActivity, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(curActivity, "[onPause] " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads one page for the current query off the main thread and rebuilds the footer, pager and
     * list on the main thread. The lambda reads query when it runs, so it sees the value current
     * at execution. A database error is caught and yields an empty list. That list reaches onNext
     * and shows the empty view instead of going to onError.
     */
    private void RefreshMethod(int page) {
        last_page = page;
        StatusView(true, "Loading Records...");
        Observable.fromCallable(() -> {
            List<StkMaster> result = new ArrayList<>();
            try {
                result = GLOBAL_SESSION.myDB.getSTKMasters(query, session.CO, session.BRANCH, page, pagemax);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<StkMaster>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<StkMaster> resultmaster) {
                StatusView(false, "");
                try {


                    // The pager is drawn only when the database reports a page count after the
                    // query. Otherwise the footer shows the number of rows in the returned list.
                    if (GLOBAL_SESSION.myDB.TOTAL_PAGES > 0) {
                        txtFooter.setText(Html.fromHtml("<b>" + (GLOBAL_SESSION.myDB.PAGE_NUM) + "/" + (GLOBAL_SESSION.myDB.TOTAL_PAGES) + "</b>"));

                        vwPager.removeAllViews();
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        // Buttons are built only when there is more than one page and the
                        // requested page is in range. With page 3 of 10 the row is "<<" (to 1),
                        // "2", the current "3", "4" and ">>" (to 10). On page 1 of 10 it is "1",
                        // "2", ">>", and on page 10 of 10 it is "<<", "9", "10".
                        if ((GLOBAL_SESSION.myDB.TOTAL_PAGES > 0) && (GLOBAL_SESSION.myDB.TOTAL_PAGES != 1) && (page <= GLOBAL_SESSION.myDB.TOTAL_PAGES)) {
                            boolean OK = true;
                            // Exclusive upper bound for the forward loop, so at most one page
                            // after the current one is offered.
                            int last_p = page + 2;
                            if (page > 1) {
                                Button btn = new Button(curActivity);
                                btn.setLayoutParams(lp);
                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                // The target page is kept in the tag as an Integer and unboxed in
                                // the listener, so every navigation button uses the same handler
                                // shape.
                                btn.setTag(1);
                                btn.setText("<<");
                                btn.setHint("First Page");
                                btn.setOnClickListener(v -> {
                                    int i = (int) v.getTag();
                                    RefreshMethod(i);
                                });
                                vwPager.addView(btn);

                                // Runs once, adding the page just before the current one; j is at
                                // least 1 here because page is above 1.
                                for (int j = page - 1; j < page; j++) {
                                    if (j > 0) {
                                        btn = new Button(curActivity);
                                        btn.setLayoutParams(lp);
                                        btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btn.setTag(j);
                                        btn.setText(String.valueOf(j));
                                        btn.setHint("Page " + j);
                                        btn.setOnClickListener(v -> {
                                            int i = (int) v.getTag();
                                            RefreshMethod(i);
                                        });
                                        vwPager.addView(btn);
                                    }
                                }
                                OK = false;
                            }

                            // The current page always gets the button_normal background and no
                            // click listener, which marks it as the page in view.
                            if (OK) {
                                if (page == GLOBAL_SESSION.myDB.TOTAL_PAGES) {
                                    Button btn = new Button(curActivity);
                                    btn.setLayoutParams(lp);
                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    btn.setTag(page);
                                    btn.setText(String.valueOf(page));
                                    btn.setHint("Page " + page);

                                    vwPager.addView(btn);
                                } else {
                                    Button btn = new Button(curActivity);
                                    btn.setLayoutParams(lp);
                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    btn.setTag(page);
                                    btn.setText(String.valueOf(page));
                                    btn.setHint("Page " + page);

                                    vwPager.addView(btn);
                                }
                            } else {
                                Button btn = new Button(curActivity);
                                btn.setLayoutParams(lp);
                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                btn.setTag(page);
                                btn.setText(String.valueOf(page));
                                btn.setHint("Page " + page);

                                vwPager.addView(btn);
                            }

                            for (int j = page + 1; j < last_p; j++) {
                                // Stops forward buttons from going past the last page.
                                if (j <= GLOBAL_SESSION.myDB.TOTAL_PAGES) {
                                    Button btn = new Button(curActivity);
                                    btn.setLayoutParams(lp);
                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    btn.setTag(j);
                                    btn.setText(String.valueOf(j));
                                    btn.setHint("Page " + j);
                                    btn.setOnClickListener(v -> {
                                        int i = (int) v.getTag();
                                        RefreshMethod(i);
                                    });

                                    vwPager.addView(btn);
                                }
                            }

                            // ">>" is added only when a later page exists, and its tag holds the
                            // total page count.
                            if (page < GLOBAL_SESSION.myDB.TOTAL_PAGES) {
                                Button bt = new Button(curActivity);
                                bt.setLayoutParams(lp);
                                bt.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                bt.setTag(GLOBAL_SESSION.myDB.TOTAL_PAGES);
                                bt.setText(">>");
                                bt.setHint("Last Page");
                                bt.setOnClickListener(v -> {
                                    int i = (int) v.getTag();
                                    RefreshMethod(i);
                                });

                                vwPager.addView(bt);
                            }
                        }
                    } else {
                        txtFooter.setText(Html.fromHtml("Records <b>" + resultmaster.size() + "</b>"));
                    }

                    // A new adapter is built for each page. The click lambdas capture this page's
                    // resultmaster, so a position indexes into the list currently shown.
                    objAdapter = new RecyclerStockSelAdapter(resultmaster, session.VATINDICATOR);
                    listDoc.setAdapter(objAdapter);
                    objAdapter.setOnClickListner((inview, pos) -> {
                        StkMaster d = resultmaster.get(pos);
                        try {
                            if (d == null || d.StockCode.isEmpty()) {
                                StatusView(false, "");
                                Utils.MessageDialog(curActivity, "Error", "Invalid Stock!!", 1).show();
                            } else {
                                // In select mode, the chosen record goes back under "STKMASTER"
                                // with Status "0"; outside select mode the tap has no effect.
                                if (SELECTABLE) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("Status", "0");
                                    returnIntent.putExtra("STKMASTER", d);
                                    setResult(RESULT_OK, returnIntent);
                                    curActivity.finish();
                                }
                            }
                        } catch (Exception e) {
                            StatusView(false, "");
                            Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                        }
                    });
                    objAdapter.setOnViewListner((inview, pos) -> {//View
                        StkMaster d = resultmaster.get(pos);
                        try {
                            if (d == null || d.StockCode.isEmpty()) {
                                StatusView(false, "");
                                Utils.MessageDialog(curActivity, "Error", "Invalid Stock!!", 1).show();
                            } else {
                                // A fresh StockInfo is made on each tap because an AsyncTask
                                // instance can run only once. Its onPostExecute clears the status
                                // set here.
                                StatusView(true, "Loading...");
                                stockInfo = new StockInfo(d);
                                stockInfo.execute();

                            }
                        } catch (Exception e) {
                            StatusView(false, "");
                            Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                        }
                    });
                    // Runs after the adapter is set, so an empty page shows the empty view over a
                    // list with no rows.
                    ShowRecords(!resultmaster.isEmpty());
                } catch (Exception e) {
                    ShowRecords(false);
                    StatusView(false, "");
                    FatalError("X-0013", e.getMessage(), true);
                }
            }

            @Override
            public void onError(Throwable e) {
                FatalError(e.getMessage(), true);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Fetches image URLs for one stock item off the main thread and shows them in a swipeable
     * dialog. When offline, or when the fetch throws, the list stays empty and the user sees "No
     * Images Found!!". A non-empty LINKCODE titles the dialog in place of the stock code.
     */
    private void ViewStockImages(String stkcode, String LINKCODE) {
        StatusView(true, "Loading <b>Images</b>...");
        Observable.fromCallable(new Callable<List<String>>() {
                    @Override
                    public List<String> call() throws Exception {
                        List<String> urls = new ArrayList<>();
                        try {
                            if (Utils.isNetworkConnected(curActivity))
                                urls = GLOBAL_SESSION.connection.GetStockImages_URL(APPID, MODULE, session.USERCODE, stkcode, LINKCODE, 800);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return urls;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<String> urls) {
                        StatusView(false, "");
                        try {
                            if (!urls.isEmpty()) {
                                BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog.setContentView(R.layout.dialog_imageslider);
                                TextView txtTitle = dialog.findViewById(R.id.title);
                                ViewPager viewPage = dialog.findViewById(R.id.viewPage);
                                ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                btnClose.setOnClickListener(v -> dialog.dismiss());
                                viewPage.setAdapter(new ImageAdapter(curActivity, urls));
                                if (!LINKCODE.isEmpty())
                                    txtTitle.setText(Html.fromHtml("CODE: " + LINKCODE));
                                else
                                    txtTitle.setText(Html.fromHtml("CODE: " + stkcode));

                                dialog.show();
                            } else {
                                ErrorDialog("No Images Found!!");
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Asks the server for the stock file off the main thread and reports back through a
     * SparseArray. Key 0 holds the status and key 1 the message. Status "0" reloads last_page so
     * the list reflects the download; any other status, including an empty one, shows the message
     * in an error dialog.
     */
    private void DownloadStock() {
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                publishStatus("Downloading Stock File...");

                result = GLOBAL_SESSION.connection.DownloadStock(APPID, MODULE, GLOBAL_SESSION.APP_VERSION, session.USERCODE, new String[]{"C", "N", "K", "E", "S", "M"}, "", 0, 0, false);

            } catch (Exception e) {
                e.printStackTrace();

                // Failures become status "E-0006" with the exception text, so onNext handles them
                // the same way as a server-side error.
                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }
            return result;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new io.reactivex.rxjava3.core.Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(SparseArray<String> result) {
                StatusView(false, "");
                try {
                    String status_num = Utils.Number_Map_String(result, 0);
                    String status_msg = Utils.Number_Map_String(result, 1);
                    if (!status_num.isEmpty()) {
                        if (status_num.equalsIgnoreCase("0")) {
                            RefreshMethod(last_page);
                        } else {
                            ErrorDialog(status_msg);
                        }
                    } else {
                        ErrorDialog(status_msg);
                    }
                } catch (Exception e) {
                    ErrorDialog(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Loads one item's details, alternate barcodes and per-store balances, then shows them in
     * dialog_view. The lists are filled in doInBackground and read in onPostExecute, which
     * AsyncTask runs on the main thread after the background work finishes. Result key 0 holds the
     * status, 1 the message, 2 a barcode JSON array and 3 a balance JSON array.
     */
    private class StockInfo extends AsyncTask<String, String, SparseArray<String>> {
        StkMaster STK;
        List<STKAltBarcodes> barcodes = new ArrayList<>();
        List<STKBalance> balance = new ArrayList<>();

        public StockInfo(StkMaster STK) {
            this.STK = STK;
        }

        @Override
        protected void onPreExecute() {
            MessageView.setText("Initializing...");
        }

        @Override
        protected SparseArray<String> doInBackground(String... strings) {
            SparseArray<String> result = new SparseArray<>();

            try {
                if (Utils.isNetworkConnected(curActivity)) {

                    // The account price code is used when set; otherwise the PRICECODE resolved in
                    // DB_INI is sent.
                    result = GLOBAL_SESSION.connection.GetStockDetails(APPID, MODULE, WH, session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE, ViewAllStores, STK, GLOBAL_SESSION.APP_VERSION, session.USERCODE);

                    String status_num = Utils.Number_Map_String(result, 0);

                    if (status_num.equalsIgnoreCase("0")) {
                        // Barcodes and balances are parsed only on status "0" and only when their
                        // entries are non-empty. A malformed array throws into the catch below,
                        // which overwrites keys 0 and 1 with "E-0006" and the error text. Rows
                        // already added stay in the lists.
                        if (!Utils.Number_Map_String(result, 2).isEmpty()) {
                            JSONArray _BARCODES = new JSONArray(Utils.Number_Map_String(result, 2));

                            for (int i = 0; i < _BARCODES.length(); i++) {
                                JSONObject j_sls = _BARCODES.getJSONObject(i);
                                if (j_sls != null)
                                    barcodes.add(JSONObjectConvert.JSON2STOCKBARCODE(j_sls));

                            }
                        }

                        if (!Utils.Number_Map_String(result, 3).isEmpty()) {
                            JSONArray _BALS = new JSONArray(Utils.Number_Map_String(result, 3));

                            for (int i = 0; i < _BALS.length(); i++) {
                                JSONObject j_sls = _BALS.getJSONObject(i);
                                if (j_sls != null)
                                    balance.add(JSONObjectConvert.JSON2STOCKBALANCE(j_sls));

                            }
                        }
                    }
                } else {
                    // Being offline is reported with the same code as an exception, so
                    // onPostExecute shows the message through ErrorDialog.
                    result.put(0, "E-0006");
                    result.put(1, "No Network Connection Found");

                }
            } catch (Exception e) {
                e.printStackTrace();

                result.put(0, "E-0006");
                result.put(1, e.getMessage());
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            // Only the last string passed stays visible, because each one overwrites the previous
            // text.
            for (String s : text) {
                MessageView.setText(s);
            }
        }

        @Override
        protected void onPostExecute(SparseArray<String> result) {
            // Status is cleared before the result is checked, so the busy state ends on success
            // and on error alike.
            StatusView(false, "");
            try {
                if (result != null) {
                    String status_num = Utils.Number_Map_String(result, 0);
                    String status_msg = Utils.Number_Map_String(result, 1);

                    if (status_num.equalsIgnoreCase("0")) {
                        if (dialog_view == null)
                            dialog_view = new BoldDialog(curActivity, Gravity.CENTER);

                        // Setting the content on every run inflates fresh views, so the listeners
                        // and texts below are bound again each time the reused dialog is shown.
                        dialog_view.setContentView(R.layout.dialog_info_stock);

                        TextView txtTitle = dialog_view.findViewById(R.id.title);
                        TextView txtDesc = dialog_view.findViewById(R.id.message);
                        TextView txtBals = dialog_view.findViewById(R.id.lblBalance);
                        View vwBar = dialog_view.findViewById(R.id.vwBalance);
                        ListView lstbarcode = dialog_view.findViewById(R.id.lstBalance);
                        ImageButton btnDismiss = dialog_view.findViewById(R.id.btnClose);
                        ImageView picMain = dialog_view.findViewById(R.id.picMain);

                        btnDismiss.setOnClickListener(v -> dialog_view.dismiss());
                        // Tapping the main picture opens the image slider for the same item,
                        // titled with its link code when one is present.
                        picMain.setOnClickListener(v -> ViewStockImages(STK.StockCode, STK.LinkCode));
                        String STK_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/STK/" + STK.StockCode + "/" + STK.LinkCode + "?h=300";
                        STK_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;

                        Utils.DisplayImage(curActivity, STK_IMAGE_URL, picMain);

                        // Built as HTML for Html.fromHtml. Optional codes are added only when
                        // non-empty, and each alternate barcode is followed by a horizontal rule.
                        StringBuilder sd = new StringBuilder();
                        sd.append("Stock Code: <b>").append(STK.StockCode).append("</b><br>");
                        if (!STK.LinkCode.isEmpty())
                            sd.append("Link Code: <b>").append(STK.LinkCode).append("</b><br>");

                        if (!STK.Barcode.isEmpty())
                            sd.append("Barcode: <b>").append(STK.Barcode).append("</b><br>");

                        if (!STK.SupplierCode.isEmpty())
                            sd.append("Supplier Code: <b>").append(STK.SupplierCode).append("</b><br>");

                        sd.append("Description: <b>").append(STK.Description1).append("</b><br/>");
                        sd.append("Units: <b>").append(STK.Units).append("</b><br/>");

                        if (!barcodes.isEmpty()) {
                            sd.append("<h3>Barcodes:</h3>");
                            for (STKAltBarcodes a : barcodes) {
                                sd.append("Barcode*: <b>").append(a.BARCODE).append("</b><br/><hr/>");
                            }
                        }

                        // The balance section is shown only when at least one balance row was
                        // parsed.
                        if (!balance.isEmpty()) {
                            vwBar.setVisibility(View.VISIBLE);
                            lstbarcode.setAdapter(new StockBalanceAdapter(curActivity, balance, STK));
                        } else
                            vwBar.setVisibility(View.GONE);

                        txtDesc.setText(Html.fromHtml(sd.toString()));

                        txtTitle.setText(Html.fromHtml(curActivity.getResources().getString(R.string.app_name)));

                        dialog_view.show();
                    } else {
                        ErrorDialog(status_msg);
                    }
                } else {
                    FatalError("Null Result!!", true);
                }
            } catch (Exception e) {
                ErrorDialog(e.getMessage());
            }
        }

        /**
         * Clears the status the same way onPostExecute does, so a cancelled lookup does not leave
         * the loading message showing.
         */
        @Override
        protected void onCancelled() {
            StatusView(false, "");
            Toast.makeText(curActivity, "Retrieving, Cancelled!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles results from activities started through this launcher. The session is rebuilt and
     * last_page reloaded before the result is read, so the list refreshes even for a cancelled
     * result. A "MSG" extra overrides "Message". Status "0" shows a non-empty message as success,
     * "1" shows it as a fatal error under "SUB_FORM", and "x" in either case closes this screen.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            session = new LOCAL_SESSION(curActivity, APPID);
            RefreshMethod(last_page);
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    String X, M;
                    Bundle b = data.getExtras();
                    if (b != null) {
                        if (b.containsKey("Status"))
                            X = b.getString("Status");
                        else
                            X = "";
                        if (b.containsKey("Message"))
                            M = b.getString("Message");
                        else
                            M = "";
                        if (b.containsKey("MSG"))
                            M = b.getString("MSG");
                    } else {
                        X = "";
                        M = "";
                    }

                    switch (X.toLowerCase()) {
                        case "0":
                            if (!M.isEmpty())
                                SuccessDialog(M);
                            break;
                        case "1":
                            if (!M.isEmpty())
                                FatalError("SUB_FORM", M, true);
                            break;
                        case "x":
                            curActivity.finish();
                            break;
                    }
                }
            }

        }
    });

}
