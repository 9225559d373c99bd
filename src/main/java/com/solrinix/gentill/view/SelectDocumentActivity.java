/*
 * Shows a searchable, paged list of one kind of sales document and, when selection is allowed,
 * hands the tapped record back to the caller as the activity result. onCreate reads the extras and
 * shared session in DB_INI, binds the empty, header, footer and main views in that order, and the
 * main setup starts the first load through RefreshMethod. RefreshMethod picks a server search by
 * DOC_TYPE, runs it on an IO thread, then rebuilds the footer, a row of page buttons and the list
 * on the main thread. Page buttons, the search key, a swipe and a returning sub-form all call
 * RefreshMethod again, which records the page in last_page so later reloads repeat it. Leaving by
 * the power button, back or an unknown DOC_TYPE goes through Out, which returns RESULT_OK with
 * Status 0 and no record.
 */
package com.solrinix.gentill.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solrinix.genesis_core.model.DEBRecureHdr;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.view.widget.RecyclerDEBRecureHdrAdapter;
import com.solrinix.gentill.view.widget.RecyclerDOCHeadersAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Works as a picker: callers pass DOC_TYPE, an optional search WORD and SELECTABLE, and read
 * DOCHEADER or DEBRECUREHDR plus DOC_TYPE back from the result. Most state lives in fields written
 * by DB_INI and the load methods, and paging state is read from GLOBAL_SESSION.connection after
 * each search.
 */
public class SelectDocumentActivity extends MyAppActivity {

    /**
     * Module code passed to every search and to the local parameter load; the MODULE extra
     * replaces this default when present.
     */
    private String MODULE = "TIL";
    /**
     * Application id used for the session, the image path (upper-cased, so the default gives
     * GENTILL) and each search. The APPID extra can replace it, but only in DB_INI, after onCreate
     * has already built the session with this default value.
     */
    private String APPID = "genTill";
    /**
     * Per-user session that supplies USERCODE to the searches and VATINDICATOR to the adapters; a
     * new one is built whenever a launched form returns.
     */
    private LOCAL_SESSION session;

    /**
     * Set to this in onCreate and used as the context for images, dialogs, new buttons and finish.
     * It is null until then, so nothing that reads it may run earlier.
     */
    private MyAppActivity curActivity = null;

    /**
     * Container shown instead of the list when a page comes back empty; ShowRecords toggles it
     * against listDoc, so exactly one of the two is visible after each load.
     */
    private View EmptyView;

    /**
     * Pull-to-refresh wrapper around the list; its listener reloads last_page rather than going
     * back to page 1.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * When false the list is read-only: tapping a valid row does nothing and the header says View
     * instead of Select. It stays true when the SELECTABLE extra is absent.
     */
    private boolean SELECTABLE = true;
    /**
     * Text inside the empty form; ShowRecords rewrites it on every call, whichever side it shows.
     */
    private TextView MessageEmpty;
    /**
     * Page size sent as the row limit with every search call, whatever the DOC_TYPE.
     */
    private final int pagemax = 12;
    /**
     * Logo image address, empty until DB_INI builds it, so the header and empty views must be
     * loaded after DB_INI or they get an empty address.
     */
    private String Full_IMAGE_URL = "";
    private BoldDialog dialog_view;

    /**
     * Horizontal row that receives the page buttons; it is cleared and refilled after each load of
     * a paged result.
     */
    private LinearLayout vwPager;
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    /**
     * Current search text: seeded from the WORD extra, replaced by the trimmed box text on Enter
     * or Search, and sent with every refresh, including swipes and page buttons.
     */
    private String query = "";
    /**
     * Price code taken from the PRICECODE extra, else from the branch parameters, else 01; DB_INI
     * guarantees it is non-empty once it returns.
     */
    private String PRICECODE = "";
    /**
     * Adapter built by the last document load; the RECUR branch uses a local adapter of its own
     * row type instead of this field.
     */
    private RecyclerDOCHeadersAdapter objAdapter;
    /**
     * Picks the search, the title and the result key. Only INVOICE, RECUR, PARK and ORDER_QUOT
     * load data; anything else, including the empty default, closes the screen.
     */
    private String DOC_TYPE = "";
    /**
     * True only when the value Number_Map_String gives for position 85 of TIL_Access reads Y in
     * either case; set in DB_INI.
     */
    private boolean ViewAllStores = false;
    private boolean GetBalance = true;

    /**
     * Page of the last request, written at the start of RefreshMethod so a swipe or a returning
     * sub-form reloads that same page rather than page 1.
     */
    private int last_page = 1;
    /**
     * Footer text holding either PAGE_NUM/TOTAL_PAGES in bold or a record count, depending on
     * whether the result is paged.
     */
    TextView txtFooter;

