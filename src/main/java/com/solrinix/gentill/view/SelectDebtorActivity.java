/*
 * Lets the user search a paged list of debtors from the server and either pick one, which is
 * handed back to the caller, or just browse. onCreate reads the launch extras in DB_INI and then
 * wires the header, empty-state, footer and list controls; loadMain_Controls starts the first
 * search. RefreshMethod runs SearchDebtors on an IO thread. Back on the main thread it rebuilds
 * the page buttons from the connection's PAGE_NUM and TOTAL_PAGES, swaps in a new adapter and
 * toggles between the list and the empty view. The search text, the filter and last_page are
 * shared by every refresh path: Enter, spinner, swipe, page buttons and returns from launched
 * screens.
 */
package com.solrinix.gentill.view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.view.widget.RecyclerDebtorSelAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SelectDebtorActivity extends MyAppActivity {
    /**
     * Registered in the constructor because registerForActivityResult must run before the activity
     * reaches STARTED; every return through it reloads the current page.
     */
    protected ActivityResultLauncher<Intent> launchActivity;
    /**
     * Rows per page, passed to SearchDebtors as the page size.
     */
    private final int pagemax = 12;
    /**
     * Defaults used until DB_INI replaces them with the APPID and MODULE launch extras.
     */
    private String MODULE = "TIL", APPID = "genTill";
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    private RecyclerDebtorSelAdapter objAdapter;
    /**
     * Only changes the header wording here: true gives "Select Debtor", false gives "View Debtor".
     */
    private boolean SELECTABLE = true;
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView MessageEmpty;
    private LinearLayout vwPager;
    private View EmptyView;
    /**
     * TXTP, CODE and ACTION are never used for the search; they are echoed back unchanged with the
     * chosen debtor. query and query_filter hold the current search text and filter.
     */
    private String Full_IMAGE_URL = "", query = "", PRICECODE = "", WH = "", TXTP = "", CODE = "", ACTION = "", query_filter = "";
    private Spinner spFilter;
    private TextInputEditText edtWords;
    /**
     * Page last requested, so swipe refresh and returning screens reload the same page rather than
     * page 1.
     */
    private int last_page = 1;
    TextView txtFooter;


    public SelectDebtorActivity() {
        launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult o) {

                // Rebuilds the session from stored data before reloading, so the search below
                // reads the current USERCODE and SALESREP.
                session = new LOCAL_SESSION(curActivity, APPID);
                // Reload happens for every result code, including cancel.
                RefreshMethod(last_page);

                if (o.getResultCode() == RESULT_OK) {
                    Intent myIntent = o.getData();
                    if (myIntent == null) {
                        return;
                    }
                    Bundle extras = myIntent.getExtras();
                    String Status = "";
                    String Message = "";
                    if (extras != null) {
                        if (extras.containsKey("Status")) Status = extras.getString("Status");
                        if (extras.containsKey("Message")) Message = extras.getString("Message");
                        // Read after "Message", so "MSG" wins when both keys are present.
                        if (extras.containsKey("MSG")) Message = extras.getString("MSG");

                    }
                    // "1" shows the message as a fatal error, "x" (or "X", after lowercasing)
                    // closes this screen, "0" shows the message as success; any other status is
                    // ignored after the reload.
                    switch (Status.toLowerCase()) {

                        case "1":
                            if (!Message.isEmpty()) {
                                FatalError("SUB_FORM", Message, true);
                            }
                            break;
                        case "x":
                            curActivity.finish();
                            break;
                        case "0":
                            if (!Message.isEmpty()) {
                                SuccessDialog(Message);
                            }
                            break;
                    }

                }
            }
        });


    }

    /**
     * Closes with Status "0" and no DEBMASTER extra; used by both the back key and the power
     * button.
     */
    void Out() {
        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        setResult(RESULT_OK, intent);
        curActivity.finish();
    }


    /**
     * Needs curActivity and session already set, because it passes them to GLOBAL_SESSION and
     * reads session.USERCODE. Any extra that is missing keeps its field default.
     */
    void DB_INI() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("APPID")) {
                APPID = bundle.getString("APPID");
            }

            if (bundle.containsKey("MODULE")) {
                MODULE = bundle.getString("MODULE");
            }
            if (bundle.containsKey("WORD")) {
                query = bundle.getString("WORD");
            }
            if (bundle.containsKey("PRICECODE")) {
                PRICECODE = bundle.getString("PRICECODE");
            }
            if (bundle.containsKey("WH")) {
                WH = bundle.getString("WH");
            }
            if (bundle.containsKey("TXTP")) {
                TXTP = bundle.getString("TXTP");
            }
            if (bundle.containsKey("CODE")) {
                CODE = bundle.getString("CODE");
            }

            if (bundle.containsKey("ACTION")) {
                ACTION = bundle.getString("ACTION");
            }
            if (bundle.containsKey("SELECTABLE")) {
                SELECTABLE = bundle.getBoolean("SELECTABLE");
            }
        }
        // Global settings are loaded only when none are in memory yet; otherwise the values
        // already held are reused.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }
        // A price code passed in wins. Otherwise slot 6 of the branch parameters is used, and "01"
        // when that is empty too.
        if (PRICECODE.isEmpty()) {
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
            if (PRICECODE.isEmpty()) {
                PRICECODE = "01";
            }
        }
        // Same fallback chain for the warehouse, using branch parameter slot 1.
        if (WH.isEmpty()) {
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 1);
            if (WH.isEmpty()) {
                WH = "01";
            }
        }
        // Image address for the logo and empty-state pictures, built from global session fields
        // plus the primary database host, port and name as query parameters. It must exist before
        // loadEmpty_Controls and loadHeader_Controls run.
        Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        ImageView imgLogo = findViewById(R.id.imgLogo);
        Utils.DisplayImage(curActivity, Full_IMAGE_URL, imgLogo);
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Html.fromHtml((SELECTABLE ? "Select" : "View") + " Debtor"));
        ImageButton btnPower = findViewById(R.id.btnPower);
        // The power button leaves exactly like the back key.
        btnPower.setOnClickListener(v -> {
            Out();
        });
    }

    void loadEmpty_Controls() {
        EmptyView = this.findViewById(R.id.EmptyForm);
        MessageEmpty = this.findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, Full_IMAGE_URL, imgEmpty);
    }

    /**
     * Message text is reset each call; HasRecords decides whether the list or the empty panel is
     * visible, never both.
     */
    private void ShowRecords(boolean HasRecords) {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (HasRecords) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    void loadMain_Controls() {
        vwPager = findViewById(R.id.pagePager);
        spFilter = findViewById(R.id.spFilter);
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // The pull spinner is dismissed at once because StatusView shows loading; the same page is
        // fetched again.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // Only the key-down of Enter or Search starts a new search from page 1. Returning true
        // consumes that key; other keys and key-up events fall through to normal editing.
        edtWords.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (i == KeyEvent.KEYCODE_ENTER || i == KeyEvent.KEYCODE_SEARCH) {
                    query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                    // The filter sent to the server is the selected spinner entry after
                    // Utils.StripCode, trimmed.
                    query_filter = Utils.StripCode(spFilter.getSelectedItem().toString()).trim();
                    RefreshMethod(1);
                    return true;
                }
            }
            return false;
        });
        edtWords.setText(query);


        // A Spinner normally reports its initial selection once laid out, so this can run another
        // page-1 search on top of the one started below.
        spFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                query_filter = Utils.StripCode(spFilter.getSelectedItem().toString()).trim();
                RefreshMethod(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        edtWords.setText(query);
        // First search, run with the WORD extra as the query and an empty filter until the user
        // changes either.
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_debtor);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = SelectDebtorActivity.this;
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

    private void RefreshMethod(int page) {
        // Saved before the call so later refreshes repeat this page even if the search fails.
        last_page = page;
        StatusView(true, "Loading Records...");
        // Exceptions from the search are printed and swallowed, giving an empty list; server-side
        // problems surface later through connection.ErrorMessage. If SearchDebtors returns null,
        // fromCallable signals an error and onError runs instead.
        Observable.fromCallable(() -> {
            List<DEBMaster> RecordList = new ArrayList<>();
            try {
                String app_version = Utils.getMyVersion(curActivity);
                RecordList = GLOBAL_SESSION.connection.SearchDebtors(APPID, MODULE, session.USERCODE, app_version, query_filter, query, session.SALESREP, false, page, pagemax, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return RecordList;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DEBMaster>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull List<DEBMaster> objList) {
                // The page buttons and footer are driven by fields on the shared connection that
                // the search just filled, not by objList.
                StatusView(false, "");
                try {
                    // With no page count, the footer shows just the row count and the existing
                    // page buttons are left in place.
                    if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                        txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                        vwPager.removeAllViews();
                        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
                        btnParams.setMargins(10, 5, 10, 5);
                        Button btnMyButton;
                        // A single page gets the footer text but no buttons.
                        if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                            if (page <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                // p is an exclusive bound, so at most two pages after the current
                                // one are offered. Example, page 5 of 9: buttons <<(1), 4, 5, 6,
                                // 7, >>(9). Page 1 of 3: Start becomes 1, so the loop adds nothing
                                // before it, giving 1, 2, 3, >>(3).
                                int p = page + 2;
                                boolean showboth = true;
                                int Start = page - 1;
                                // First-page button, only when not on page 1; its tag 1 is the
                                // page it loads.
                                if (page > 1) {
                                    btnMyButton = new Button(curActivity);
                                    btnMyButton.setLayoutParams(btnParams);
                                    // View.setBackground exists from API 16, hence the version
                                    // check before using it.
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    }
                                    btnMyButton.setTag(1);
                                    btnMyButton.setText("<<");
                                    btnMyButton.setHint("First Page");
                                    btnMyButton.setOnClickListener(view -> {
                                        // Each button's tag carries its target page, read back as
                                        // an int.
                                        int intTag = (int) view.getTag();
                                        RefreshMethod(intTag);
                                    });
                                    vwPager.addView(btnMyButton);
                                } else {
                                    Start = 1;
                                }
                                // Adds the single previous page, since Start is page - 1.
                                for (int i = Start; i < page; i++) {
                                    if (i > 0) {
                                        btnMyButton = new Button(curActivity);
                                        btnMyButton.setLayoutParams(btnParams);
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        }
                                        btnMyButton.setTag(i);
                                        btnMyButton.setText(String.valueOf(i));
                                        btnMyButton.setHint("Page " + String.valueOf(i));
                                        btnMyButton.setOnClickListener(view -> {
                                            int intTag = (int) view.getTag();
                                            RefreshMethod(intTag);
                                        });
                                        vwPager.addView(btnMyButton);
                                    }
                                }
                                if (showboth) {
                                    // Current page uses the button_normal drawable and gets no
                                    // click listener, so tapping it does nothing.
                                    btnMyButton = new Button(curActivity);
                                    btnMyButton.setLayoutParams(btnParams);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    }
                                    btnMyButton.setTag(page);
                                    btnMyButton.setText(String.valueOf(page));
                                    btnMyButton.setHint("Page " + String.valueOf(page));
                                    vwPager.addView(btnMyButton);
                                } else {
                                    if (page == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        btnMyButton = new Button(curActivity);
                                        btnMyButton.setLayoutParams(btnParams);
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        }
                                        btnMyButton.setTag(page);
                                        btnMyButton.setText(String.valueOf(page));
                                        btnMyButton.setHint("Page " + String.valueOf(page));
                                        vwPager.addView(btnMyButton);
                                    } else {
                                        btnMyButton = new Button(curActivity);
                                        btnMyButton.setLayoutParams(btnParams);
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        }
                                        btnMyButton.setTag(page);
                                        btnMyButton.setText(String.valueOf(page));
                                        btnMyButton.setHint("Page " + String.valueOf(page));
                                        vwPager.addView(btnMyButton);
                                    }
                                }
                                // Following pages are capped at TOTAL_PAGES, so near the end fewer
                                // than two appear.
                                for (int i = page + 1; i < p; i++) {
                                    if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        btnMyButton = new Button(curActivity);
                                        btnMyButton.setLayoutParams(btnParams);
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        }
                                        btnMyButton.setTag(i);
                                        btnMyButton.setText(String.valueOf(i));
                                        btnMyButton.setHint("Page " + String.valueOf(i));
                                        btnMyButton.setOnClickListener(view -> {
                                            int intTag = (int) view.getTag();
                                            RefreshMethod(intTag);
                                        });
                                        vwPager.addView(btnMyButton);
                                    }
                                }
                                // Last-page button, tagged with TOTAL_PAGES, only when not already
                                // on the last page.
                                if (page < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                    btnMyButton = new Button(curActivity);
                                    btnMyButton.setLayoutParams(btnParams);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        btnMyButton.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    }
                                    btnMyButton.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                    btnMyButton.setText(">>");
                                    btnMyButton.setHint("Last Page");
                                    btnMyButton.setOnClickListener(view -> {
                                        int intTag = (int) view.getTag();
                                        RefreshMethod(intTag);
                                    });
                                    vwPager.addView(btnMyButton);
                                }
                            }
                        }
                    } else {
                        txtFooter.setText(Html.fromHtml("Records <b>" + objList.size() + "</b>"));
                    }

                    // A new adapter is made for every page; the click handler below reads from
                    // this page's objList.
                    objAdapter = new RecyclerDebtorSelAdapter(objList);
                    listDoc.setAdapter(objAdapter);
                    objAdapter.setOnClickListner((view, position) -> {
                        DEBMaster currentDebtor = objList.get(position);
                        try {
                            // A row is only returned when its Account is non-empty; otherwise an
                            // error dialog is shown and the screen stays open.
                            if (currentDebtor != null && !currentDebtor.Account.isEmpty()) {
                                Intent intent = new Intent();
                                intent.putExtra("Status", "0");
                                intent.putExtra("TXTP", TXTP);
                                intent.putExtra("CODE", CODE);
                                intent.putExtra("ACTION", ACTION);
                                // The caller gets Status "0", the echoed TXTP, CODE and ACTION,
                                // and the chosen DEBMaster under "DEBMASTER".
                                intent.putExtra("DEBMASTER", currentDebtor);
                                setResult(RESULT_OK, intent);
                                curActivity.finish();
                            } else {
                                StatusView(false, "");
                                Utils.MessageDialog(curActivity, "Error", "Invalid Debtor!!", 1).show();
                            }
                        } catch (Exception e) {
                            StatusView(false, "");
                            Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                        }
                    });
                    ShowRecords(!objList.isEmpty());
                    // Checked after the rows are shown, so whatever came back stays visible behind
                    // the error.
                    if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                        FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                    }
                } catch (Exception e) {
                    // Any failure while drawing the results falls back to the empty view and
                    // reports code X-0013.
                    ShowRecords(false);
                    StatusView(false, "");
                    FatalError("X-0013", e.getMessage(), true);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Reached only for errors raised by the Observable itself, such as a null search
                // result.
                FatalError(e.getMessage(), true);
            }

            @Override
            public void onComplete() {

            }
        });
    }
}