    /**
     * Closes the screen with RESULT_OK and only Status 0, so callers tell a plain exit from a pick
     * by the missing DOCHEADER or DEBRECUREHDR extra. It needs curActivity to be set.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "0");
        setResult(Activity.RESULT_OK, returnIntent);
        curActivity.finish();
    }

    /**
     * Reads the launch extras into fields, then makes sure the shared session is ready before
     * deriving the price code, the store-view flag and the image address. It must run after
     * session and curActivity are assigned, since it reads USERCODE and passes the activity along.
     */
    void DB_INI() {
        Bundle b = getIntent().getExtras();
        // Without extras every field keeps its default, so DOC_TYPE stays empty and
        // loadMain_Controls will close the screen straight away.
        if (b != null) {
            if (b.containsKey("APPID")) {
                this.APPID = b.getString("APPID");
            }
            if (b.containsKey("MODULE")) {
                this.MODULE = b.getString("MODULE");
            }
            if (b.containsKey("WORD")) {
                this.query = b.getString("WORD");
            }
            if (b.containsKey("PRICECODE")) {
                this.PRICECODE = b.getString("PRICECODE");
            }
            if (b.containsKey("DOC_TYPE")) {
                this.DOC_TYPE = b.getString("DOC_TYPE");
            }
            if (b.containsKey("SELECTABLE")) {
                this.SELECTABLE = b.getBoolean("SELECTABLE");
            }
        }

        // An empty shared settings list is taken as the sign that the global session needs setting
        // up. It is initialised and the local parameters loaded for this APPID, MODULE, user and
        // app version before any GLOBAL_SESSION value below is read.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(this.curActivity, APPID);
            GLOBAL_SESSION.LoadLocalParameters(this.curActivity, APPID, MODULE, this.session.USERCODE, Utils.getMyVersion(this.curActivity));
        }
        // Fallback chain for the price code: the extra wins, then the value at position 6 of
        // BR_Param, and 01 when that is empty too.
        if (this.PRICECODE.isEmpty()) {
            this.PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);

            if (this.PRICECODE.isEmpty())
                this.PRICECODE = "01";
        }

        // equalsIgnoreCase means y and Y both enable the flag; any other value, including an empty
        // one, leaves it false.
        this.ViewAllStores = Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 85).equalsIgnoreCase("Y");

        // Builds the small-image address from the server URL, the upper-cased APPID, customer,
        // company and branch, asking for height 300; with the default APPID the path part starts
        // IMAGE/GENTILL/.
        this.Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        // Appends the current profile's primary database host, port and name as further query
        // parameters after h=300, so the image request carries the same database location as the
        // profile.
        this.Full_IMAGE_URL = this.Full_IMAGE_URL + "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;
    }

    /**
     * Only binds the footer view; its text is written after each load in RefreshMethod.
     */
    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    /**
     * Shows the logo from Full_IMAGE_URL and titles the screen by DOC_TYPE and SELECTABLE. For
     * example INVOICE with SELECTABLE false gives View Sale / Return, and an unknown type gives
     * Select Document or View Document before loadMain_Controls closes the screen.
     */
    void loadHeader_Controls() {
        ImageView imgLogo = findViewById(R.id.imgLogo);
        Utils.DisplayImage(curActivity, this.Full_IMAGE_URL, imgLogo);
        TextView txtHeader = findViewById(R.id.txtHeader);
        String SELECT = "Select";
        switch (this.DOC_TYPE)
        {
            case "INVOICE":
                txtHeader.setText(Html.fromHtml((this.SELECTABLE ? SELECT : "View") + " Sale / Return"));
                break;
            case "RECUR":
                txtHeader.setText(Html.fromHtml((this.SELECTABLE ? SELECT : "View") + " Recurring Invoice"));
                break;
            case "PARK":
                txtHeader.setText(Html.fromHtml((this.SELECTABLE ? SELECT : "View") + " Park Sale"));
                break;
            case "ORDER_QUOT":
                txtHeader.setText(Html.fromHtml((this.SELECTABLE ? SELECT : "View") + " Order / Quotation"));
                break;
            default:
                txtHeader.setText(Html.fromHtml((this.SELECTABLE ? SELECT : "View") + " Document"));
                break;
        }

        // The power button leaves through Out, the same exit as the back key.
        ImageButton btnPower = findViewById(R.id.btnPower);

        btnPower.setOnClickListener(c -> Out());
    }

    /**
     * Binds the empty-state views and loads the same logo into them; MessageEmpty and EmptyView
     * must be bound before the first ShowRecords call in a load.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, this.Full_IMAGE_URL, imgEmpty);
    }

    /**
     * Switches between the list and the empty form: true shows the list and hides the form, false
     * does the reverse. The empty text is reset on each call whichever side is shown.
     */
    private void ShowRecords(boolean show) {

        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (show) {
            this.listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            this.listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the search box, list, pager row and swipe layout, wires their listeners, fills the box
     * with the query and starts the first page-1 load. It has to come last in onCreate because
     * RefreshMethod writes to the footer, empty form and list bound by the earlier loaders.
     */
    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        this.listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // Vertical list with default item animations; the adapter itself is only set once a load
        // returns.
        this.listDoc.setLayoutManager(new LinearLayoutManager(this));
        this.listDoc.setItemAnimator(new DefaultItemAnimator());
        // A pull hides the swipe spinner at once and reloads last_page with the current query; the
        // loading state is then driven by StatusView inside RefreshMethod.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // Only the key-down of Search, Enter or numpad Enter starts a search, so the matching
        // key-up does not run it a second time. The trimmed text becomes the query and paging
        // restarts at page 1; returning true consumes the key, while other keys return false and
        // reach the box as normal typing.
        this.edtWords.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        // Pre-fills the box with the WORD extra so the first load and the visible search text
        // agree.
        this.edtWords.setText(this.query);
        this.edtWords.requestFocus();
        // Known types start a page-1 load; any other DOC_TYPE, including the empty default,
        // finishes at once through Out without a search.
        switch (this.DOC_TYPE)
        {
            case "RECUR":
            case "INVOICE":
            case "PARK":
            case "ORDER_QUOT":
                RefreshMethod(1);
                break;
            default:
                Out();
                break;
        }

    }

    /**
     * Sets the layout first so every findViewById below finds its view, then runs setup in a fixed
     * order: binding, full screen, curActivity, session, extras, then the four view groups. Any
     * exception in this chain is printed and shown as a Window Error toast, and the screen stays
     * open with whatever had been bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_document);
        try {
            this.Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.curActivity = this;
            // The session is built with the field's current APPID, which is still the default
            // here; DB_INI may change APPID afterwards but does not rebuild the session.
            this.session = new LOCAL_SESSION(this, this.APPID);

            // DB_INI must precede the view loaders, which read Full_IMAGE_URL, DOC_TYPE,
            // SELECTABLE and query; the empty-form loader must precede loadMain_Controls because
            // its load calls ShowRecords.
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

    /**
     * Back does not cancel: it returns RESULT_OK with Status 0 through Out, like the power button.
     */
    @Override
    public void onBackPressed() {

        Out();
    }

    /**
     * Loads one page for the current DOC_TYPE and query. The search runs on an IO thread via
     * fromCallable, and onNext on the main thread redraws the footer, the pager row and the list.
     * The four branches differ in the search called, the document codes and filter passed, the row
     * type and the result key; an unknown type closes the screen.
     */
    private void RefreshMethod(int pagenum) {
        // Stored before the request starts, so even a load that fails leaves last_page pointing at
        // the page that was asked for.
        this.last_page = pagenum;
        // StatusView is called with true here and with false at the start of onNext and in the
        // catch blocks, bracketing each load.
        StatusView(true, "Loading Records...");
        switch (this.DOC_TYPE)
        {
            case "INVOICE":
                // Search failures are caught inside the callable and printed, and the callable
                // then returns the empty list it started with, so the observer gets an empty page
                // and the empty form rather than onError.
                Observable.fromCallable(() -> {
                    List<DOCHeader> list = new ArrayList<>();
                    try {
                        // Sale searches send four POS document codes, the array {"9"}, an empty
                        // string, the page number and pagemax; the trailing true is passed
                        // unchanged by every branch.
                        list = GLOBAL_SESSION.connection.SearchInvoices(APPID, this.MODULE, session.USERCODE, Utils.getMyVersion(this.curActivity), new String[] {"POSASL","POSCSH","POSCSR","POSART"}, this.query, new String[]{"9"}, "", pagenum, this.pagemax, true);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    return list;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DOCHeader>>() {
                    // The Disposable is not kept; fromCallable emits one list and completes, so
                    // each subscription ends after a single onNext or onError.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<DOCHeader> datas) {
                        // The loading state is cleared first, before any drawing, and the catch
                        // below clears it again if drawing fails.
                        StatusView(false, "");

                        try {

                            // TOTAL_PAGES and PAGE_NUM are read from the shared connection after
                            // the search returns. Above zero, the footer shows bold
                            // PAGE_NUM/TOTAL_PAGES such as 2/5; otherwise it shows Records with
                            // this list's size, such as Records 7 for seven rows.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                // Old page buttons are removed before the new set is added, so
                                // buttons do not pile up across loads of a paged result.
                                vwPager.removeAllViews();
                                // Every page button is 200 pixels wide with 10 pixel side and 5
                                // pixel top and bottom margins.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 5, 10, 5);
                                // keepnow captures this call's page, so the comparisons and the
                                // buttons below use the page this result belongs to, not
                                // last_page, which a later refresh may change.
                                int keepnow = pagenum;
                                // pager: first, previous, current, next and last page buttons
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                                    // A single-page result keeps the footer but gets no buttons,
                                    // and a requested page beyond TOTAL_PAGES gets none either.
                                    // Worked layouts: page 3 of 5 gives << 2 [3] 4 >>; page 1 of 5
                                    // gives [1] 2 >>; page 5 of 5 gives << 4 [5].
                                    if (keepnow <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        boolean isloop = true;
                                        // From page 2 on, a << button tagged 1 and one button for
                                        // the previous page come first; isloop turns false to
                                        // record that they were added.
                                        if (keepnow > 1) {
                                            Button btn2 = new Button(curActivity);
                                            btn2.setLayoutParams(params);
                                            btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn2.setTag(1);
                                            btn2.setText("<<");
                                            btn2.setHint("First Page");
                                            btn2.setOnClickListener(v -> {
                                                // Every page button stores its target page in the
                                                // tag and the listener parses it back, so one
                                                // listener shape serves the first, numbered and last
                                                // buttons alike.
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn2);
                                            // The loop runs exactly once, with i = keepnow - 1,
                                            // which is at least 1 because keepnow > 1 here, so the
                                            // i > 0 guard passes on this path.
                                            for (int i = keepnow - 1; i < keepnow; i++) {
                                                if (i > 0) {
                                                    Button btn = new Button(curActivity);
                                                    btn.setLayoutParams(params);
                                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btn.setTag(i);
                                                    btn.setText(String.valueOf(i));
                                                    btn.setHint("Page " + i);
                                                    btn.setOnClickListener(v -> {
                                                        int pageSelected = Integer.parseInt(v.getTag().toString());
                                                        RefreshMethod(pageSelected);
                                                    });

                                                    vwPager.addView(btn);
                                                }
                                            }
                                            isloop = false;
                                        }

                                        // Whichever branch runs, the current page gets the
                                        // button_normal background, its own number as text and no
                                        // click listener, so tapping it does nothing; every other
                                        // page button uses button_white.
                                        if (isloop) {
                                            if (keepnow == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            } else {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            }
                                        } else {
                                            Button btn99 = new Button(curActivity);
                                            btn99.setLayoutParams(params);
                                            btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn99.setTag(keepnow);
                                            btn99.setText(String.valueOf(keepnow));
                                            btn99.setHint("Page " + keepnow);

                                            vwPager.addView(btn99);
                                        }

                                        // Adds at most one following page, keepnow + 1, and only
                                        // when it exists; on the last page the loop adds nothing.
                                        for (int i = keepnow + 1; i < keepnow + 2; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn = new Button(curActivity);
                                                btn.setLayoutParams(params);
                                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn.setTag(i);
                                                btn.setText(String.valueOf(i));
                                                btn.setHint("Page " + i);
                                                btn.setOnClickListener(v -> {
                                                    int pageSelected = Integer.parseInt(v.getTag().toString());
                                                    RefreshMethod(pageSelected);
                                                });

                                                vwPager.addView(btn);
                                            }
                                        }

                                        // The >> button is tagged with TOTAL_PAGES and shown only
                                        // while the current page comes before the last one.
                                        if (keepnow < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn3 = new Button(curActivity);
                                            btn3.setLayoutParams(params);
                                            btn3.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn3.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btn3.setText(">>");
                                            btn3.setHint("Last Page");
                                            btn3.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn3);
                                        }

                                    }
                                }


                            } else
                                txtFooter.setText(Html.fromHtml("Records <b>" + datas.size() + "</b>"));

                            // A new adapter replaces the previous one on each load, built from
                            // this page's rows and the session VATINDICATOR.
                            objAdapter = new RecyclerDOCHeadersAdapter(datas, session.VATINDICATOR);
                            listDoc.setAdapter(objAdapter);
                            // The click listener closes over this load's datas, so the position it
                            // receives indexes the same list the adapter was built from.
                            objAdapter.setOnClickListner((v, position) -> {

                                DOCHeader model = datas.get(position);
                                try {
                                    // A row counts as valid only when it is non-null with a
                                    // non-empty DOCNO; otherwise the Invalid Record dialog is
                                    // shown and the screen stays open.
                                    if (model != null && !model.DOCNO.isEmpty()) {


                                        // On selection the row itself goes back as DOCHEADER
                                        // together with DOC_TYPE and Status 0, so the caller knows
                                        // which kind it received; putExtra accepts it because
                                        // DOCHeader is Serializable or Parcelable.
                                        if (SELECTABLE) {
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("Status", "0");
                                            returnIntent.putExtra("DOCHEADER", model);
                                            returnIntent.putExtra("DOC_TYPE", DOC_TYPE);
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            curActivity.finish();
                                        }

                                    } else {
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                    }
                                } catch (Exception ex) {
                                    // Any exception while picking, such as a null DOCNO, ends in
                                    // an error dialog with its message and leaves the screen open.
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1).show();
                                }
                            });
                            // An empty page shows the empty form with No Record Found!!; a
                            // non-empty one shows the list.
                            ShowRecords(!datas.isEmpty());

                            // A non-empty ErrorMessage on the shared connection is reported
                            // through FatalError after the list or empty form has been drawn, so
                            // the rows stay behind the error.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                        } catch (Exception e) {
                            // A failure while drawing hides the list, clears the loading state and
                            // reports the exception message under the code X-0013.
                            ShowRecords(false);
                            StatusView(false, "");

                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    // Search exceptions never reach here because the callable turns them into an
                    // empty list; a search that returns null does, since fromCallable may not emit
                    // null and signals a NullPointerException instead.
                    @Override
                    public void onError(@NonNull Throwable e) {

                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

                break;

            // Park sales search six codes, the four POS codes plus DEBQOT and DEBSOR, with an
            // empty filter array and no extra string argument; the rest of the flow matches the
            // sales branch.
            case "PARK":
                Observable.fromCallable(() -> {
                    List<DOCHeader> list = new ArrayList<>();
                    try {
                        list = GLOBAL_SESSION.connection.SearchParkSales(APPID, this.MODULE, session.USERCODE, Utils.getMyVersion(this.curActivity), new String[] {"POSASL","POSCSH","POSCSR","POSART","DEBQOT","DEBSOR"}, this.query, new String[]{}, pagenum, this.pagemax, true);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // The list returned here is either the search result or the empty list left
                    // after a caught failure.
                    return list;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DOCHeader>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<DOCHeader> datas) {
                        // Cleared before drawing, as in the other branches, so the loading state
                        // is off however onNext ends.
                        StatusView(false, "");

                        try {

                            // Paging values are read after SearchParkSales returns, from the same
                            // shared connection the other searches use.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 5, 10, 5);
                                int keepnow = pagenum;
                                // Same pager rules as sales: no buttons for one page or an
                                // out-of-range page, and page 2 of 2 gives << 1 [2].
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                                    if (keepnow <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        boolean isloop = true;
                                        if (keepnow > 1) {
                                            Button btn2 = new Button(curActivity);
                                            btn2.setLayoutParams(params);
                                            btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn2.setTag(1);
                                            btn2.setText("<<");
                                            btn2.setHint("First Page");
                                            btn2.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn2);
                                            for (int i = keepnow - 1; i < keepnow; i++) {
                                                if (i > 0) {
                                                    Button btn = new Button(curActivity);
                                                    btn.setLayoutParams(params);
                                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btn.setTag(i);
                                                    btn.setText(String.valueOf(i));
                                                    btn.setHint("Page " + i);
                                                    btn.setOnClickListener(v -> {
                                                        int pageSelected = Integer.parseInt(v.getTag().toString());
                                                        RefreshMethod(pageSelected);
                                                    });

                                                    vwPager.addView(btn);
                                                }
                                            }
                                            isloop = false;
                                        }

                                        if (isloop) {
                                            if (keepnow == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            } else {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            }
                                        } else {
                                            Button btn99 = new Button(curActivity);
                                            btn99.setLayoutParams(params);
                                            btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn99.setTag(keepnow);
                                            btn99.setText(String.valueOf(keepnow));
                                            btn99.setHint("Page " + keepnow);

                                            vwPager.addView(btn99);
                                        }

                                        // For page 1 of 2 this adds the button for page 2, and the
                                        // >> button below also targets page 2.
                                        for (int i = keepnow + 1; i < keepnow + 2; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn = new Button(curActivity);
                                                btn.setLayoutParams(params);
                                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn.setTag(i);
                                                btn.setText(String.valueOf(i));
                                                btn.setHint("Page " + i);
                                                btn.setOnClickListener(v -> {
                                                    int pageSelected = Integer.parseInt(v.getTag().toString());
                                                    RefreshMethod(pageSelected);
                                                });

                                                vwPager.addView(btn);
                                            }
                                        }

                                        if (keepnow < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn3 = new Button(curActivity);
                                            btn3.setLayoutParams(params);
                                            btn3.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn3.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btn3.setText(">>");
                                            btn3.setHint("Last Page");
                                            btn3.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn3);
                                        }

                                    }
                                }


                            } else
                                txtFooter.setText(Html.fromHtml("Records <b>" + datas.size() + "</b>"));

                            // Parked rows use the same DOCHeader adapter and come back under the
                            // same DOCHEADER key, so callers need DOC_TYPE to tell a parked sale
                            // from an invoice.
                            objAdapter = new RecyclerDOCHeadersAdapter(datas, session.VATINDICATOR);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((v, position) -> {

                                DOCHeader model = datas.get(position);
                                try {
                                    // Read-only mode still validates the row first, so an invalid
                                    // row shows the error dialog even when SELECTABLE is false.
                                    if (model != null && !model.DOCNO.isEmpty()) {


                                        if (SELECTABLE) {
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("Status", "0");
                                            returnIntent.putExtra("DOCHEADER", model);
                                            returnIntent.putExtra("DOC_TYPE", DOC_TYPE);
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            curActivity.finish();
                                        }

                                    } else {
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                    }
                                } catch (Exception ex) {
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1).show();
                                }
                            });
                            // Empty parked results show the empty form; the footer has already
                            // been written either way.
                            ShowRecords(!datas.isEmpty());

                            // Errors left on the shared connection are raised only after the
                            // parked rows are on screen.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                        } catch (Exception e) {
                            // Drawing failures in this branch use the same X-0013 code as the
                            // others, so the code alone does not tell the branches apart.
                            ShowRecords(false);
                            StatusView(false, "");

                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

                break;
            // Recurring invoices come back as DEBRecureHdr rows from SearchRecureInvoice, which
            // takes no document-code array, only the query, the array {"9"}, the page and pagemax.
            case "RECUR":
                Observable.fromCallable(() -> {
                    List<DEBRecureHdr> list = new ArrayList<>();
                    try {
                        list = GLOBAL_SESSION.connection.SearchRecureInvoice(APPID, this.MODULE, session.USERCODE, Utils.getMyVersion(this.curActivity), this.query, new String[]{"9"}, pagenum, this.pagemax, true);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // As in the other branches, a caught failure returns the empty list created
                    // above.
                    return list;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DEBRecureHdr>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<DEBRecureHdr> datas) {
                        // Loading state is cleared before the recurring rows are drawn.
                        StatusView(false, "");

                        try {

                            // Footer and pager are built exactly as for the document branches,
                            // from the paging values left on the shared connection.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 5, 10, 5);
                                int keepnow = pagenum;
                                // With TOTAL_PAGES 3 and page 2 the row is << 1 [2] 3 >>; << and 1
                                // both load page 1, and 3 and >> both load page 3.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                                    if (keepnow <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        boolean isloop = true;
                                        if (keepnow > 1) {
                                            Button btn2 = new Button(curActivity);
                                            btn2.setLayoutParams(params);
                                            btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn2.setTag(1);
                                            btn2.setText("<<");
                                            btn2.setHint("First Page");
                                            btn2.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn2);
                                            for (int i = keepnow - 1; i < keepnow; i++) {
                                                if (i > 0) {
                                                    Button btn = new Button(curActivity);
                                                    btn.setLayoutParams(params);
                                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btn.setTag(i);
                                                    btn.setText(String.valueOf(i));
                                                    btn.setHint("Page " + i);
                                                    btn.setOnClickListener(v -> {
                                                        int pageSelected = Integer.parseInt(v.getTag().toString());
                                                        RefreshMethod(pageSelected);
                                                    });

                                                    vwPager.addView(btn);
                                                }
                                            }
                                            isloop = false;
                                        }

                                        if (isloop) {
                                            if (keepnow == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            } else {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            }
                                        } else {
                                            Button btn99 = new Button(curActivity);
                                            btn99.setLayoutParams(params);
                                            btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn99.setTag(keepnow);
                                            btn99.setText(String.valueOf(keepnow));
                                            btn99.setHint("Page " + keepnow);

                                            vwPager.addView(btn99);
                                        }

                                        for (int i = keepnow + 1; i < keepnow + 2; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn = new Button(curActivity);
                                                btn.setLayoutParams(params);
                                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn.setTag(i);
                                                btn.setText(String.valueOf(i));
                                                btn.setHint("Page " + i);
                                                btn.setOnClickListener(v -> {
                                                    int pageSelected = Integer.parseInt(v.getTag().toString());
                                                    RefreshMethod(pageSelected);
                                                });

                                                vwPager.addView(btn);
                                            }
                                        }

                                        if (keepnow < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn3 = new Button(curActivity);
                                            btn3.setLayoutParams(params);
                                            btn3.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn3.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btn3.setText(">>");
                                            btn3.setHint("Last Page");
                                            btn3.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn3);
                                        }

                                    }
                                }


                            } else
                                txtFooter.setText(Html.fromHtml("Records <b>" + datas.size() + "</b>"));


                            // A local adapter of the recurring type is used here, so the
                            // objAdapter field keeps whatever document adapter an earlier load had
                            // set.
                            RecyclerDEBRecureHdrAdapter objAdapter = new RecyclerDEBRecureHdrAdapter(datas, session.VATINDICATOR);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((v, position) -> {

                                DEBRecureHdr model = datas.get(position);
                                try {
                                    // Validity is checked on DocNo, this row type's own field,
                                    // rather than DOCNO.
                                    if (model != null && !model.DocNo.isEmpty()) {


                                        if (SELECTABLE) {
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("Status", "0");
                                            // The pick is returned under DEBRECUREHDR, not
                                            // DOCHEADER, so a caller reading only DOCHEADER gets
                                            // null for this type.
                                            returnIntent.putExtra("DEBRECUREHDR", model);
                                            returnIntent.putExtra("DOC_TYPE", DOC_TYPE);
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            curActivity.finish();
                                        }

                                    } else {
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                    }
                                } catch (Exception ex) {
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1).show();
                                }
                            });
                            // Empty recurring results switch to the empty form just like document
                            // results.
                            ShowRecords(!datas.isEmpty());

                            // A non-empty ErrorMessage is raised after the recurring list is
                            // drawn.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                        } catch (Exception e) {
                            ShowRecords(false);
                            StatusView(false, "");

                            // Drawing failures here also report under X-0013 after hiding the
                            // list.
                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                        // Failures signalled by the stream, such as a null list from the search,
                        // go to FatalError with their message.
                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

                break;
            // Orders and quotations search the two codes DEBSOR and DEBQOT through SearchOrders,
            // with the same argument order as the sales search: codes, query, {"9"}, an empty
            // string, page, pagemax and true.
            case "ORDER_QUOT":
                    Observable.fromCallable(() -> {
                    List<DOCHeader> list = new ArrayList<>();
                    try {
                        list = GLOBAL_SESSION.connection.SearchOrders(APPID, this.MODULE, session.USERCODE, Utils.getMyVersion(this.curActivity), new String[] {"DEBSOR","DEBQOT"}, this.query, new String[]{"9"}, "", pagenum, this.pagemax, true);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    // A caught SearchOrders failure still yields a list, the empty one made above.
                    return list;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DOCHeader>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<DOCHeader> datas) {
                        // Loading state is cleared before the order rows are drawn.
                        StatusView(false, "");

                        try {

                            // Example: TOTAL_PAGES 0 with seven rows returned gives the footer
                            // Records 7 and skips the pager code entirely.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 5, 10, 5);
                                int keepnow = pagenum;
                                // Page 4 of 4 here gives << 3 [4]: no following button and no >>,
                                // because keepnow equals TOTAL_PAGES.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                                    if (keepnow <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        boolean isloop = true;
                                        if (keepnow > 1) {
                                            Button btn2 = new Button(curActivity);
                                            btn2.setLayoutParams(params);
                                            btn2.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn2.setTag(1);
                                            btn2.setText("<<");
                                            btn2.setHint("First Page");
                                            btn2.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn2);
                                            for (int i = keepnow - 1; i < keepnow; i++) {
                                                if (i > 0) {
                                                    Button btn = new Button(curActivity);
                                                    btn.setLayoutParams(params);
                                                    btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btn.setTag(i);
                                                    btn.setText(String.valueOf(i));
                                                    btn.setHint("Page " + i);
                                                    btn.setOnClickListener(v -> {
                                                        int pageSelected = Integer.parseInt(v.getTag().toString());
                                                        RefreshMethod(pageSelected);
                                                    });

                                                    vwPager.addView(btn);
                                                }
                                            }
                                            isloop = false;
                                        }

                                        if (isloop) {
                                            if (keepnow == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            } else {
                                                Button btn99 = new Button(curActivity);
                                                btn99.setLayoutParams(params);
                                                btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btn99.setTag(keepnow);
                                                btn99.setText(String.valueOf(keepnow));
                                                btn99.setHint("Page " + keepnow);

                                                vwPager.addView(btn99);
                                            }
                                        } else {
                                            Button btn99 = new Button(curActivity);
                                            btn99.setLayoutParams(params);
                                            btn99.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn99.setTag(keepnow);
                                            btn99.setText(String.valueOf(keepnow));
                                            btn99.setHint("Page " + keepnow);

                                            vwPager.addView(btn99);
                                        }

                                        for (int i = keepnow + 1; i < keepnow + 2; i++) {
                                            if (i <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btn = new Button(curActivity);
                                                btn.setLayoutParams(params);
                                                btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btn.setTag(i);
                                                btn.setText(String.valueOf(i));
                                                btn.setHint("Page " + i);
                                                btn.setOnClickListener(v -> {
                                                    int pageSelected = Integer.parseInt(v.getTag().toString());
                                                    RefreshMethod(pageSelected);
                                                });

                                                vwPager.addView(btn);
                                            }
                                        }

                                        if (keepnow < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn3 = new Button(curActivity);
                                            btn3.setLayoutParams(params);
                                            btn3.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btn3.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btn3.setText(">>");
                                            btn3.setHint("Last Page");
                                            btn3.setOnClickListener(v -> {
                                                int pageSelected = Integer.parseInt(v.getTag().toString());
                                                RefreshMethod(pageSelected);
                                            });

                                            vwPager.addView(btn3);
                                        }

                                    }
                                }


                            } else
                                txtFooter.setText(Html.fromHtml("Records <b>" + datas.size() + "</b>"));

                            // Orders share the DOCHeader adapter and the DOCHEADER result key with
                            // sales and parked sales; the objAdapter field is replaced.
                            objAdapter = new RecyclerDOCHeadersAdapter(datas, session.VATINDICATOR);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((v, position) -> {

                                DOCHeader model = datas.get(position);
                                try {
                                    if (model != null && !model.DOCNO.isEmpty()) {


                                        // setResult comes before finish so the chosen order is in
                                        // place when the activity closes.
                                        if (SELECTABLE) {
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("Status", "0");
                                            returnIntent.putExtra("DOCHEADER", model);
                                            returnIntent.putExtra("DOC_TYPE", DOC_TYPE);
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            curActivity.finish();
                                        }

                                    } else {
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                    }
                                } catch (Exception ex) {
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", ex.getMessage(), 1).show();
                                }
                            });
                            // Empty order results show the empty form.
                            ShowRecords(!datas.isEmpty());

                            // Errors left on the shared connection are raised after the orders are
                            // shown.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                        } catch (Exception e) {
                            ShowRecords(false);
                            StatusView(false, "");

                            // Drawing failures for orders also report under X-0013.
                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                        // Stream failures for orders go to FatalError with their message, as in
                        // the other branches.
                        FatalError(e.getMessage(), true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

                break;
            // Mirrors the check in loadMain_Controls: an unknown DOC_TYPE leaves through Out
            // without running any search.
            default:
                Out();
                break;
        }

    }

    /**
     * Launcher for sub-forms, registered as a field initialiser so registration happens while the
     * activity is constructed, before it is started, as registerForActivityResult requires. Its
     * callback reloads the current page and then acts on the Status the returned form sent.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // A new LOCAL_SESSION is built before the reload, so the reload and later
                    // picks use its USERCODE and VATINDICATOR; the reload runs for every result
                    // code, so a cancelled form also refreshes the list.
                    session = new LOCAL_SESSION(curActivity, APPID);
                    RefreshMethod(last_page);

                    // Only RESULT_OK with a data intent goes on to Status handling; any other
                    // outcome stops after the reload.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {

                            Bundle bundle = data.getExtras();
                            // Status and Message default to empty, so a result without them falls
                            // through the switch and only the reload happens.
                            String Status = "";
                            String Message = "";
                            if (bundle != null) {
                                if (bundle.containsKey("Status")) {
                                    Status = bundle.getString("Status");
                                }
                                if (bundle.containsKey("Message")) {
                                    Message = bundle.getString("Message");
                                }
                                // MSG is read after Message, so when a form sends both, MSG wins.
                                if (bundle.containsKey("MSG")) {
                                    Message = bundle.getString("MSG");
                                }
                            }

                            // Status is lower-cased so x and X both close this screen. Status 0
                            // with text shows a success dialog, 1 with text raises FatalError
                            // under SUB_FORM, and any other status only keeps the reload.
                            switch (Status.toLowerCase())
                            {
                                case "0":
                                    if (!Message.isEmpty()) {
                                        SuccessDialog(Message);
                                    }

                                    break;
                                case "1":
                                    if (!Message.isEmpty()) {
                                        FatalError("SUB_FORM" , Message, true);
                                    }
                                    break;
                                // finish runs without a setResult of its own, so unless one was
                                // made earlier the caller of this screen receives RESULT_CANCELED.
                                case "x":
                                    curActivity.finish();
                                    break;
                            }


                        }

                    }

                }
            });

}
