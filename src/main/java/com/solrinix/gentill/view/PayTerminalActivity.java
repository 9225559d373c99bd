/*
 * Runs the tender screen for one till document and returns the completed document to the activity
 * that launched it. The document, till, user, user group and an optional VIP member arrive as
 * Intent extras. The operator can split the amount due over cash, cheques, transfers, vouchers, a
 * card, up to four configurable extra tenders and a payment taken through the Indent SDK. onCreate
 * calls DB_INI, loadHeader_Controls and loadMain_Controls in that order, and SetupPage then loads
 * permissions, stored temp payment rows and tender definitions on an IO thread before binding the
 * tender rows on the main thread. Amount edits pass through setTendered, which reads the fields
 * into the total_ fields and syncs temp payment rows, and then through RefreshMethod, which
 * derives balance and change. Process copies the totals onto the document and finishes with
 * RESULT_OK only when the balance is covered and either the tenders net to TOTALINCL or change is
 * owed.
 */
package com.solrinix.gentill.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SysCardDevice;
import com.solrinix.genesis_core.model.SysTender;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.control.SQLliteDB;
import com.solrinix.gentill.view.widget.RowVoucherAdapter;
import com.talvonor.emv.sdk.indent.Indent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * StatusView, ErrorDialog, FatalError, publishStatus, msgDialog, SetLCDText2Lines and the printer
 * members used below are not declared in this class, so they come from the MyAppActivity hierarchy
 * that this class extends.
 */
public class PayTerminalActivity extends MyAppActivity {

    /**
     * These two defaults stay in effect unless DB_INI finds APPID or MODULE extras. The values are
     * then passed to GLOBAL_SESSION and to every server call in this class that loads tenders,
     * vouchers or numbers.
     */
    private String MODULE = "TIL", APPID = "genTill";
    /**
     * onCreate sets this to the activity itself before any other setup runs. Later code passes it
     * as the Context for resources, dialogs and the database helpers.
     */
    private MyAppActivity curActivity = null;
    /**
     * The session is built in onCreate before DB_INI reads the extras, so it is created with the
     * default APPID. session.USERCODE, session.CO and session.BRANCH are read by DB_INI,
     * ShowWizzit and the server calls.
     */
    private LOCAL_SESSION session;

    /**
     * curPOSTill supplies the TILLNO written on voucher and VIP redemption rows in AddVoucher and
     * VIPRedeem. Other rows take their TILLNO from curDocument instead.
     */
    private POSTillMaster curPOSTill;
    /**
     * Most methods read curDocument without a null check, so the DOCUMENT extra must be present.
     * Process writes the tender totals onto this object and returns it in the result Intent under
     * DOCHEADER.
     */
    private DOCHeader curDocument;
    /**
     * The group fills in tender permissions the user lacks, supplies the extra tender codes when
     * the user has none, and supplies the entry limits checked on the editor Done key.
     */
    private SysUserGroup curUserGroup;
    /**
     * curVIP is non-null only when a VIP extra was passed. loadTenders shows the Redeem button
     * only in that case, and VIPRedeem reads the member's name and numbers from it.
     */
    private VIPMembers curVIP;
    /**
     * curUser supplies the first choice for each allow flag and each extra tender code. VIPRedeem
     * also stamps USERCODE on the redemption voucher.
     */
    private SysUser curUser;

    /**
     * This local helper is opened in onCreate and closed in Process just before a successful
     * finish. Temp payment reads and writes in this class go through GLOBAL_SESSION.myDB instead.
     */
    private SQLliteDB myDB;

    /**
     * When true, loadTenders skips the cash, cheque and transfer rows. It keeps card and extra
     * tender rows only when an active card device is configured.
     */
    private boolean FORCE_FORM_TENDERS = false;

    /**
     * SetupPage fills this list from the local database first and from the server when the local
     * list is empty. loadTenders binds one row per entry, and configCardTerminal uses the list
     * size to choose the row after the last tender.
     */
    private List<SysTender> sysTenders = new ArrayList<>();

    /**
     * These are the per-tender amounts in currency units. setTendered rounds each one to two
     * decimals, and Process copies these fields, not the text fields, onto the document.
     */
    private float total_cash = 0, total_transfer = 0, total_card = 0, total_wizzit = 0, total_vouchers = 0, total_cheques = 0;
    private float total_tender1 = 0, total_tender2 = 0, total_tender3 = 0, total_tender4 = 0;
    /**
     * RefreshMethod recomputes the change on every refresh. Process records it as TENDERCHANGE and
     * deducts it from CASH.
     */
    private float total_change = 0;
    /**
     * This is the cent step for cash rounding. It stays 0, which turns rounding off, unless
     * CO_Param 63 is a positive number when SetupPage runs.
     */
    private int sCentRound = 0;
    /**
     * total_roundUp and total_roundDown hold the two cash rounding differences in currency units,
     * for example 0.02 and 0.03 for a due amount of 10.03 with a step of 5. total_price is set
     * once from TOTALINCL in SetupPage.
     */
    private float total_tendered = 0, total_balance = 0, total_roundDown = 0, total_roundUp = 0, total_price = 0;

    /**
     * These are the pay codes used when setTendered writes or clears rows for the four extra
     * tender slots. loadTenders replaces each one with the TENDERTYPE of the SysTender chosen for
     * that slot.
     */
    private String T1_Type = "T1", T2_Type = "T2", T3_Type = "T3", T4_Type = "T4";

    /**
     * SetupPage fills each flag from the user and falls back to the group when the user flag is
     * false. loadTenders makes a row visible only when its flag is true and its row was bound.
     */
    private boolean allowTransfer, allowCash, allowCheques, allowVouchers, allowCard, allowTender1, allowTender2, allowTender3, allowTender4;

    /**
     * A field stays null when no tender row was bound to it. That is why every read and write of
     * these fields checks for null first.
     */
    private EditText edTender1, edTender2, edTender3, edTender4, edDue, edBalance, edCard, edWizzit, edCash, edTransfer, edCheques, edVouchers;
    /**
     * btnDone doubles as the balance indicator. RefreshMethod and Process switch its icon and
     * enabled state from total_balance.
     */
    private Button btnDone, btnWizzit, btnCard, btnTender1, btnTender2, btnTender3, btnTender4;

    /**
     * These are the row containers returned by getControlBySeq for the "VIEW" type. A row stays
     * hidden until loadTenders or configCardTerminal makes it visible.
     */
    private View myMain, vwTransfer, vwCash, vwCheques, vwCard, vwVouchers, vwWizzit;

    /**
     * Besides holding the rows, these four fields act as slot markers in loadTenders: the first
     * one still null receives the next tender of an unrecognised type.
     */
    private View vwTender1, vwTender2, vwTender3, vwTender4;
    private Button btnRedeem;

    /**
     * A device with Status "Y", together with BR_Param 41 set to "Y", routes the card and extra
     * tender buttons to CheckCard. While this is null, card amounts are typed in by hand.
     */
    private SysCardDevice curCardDevice;

    /**
     * DB_INI fills the three lists. loadHeader_Controls checks transReturns and transSales to
     * colour the header, and Process checks transPayments to choose the result CODE.
     */
    private final List<String> transSales = new ArrayList<>();
    private final List<String> transReturns = new ArrayList<>();
    private final List<String> transPayments = new ArrayList<>();

    /* -------------------------------- VOUCHERS Dialog ---------------------------------------- */
    private BoldDialog actDialog;
    /**
     * ShowVouchers assigns these dialog fields. ShowPayment's dismiss handler and AddVoucher's
     * success handler write to them, so those paths only work after ShowVouchers has built the
     * dialog.
     */
    private EditText edtVoucher_DG, edtVoucherDue_DG, edtTendered_DG, edtBalance_DG;
    /**
     * The list shows the document's "VC" temp payment rows. Its adapter is rebuilt, rather than
     * updated in place, after each add or delete.
     */
    private ListView myVoucherList;

    /**
     * This finishes without calling setResult, so the caller receives the Android default of
     * RESULT_CANCELED unless a result was set earlier.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Resets the transaction type lists and then copies the launch extras into fields. Each extra
     * is cast to its model type, so a value of another type throws ClassCastException, which
     * onCreate's catch shows as an error dialog.
     */
    void DB_INI() {
        // Each list is cleared before it is refilled, so calling DB_INI again does not duplicate
        // codes.
        transSales.clear();
        transSales.addAll(Arrays.asList("POSCSH", "POSASL"));
        transReturns.clear();
        transReturns.addAll(Arrays.asList("POSCSR", "POSART"));
        transPayments.clear();
        transPayments.addAll(Arrays.asList("DEBPMT", "DEBPMR"));
        // With no extras at all, every model field stays null, and later dereferences of
        // curDocument and curUser throw inside their callers' try blocks.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("APPID"))
                APPID = extras.getString("APPID");
            if (extras.containsKey("MODULE"))
                MODULE = extras.getString("MODULE");
            if (extras.containsKey("POSTILL"))
                curPOSTill = (POSTillMaster) extras.get("POSTILL");
            if (extras.containsKey("USERGROUP"))
                curUserGroup = (SysUserGroup) extras.get("USERGROUP");
            if (extras.containsKey("USER"))
                curUser = (SysUser) extras.get("USER");
            if (extras.containsKey("VIP"))
                curVIP = (VIPMembers) extras.get("VIP");
            if (extras.containsKey("DOCUMENT"))
                curDocument = (DOCHeader) extras.get("DOCUMENT");
        }

        // Global settings are loaded only when the settings map is empty. The load uses the APPID
        // and MODULE just read from the extras and the user code from the session built in
        // onCreate.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(curActivity, APPID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }
    }

    /**
     * Sets the header title from the document details, wires the Done and Back buttons, and
     * colours the top bar by transaction type. This must run after DB_INI because it reads
     * curDocument and the type lists.
     */
    void loadHeader_Controls() {
        View pageTop = findViewById(R.id.pageTop);
        TextView txtHeader = findViewById(R.id.txtHeader);

        // Html.fromHtml is used so that the <b> tag renders the details in bold.
        txtHeader.setText(Html.fromHtml("Tender: <b>"+curDocument.DETAILS+"</b>"));
        btnDone = findViewById(R.id.btnDone);
        // Done calls Process directly. RefreshMethod keeps the button disabled while any balance
        // remains.
        btnDone.setOnClickListener( v -> {
            Process();
        });

        (findViewById(R.id.btnBack)).setOnClickListener(v -> {
            Out();
        });

        // The type code is upper-cased before the lookup because the lists hold upper-case codes.
        // A type found in neither list keeps the layout's default colours.
        if (transReturns.contains(curDocument.TXTP.toUpperCase())) {
            pageTop.setBackgroundColor(getResources().getColor(R.color.colorRed));
            txtHeader.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (transSales.contains(curDocument.TXTP.toUpperCase())) {
            pageTop.setBackgroundColor(getResources().getColor(R.color.colorGreen));
            txtHeader.setTextColor(getResources().getColor(R.color.colorWhite));
        }

    }

    /**
     * Binds the due and balance fields, the Redeem button and the Clear button, then starts
     * SetupPage. The tender fields are still null at this point, until SetupPage's main-thread
     * callback runs loadTenders.
     */
    void loadMain_Controls() {
        myMain = findViewById(R.id.pageMain);
        edDue = findViewById(R.id.dueCost);
        edBalance = findViewById(R.id.balanceCost);
        btnRedeem = findViewById(R.id.btnRedeem);

        (findViewById(R.id.btnClear)).setOnClickListener(v -> {
            ResetPayments();
        });

        SetupPage();
    }

    /**
     * Derives the balance and change from the totals that setTendered stored, writes them to the
     * screen and sets the Done state. It does not read the amount fields, so setTendered must have
     * run first for typed values to count. Any exception is shown in an error dialog.
     */
    void RefreshMethod() {
        try {
            // Sends the amount due to the two-line text output provided by the parent activity.
            curActivity.SetLCDText2Lines("Total:", Utils.formatDecimal(total_price));

            // Writing the totals back formats each field to two decimals and replaces the typed
            // text with the value setTendered kept, for example a capped amount.
            if (edCash != null)
                edCash.setText(Utils.formatDecimal(total_cash));
            if (edTransfer != null)
                edTransfer.setText(Utils.formatDecimal(total_transfer));
            if (edCard != null)
                edCard.setText(Utils.formatDecimal(total_card));
            if (edVouchers != null)
                edVouchers.setText(Utils.formatDecimal(total_vouchers));
            if (edCheques != null)
                edCheques.setText(Utils.formatDecimal(total_cheques));
            if (edTender1 != null)
                edTender1.setText(Utils.formatDecimal(total_tender1));
            if (edTender2 != null)
                edTender2.setText(Utils.formatDecimal(total_tender2));
            if (edTender3 != null)
                edTender3.setText(Utils.formatDecimal(total_tender3));
            if (edTender4 != null)
                edTender4.setText(Utils.formatDecimal(total_tender4));
            if (edWizzit != null)
                edWizzit.setText(Utils.formatDecimal(total_wizzit));

            // The due field always shows the full price. edBalance further down shows what is
            // still outstanding.
            edDue.setText(Utils.formatDecimal(total_price));
            // An overpayment leaves a negative balance here. It is floored at zero below, and the
            // excess reappears as change.
            total_balance = total_price - total_tendered;

            if (total_balance < 0)
                total_balance = 0;

            // The rounding-up difference is taken into account only when CO_Param 2 is not "N".
            // Process applies the same rule when it records ROUNDINGUP.
            float tmpROUND_DIFF = total_roundUp;

            if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 2).equalsIgnoreCase("N"))
                tmpROUND_DIFF = 0;

            total_change = 0;
            // "POSLBS" documents always show zero change. For other types, change is the excess
            // over the price, floored at zero, plus any rounding-down difference.
            if (!curDocument.TXTP.trim().equalsIgnoreCase("POSLBS")) {
                total_change = total_tendered - total_price;
                if (total_change < 0)
                    total_change = 0;

                if (total_roundDown > 0)
                    total_change = total_change + total_roundDown;
            }

            // Example with a price of 10.03, a step of 5 and a cash tender of 20.00: change is
            // 9.97 + 0.03 = 10.00, and subtracting 0.02 + 0.03 leaves 9.95. That matches a due
            // amount rounded up to 10.05. With CO_Param 2 set to "N", the change stays 10.00.
            if (total_balance <= 0) {

                if (tmpROUND_DIFF > 0) {
                    float tmpRoundTOTAL = (total_roundUp + total_roundDown);
                    tmpRoundTOTAL = Utils.sg_RoundTo(tmpRoundTOTAL, 2);
                    total_change = total_change - tmpRoundTOTAL;
                }

                // Rounding to two decimals removes float noise from the additions above before the
                // value is displayed or copied onto the document.
                total_change = Utils.sg_RoundTo(total_change, 2);
            } else
                total_change = 0;

            edBalance.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_balance, 2)));

            // The exact comparison works because total_balance was floored at zero above, so any
            // covered or overpaid document enables Done.
            if (total_balance == 0) {
                Drawable imgOK = curActivity.getResources().getDrawable(R.drawable.ok_32px);
                btnDone.setCompoundDrawablesWithIntrinsicBounds(null, null, imgOK, null);
                btnDone.setEnabled(true);
            } else {
                Drawable imgNO = curActivity.getResources().getDrawable(R.drawable.icons8_unavailable_32px);
                btnDone.setCompoundDrawablesWithIntrinsicBounds(null, null, imgNO, null);
                btnDone.setEnabled(false);
            }

        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Deletes every stored temp payment row for this document through the overload without a pay
     * code, then zeroes the amount totals and fields. setTendered then re-reads the zeros, clears
     * the per-code rows and refreshes the screen. Errors are only printed.
     */
    void ResetPayments() {
        try {

            // The rows go first because setTendered only rewrites rows for amounts above zero.
            // Voucher and cheque rows have no other removal path on this screen.
            GLOBAL_SESSION.myDB.clearTempPayments(curDocument.TXTP, curDocument.DOCNO, curDocument.CO, curDocument.BRANCH, curDocument.TILLNO);

            total_cash = 0;
            total_transfer = 0;
            total_card = 0;
            total_vouchers = 0;
            total_cheques = 0;
            total_tender1 = 0;
            total_tender2 = 0;
            total_tender3 = 0;
            total_tender4 = 0;

            if (edCash != null)
                edCash.setText("0");
            if (edTransfer != null)
                edTransfer.setText("0");
            if (edCard != null)
                edCard.setText("0");
            if (edCheques != null)
                edCheques.setText("0");
            if (edTender1 != null)
                edTender1.setText("0");
            if (edVouchers != null)
                edVouchers.setText("0");
            if (edTender2 != null)
                edTender2.setText("0");
            if (edTender3 != null)
                edTender3.setText("0");
            if (edTender4 != null)
                edTender4.setText("0");

            // This recomputes balance and change from the zeroed fields, so Done becomes disabled
            // again.
            setTendered();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layout must be set before any findViewById call. Setup then runs in this order:
     * curActivity, myDB, session, DB_INI, header, then main controls. Each step relies on the
     * fields set by the steps before it. Any exception is shown in an error dialog, and the screen
     * stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_terminal);

        try {
            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // This is assigned before DB_INI, which passes curActivity to GLOBAL_SESSION.
            curActivity = PayTerminalActivity.this;
            myDB = new SQLliteDB(curActivity);

            // The session must exist before DB_INI, which reads session.USERCODE when settings
            // need loading.
            session = new LOCAL_SESSION(curActivity, APPID);

            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();

        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * The back key finishes without a result, just like the Back button.
     */
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Returning true tells the framework that the up navigation was handled here.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Out();
        return true;
    }

    /**
     * Sums eight of the tender totals. The transfer and Indent SDK totals are not part of this
     * sum.
     */
    float temp_tender() {
        return (total_cash + total_vouchers + total_card + total_cheques + total_tender1 + total_tender2 + total_tender3 + total_tender4);
    }

    /**
     * This is the central recompute. It reads every bound amount field into its total, caps single
     * tenders for DEBPMT and POSCSR documents, works out cash-only cent rounding, sums
     * total_tendered and total_balance, and syncs the card and extra tender rows in temp payments.
     * It then calls RefreshMethod. It is called on field clicks, focus loss, editor actions,
     * dialog closes and card results.
     */
    void setTendered() {

        // For DEBPMT and POSCSR documents, each tender is capped at total_price, for example 150
        // typed against 120 due is stored as 120. Other types keep the full amount so that change
        // can be given.
        if (edTransfer != null) {
            total_transfer = Utils.sg_RoundTo(Utils.String2Float(edTransfer.getText().toString()), 2);
            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_transfer > total_price)
                    total_transfer = Utils.sg_RoundTo(total_price, 2);
            }
        }

        if (edCash != null) {
            total_cash = Utils.sg_RoundTo(Utils.String2Float(edCash.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_cash > total_price)
                    total_cash = Utils.sg_RoundTo(total_price, 2);
            }
        }

        // For card and the Indent SDK tender, the cap works differently. When cash is also
        // non-zero on those two types, the amount is forced to equal total_balance as left by the
        // previous run, because this run's balance is computed further down.
        if (edCard != null) {
            total_card = Utils.sg_RoundTo(Utils.String2Float(edCard.getText().toString()), 2);

            // Example: with 100 due and a previous balance of 40 after 60 cash, a card entry of 50
            // is stored as 40.
            if (total_card > 0 && total_cash != 0) {
                if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                    if (total_card > total_balance || total_card < total_balance)
                        total_card = Utils.sg_RoundTo(total_balance, 2);
                }
            }
        }

        if (edWizzit != null) {
            total_wizzit = Utils.sg_RoundTo(Utils.String2Float(edWizzit.getText().toString()), 2);

            if (total_wizzit > 0 && total_cash != 0) {
                if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                    if (total_wizzit > total_balance || total_wizzit < total_balance)
                        total_wizzit = Utils.sg_RoundTo(total_balance, 2);
                }
            }
        }

        if (edCheques != null) {
            total_cheques = Utils.sg_RoundTo(Utils.String2Float(edCheques.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_cheques > total_price)
                    total_cheques = Utils.sg_RoundTo(total_price, 2);
            }

        }

        if (edTender1 != null) {
            total_tender1 = Utils.sg_RoundTo(Utils.String2Float(edTender1.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_tender1 > total_price)
                    total_tender1 = Utils.sg_RoundTo(total_price, 2);
            }
        }

        if (edTender2 != null) {
            total_tender2 = Utils.sg_RoundTo(Utils.String2Float(edTender2.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_tender2 > total_price)
                    total_tender2 = Utils.sg_RoundTo(total_price, 2);
            }
        }

        if (edTender3 != null) {
            total_tender3 = Utils.sg_RoundTo(Utils.String2Float(edTender3.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_tender3 > total_price)
                    total_tender3 = Utils.sg_RoundTo(total_price, 2);
            }
        }

        if (edTender4 != null) {
            total_tender4 = Utils.sg_RoundTo(Utils.String2Float(edTender4.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_tender4 > total_price)
                    total_tender4 = Utils.sg_RoundTo(total_price, 2);
            }
        }

        if (edVouchers != null) {
            total_vouchers = Utils.sg_RoundTo(Utils.String2Float(edVouchers.getText().toString()), 2);

            if (curDocument.TXTP.equalsIgnoreCase("DEBPMT") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                if (total_vouchers > total_price)
                    total_vouchers = Utils.sg_RoundTo(total_price, 2);
            }
        }

        // Both rounding values are reset on every run, so they only survive when the cash-only
        // condition below still holds.
        total_roundUp = 0;
        total_roundDown = 0;

        // Cent rounding applies only when cash is the sole tender. If any other tender holds an
        // amount, both rounding values stay at zero from the reset above. sCentRound is the cent
        // step read from CO_Param 63 in SetupPage. It stays 0 unless that parameter is a positive
        // number, and then nothing is rounded.
        if (sCentRound > 0 && total_cash > 0 && total_cheques == 0 && total_wizzit == 0 && total_card == 0 && total_vouchers == 0 && total_transfer == 0 && total_tender1 == 0 && total_tender2 == 0 && total_tender3 == 0 && total_tender4 == 0) {
            // Only the cents part of the price is examined. For a price of 10.03, the fraction
            // 0.03 becomes the string "0.03", whose last character gives the cent digit 3.
            float MyDue = total_price;
            int MyDueFullValue = (int) MyDue;

            String strValue = String.valueOf(Utils.sg_RoundTo((MyDue - MyDueFullValue), 2));

            // Strings shorter than four characters are padded before the last character is taken,
            // so the cent digit is read from a string of fixed length.
            if (strValue.trim().length() < 4)
                strValue = Utils.AddChar_String(strValue.trim(), '0', 4);
            strValue = strValue.trim();

            float iLastCentValue = Utils.String2Float(Utils.RightStr(strValue, 1));
            // The difference is measured against the step. With a step of 5, a cent digit of 3
            // gives 2 and a cent digit of 8 gives -3.
            float iAmountRoundDiff = sCentRound - iLastCentValue;

            // A negative difference means the digit is above the step. For a price of 10.08 the
            // digits give roundDown 3 and roundUp 5 - 3 = 2, that is 0.03 down to 10.05 or 0.02 up
            // to 10.10.
            if (iAmountRoundDiff < 0) {
                // Round Down
                total_roundDown = -1 * iAmountRoundDiff;

                //Round UP
                total_roundUp = (sCentRound - total_roundDown);
            }

            // A positive difference below the step, for example 2 for 10.03, gives roundUp 2 and
            // roundDown 3. A difference equal to the step means the cent digit is 0, and a
            // difference of zero means the digit already equals the step; both leave the rounding
            // at zero.
            if (iAmountRoundDiff > 0) {
                if ((int) iAmountRoundDiff != sCentRound) {
                    total_roundUp = iAmountRoundDiff;
                    total_roundDown = sCentRound - iAmountRoundDiff;
                }
            }

            // The rounding values are converted from cents to currency units, for example 2
            // becomes 0.02.
            total_roundDown = total_roundDown / 100;
            total_roundUp = total_roundUp / 100;

            total_roundDown = Utils.sg_RoundTo(total_roundDown, 2);
            total_roundUp = Utils.sg_RoundTo(total_roundUp, 2);
        }

        // All ten tender totals count towards total_tendered, including transfer and the Indent
        // SDK tender, which temp_tender leaves out.
        total_tendered = (total_cash + total_vouchers + total_card + total_wizzit + total_transfer + total_cheques + total_tender1 + total_tender2 + total_tender3 + total_tender4);
        total_tendered = Utils.sg_RoundTo(total_tendered, 2);

        total_balance = Utils.sg_RoundTo((total_price - total_tendered), 2);
        // This branch runs when the tenders exceed the price while a card or extra tender holds an
        // amount. It clears those fields and recounts the tendered sum and the balance.
        if (total_balance < 0 && (total_card > 0 || total_tender2 > 0 || total_tender1 > 0 || total_tender3 > 0 || total_tender4 > 0)) {
            if (edCard != null)
                edCard.setText(Utils.formatDecimal(0));
            if (edTender1 != null)
                edTender1.setText(Utils.formatDecimal(0));
            if (edTender2 != null)
                edTender2.setText(Utils.formatDecimal(0));
            if (edTender3 != null)
                edTender3.setText(Utils.formatDecimal(0));
            if (edTender4 != null)
                edTender4.setText(Utils.formatDecimal(0));

            total_tendered = (total_cash + total_vouchers + total_card + total_transfer + total_cheques + total_tender1 + total_tender2 + total_tender3 + total_tender4);
            total_tendered = Utils.sg_RoundTo(total_tendered, 2);

            total_balance = Utils.sg_RoundTo((total_price - total_tendered), 2);
        }

        // An exact payment records no rounding either way, so Process computes its net check
        // without rounding.
        if (total_price == total_tendered) {
            total_roundUp = 0;
            total_roundDown = 0;
        }

        // The card and the four extra tenders are mirrored into temp payments under their pay
        // code. There is one row per code and document: it is written when the amount is positive
        // and removed when the amount is zero (a "CR" row from the payment app is kept while it
        // holds an amount). T1_Type to T4_Type are the codes chosen in loadTenders.
        if (total_card > 0)
            Write_CardPayment("CR", total_card);
        else if (total_wizzit == 0)
            ClearTempPayments("CR");
        // Each extra slot writes or clears its own row under the code loadTenders chose. If two
        // slots share a code, they share a row.
        if (total_tender1 > 0)
            Write_CardPayment(T1_Type, total_tender1);
        else
            ClearTempPayments(T1_Type);
        if (total_tender2 > 0)
            Write_CardPayment(T2_Type, total_tender2);
        else
            ClearTempPayments(T2_Type);
        if (total_tender3 > 0)
            Write_CardPayment(T3_Type, total_tender3);
        else
            ClearTempPayments(T3_Type);
        if (total_tender4 > 0)
            Write_CardPayment(T4_Type, total_tender4);
        else
            ClearTempPayments(T4_Type);

        // Cheque rows are only removed here, when the cheque amount is zero. Cheque amounts come
        // from stored rows summed in SetupPage.
        if (total_cheques == 0)
            ClearTempPayments("CQ");

        // RefreshMethod runs last so that the screen and the Done state reflect the totals
        // computed above.
        RefreshMethod();
    }

    /**
     * Opens the voucher dialog for this document. It lists the stored "VC" rows, validates new
     * voucher numbers through ValidateVoucher, and lets the operator open a row in ShowPayment to
     * delete it. When the dialog closes, the voucher total is summed again from the rows and
     * Process is attempted, so closing it with the balance covered completes the document.
     */
    void ShowVouchers() {

        try {
            // The dialog is kept in actDialog so that AddVoucher can close it once the balance is
            // covered.
            actDialog = new BoldDialog(curActivity, Gravity.CENTER);
            actDialog.setContentView(R.layout.dialog_voucher);
            (( TextView) actDialog.findViewById(R.id.title)).setText("Vouchers:");
            ImageButton imgButton =  actDialog.findViewById(R.id.btnClose);
            imgButton.setOnClickListener(v -> {
                actDialog.dismiss();
            });

            edtVoucher_DG =  actDialog.findViewById(R.id.edtVoucher);
            edtVoucherDue_DG =  actDialog.findViewById(R.id.edtVoucherDue);
            edtTendered_DG =  actDialog.findViewById(R.id.edtTendered);
            edtBalance_DG =  actDialog.findViewById(R.id.edtBalance);
            myVoucherList =  actDialog.findViewById(R.id.myList);
            Button btnValidate =  actDialog.findViewById(R.id.btn1);
            Button btnCancel =  actDialog.findViewById(R.id.btn2);

            // Only rows with pay code "VC" for this document's type, number, company and branch
            // are listed.
            List<TempPayments> tempPayments = GLOBAL_SESSION.myDB.getTempPayments(curDocument.TXTP, "VC", curDocument.DOCNO, curDocument.CO, curDocument.BRANCH);

            float temp_tender = 0;
            // The tendered figure is the sum of the stored voucher rows, while the due figure is
            // the current total_vouchers.
            for (Iterator<TempPayments> c = tempPayments.iterator(); c.hasNext(); ) {
                TempPayments category = c.next();
                temp_tender = temp_tender + category.AMOUNT;
            }

            edtVoucherDue_DG.setText(String.valueOf(total_vouchers));
            edtTendered_DG.setText(String.valueOf(temp_tender));
            float my_balance = temp_tender - total_vouchers;
            edtBalance_DG.setText(String.valueOf(my_balance));

            // The adapter holds this list instance. The click handler below indexes into the same
            // list, so both must be replaced together when the rows change.
            RowVoucherAdapter adapter = new RowVoucherAdapter(actDialog.getContext(), tempPayments);
            myVoucherList.setAdapter(adapter);

            // Tapping a row opens its details in ShowPayment, where it can be deleted.
            myVoucherList.setOnItemClickListener((parent, view, position, id) -> {
                try {
                    TempPayments payments = tempPayments.get(position);
                    if (payments != null)
                        ShowPayment(payments);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });


            btnCancel.setOnClickListener(v -> {
                try {
                    actDialog.dismiss();
                } catch (Exception e) {
                    ErrorDialog(e.getMessage());
                }
            });

            // The button and the keyboard Done action share the same logic: an empty number marks
            // the field with an error, and otherwise validation starts asynchronously through
            // ValidateVoucher.
            btnValidate.setOnClickListener(v -> {
                try {

                    String voucherNo = edtVoucher_DG.getText().toString().trim();

                    if (voucherNo.trim().isEmpty()) {
                        edtVoucher_DG.setError("Please enter voucher no.");
                        edtVoucher_DG.requestFocus();
                    } else {
                        StatusView(true, "Getting Voucher...");
                        ValidateVoucher(voucherNo);
                    }
                } catch (Exception e) {
                    ErrorDialog(e.getMessage());
                }

            });

            edtVoucher_DG.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        String voucherNo = edtVoucher_DG.getText().toString().trim();

                        if (voucherNo.trim().isEmpty()) {
                            edtVoucher_DG.setError("Please enter voucher no.");
                            edtVoucher_DG.requestFocus();
                        } else {
                            StatusView(true, "Getting Voucher...");
                            ValidateVoucher(voucherNo);
                        }
                    } catch (Exception e) {
                        ErrorDialog(e.getMessage());
                    }

                    return true;
                }
                return false;
            });


            // On close, the total is rebuilt from the stored rows rather than from the fields, so
            // rows added or deleted while the dialog was open are all counted. Process then either
            // finishes the document or just shows Done.
            actDialog.setOnDismissListener(dialog -> {
                try {

                    List<TempPayments> tempPayments1 = GLOBAL_SESSION.myDB.getTempPayments(curDocument.TXTP, "VC", curDocument.DOCNO, curDocument.CO, curDocument.BRANCH);

                    float temp_tender1 = 0;
                    for (Iterator<TempPayments> c = tempPayments1.iterator(); c.hasNext(); ) {
                        TempPayments category = c.next();
                        temp_tender1 = temp_tender1 + category.AMOUNT;
                    }

                    total_vouchers = temp_tender1;

                    edVouchers.setText(String.valueOf(total_vouchers));
                    setTendered();
                    RefreshMethod();
                    Process();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // This handles Enter from a hardware keyboard or scanner while the voucher field has
            // focus. The field is emptied after the first Enter event, so the matching key-up
            // finds it empty and does not validate a second time. Every Enter event is consumed.
            actDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (edtVoucher_DG != null && edtVoucher_DG.isFocused()) {
                        String docNo = edtVoucher_DG.getText().toString().trim();
                        if (!docNo.isEmpty()) {
                            StatusView(true, "Searching For '" + docNo + "'...");
                            ValidateVoucher(docNo);
                        }
                        edtVoucher_DG.setText("");
                    }
                    return true;
                } else {
                    return false;
                }
            });

            // The flags are cleared after show so that the dialog window can take focus and show
            // the soft keyboard for the voucher field.
            actDialog.show();
            actDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Syncing the main voucher field and recomputing on open keeps the screen in step with
            // the total shown inside the dialog.
            edVouchers.setText(String.valueOf(total_vouchers));

            setTendered();
            RefreshMethod();

        } catch (Throwable e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Shows one temp payment's voucher details as HTML, with a button that deletes the row by
     * RecID. Closing this dialog, by delete or by the close button, rebuilds the list and figures
     * in the voucher dialog from the stored rows. total_vouchers is only updated when the voucher
     * dialog itself closes.
     */
    void ShowPayment(TempPayments payments) {

        try {

            StringBuilder messgae = new StringBuilder();
            messgae.append("Pay Code:  <b>");
            messgae.append(payments.PAYCODE);
            messgae.append("</b><br>");

            // Each line is added only when its field is non-empty. A null field throws here and is
            // reported through the [E-0006] message dialog at the end.
            if (!payments.VOUCHNAME.isEmpty()) {
                messgae.append("Name:  <b>");
                messgae.append(payments.VOUCHNAME);
                messgae.append("</b><br>");
            }

            if (!payments.VOUCHERNO.isEmpty()) {
                messgae.append("Voucher No:  <b>");
                messgae.append(payments.VOUCHERNO);
                messgae.append("</b><br>");
            }

            if (!payments.VOUCHEREXPDATE.isEmpty()) {
                messgae.append("Expiry Date:  <b>");
                messgae.append(payments.VOUCHEREXPDATE);
                messgae.append("</b><br>");
            }

            if (!payments.VOUCHERBRANCH.isEmpty()) {
                messgae.append("Generated at Branch:  <b>");
                messgae.append(payments.VOUCHERBRANCH);
                messgae.append("</b><br>");
            }

            // The status letters U, P, R and H map to readable text. Any other letter adds no
            // status line.
            if (!payments.STATUS.isEmpty()) {
                switch (payments.STATUS.toUpperCase()) {
                    case "U":
                        messgae.append("Status:  <b>Un-Paid</b><br>");
                        break;
                    case "P":
                        messgae.append("Status:  <b>Paid</b><br>");
                        break;
                    case "R":
                        messgae.append("Status:  <b>Reversed</b><br>");
                        break;
                    case "H":
                        messgae.append("Status:  <b>On Hold</b><br>");
                        break;
                }
            }

            // A zero voucher amount is left off the summary.
            if (payments.VOUCHAMOUNT != 0) {
                messgae.append("AMOUNT:  <b>");
                messgae.append(Utils.formatDecimal(payments.VOUCHAMOUNT));
                messgae.append("</b><br>");
            }

            BoldDialog bDialog = new BoldDialog(curActivity, Gravity.CENTER);
            bDialog.setContentView(R.layout.dialog_payment_view);
            (( TextView) bDialog.findViewById(R.id.title)).setText("Payment");
            ImageButton imgBack = bDialog.findViewById(R.id.btnClose);
            imgBack.setOnClickListener(v -> {
                bDialog.dismiss();
            });

            TextView txtMSG = bDialog.findViewById(R.id.message);
            Button btnYes = bDialog.findViewById(R.id.btnYes);

            txtMSG.setText(Html.fromHtml(messgae.toString()));
            btnYes.setOnClickListener(v -> {
                try {
                    // Only the row is deleted here. The totals are recomputed when the voucher
                    // dialog closes.
                    GLOBAL_SESSION.myDB.deleteTempPayment(payments.RecID);
                    bDialog.dismiss();
                } catch (Exception e) {
                    ErrorDialog(e.getMessage());
                }
            });

            // The list is rebuilt with a fresh adapter and a fresh click handler, because the
            // earlier handler still refers to the list from before the delete.
            bDialog.setOnDismissListener(dialog -> {
                try {

                    List<TempPayments> tempPayments1 = GLOBAL_SESSION.myDB.getTempPayments(curDocument.TXTP, "VC", curDocument.DOCNO, curDocument.CO, curDocument.BRANCH);

                    float temp_tender1 = 0;
                    for (Iterator<TempPayments> c = tempPayments1.iterator(); c.hasNext(); ) {
                        TempPayments category = c.next();
                        temp_tender1 = temp_tender1 + category.AMOUNT;
                    }

                    edtVoucherDue_DG.setText(String.valueOf(total_vouchers));
                    edtTendered_DG.setText(String.valueOf(temp_tender1));
                    float my_balance = temp_tender1 - total_vouchers;
                    edtBalance_DG.setText(String.valueOf(my_balance));

                    RowVoucherAdapter adapter = new RowVoucherAdapter(actDialog.getContext(), tempPayments1);
                    myVoucherList.setAdapter(adapter);

                    myVoucherList.setOnItemClickListener((parent, view, position, id) -> {
                        try {
                            TempPayments payments1 = tempPayments1.get(position);
                            if (payments1 != null)
                                ShowPayment(payments1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            bDialog.show();


        } catch (Exception e) {
            Utils.MessageDialog(curActivity, "Error:[E-0006]", e.getMessage(), 1).show();
        }
    }

    /**
     * Runs setTendered first so that total_balance is current, then asks the card device to charge
     * exactly that outstanding balance under the given pay code. The result is handled
     * asynchronously by CheckCard. Exceptions are only printed.
     */
    void ShowCards(String cardType, EditText edPayment, Button btnPayment) {

        try {
            setTendered();
            CheckCard(total_balance, curCardDevice, cardType, edPayment, btnPayment);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Charges the outstanding balance through the Indent SDK. The reference number is generated
     * locally under "POSRRN", and the amount is sent in cents, for example a balance of 12.34
     * becomes 1234. The callback builds a temp payment row for the balance. It stores the row only
     * on success and then recomputes and attempts Process. An exception reported by the SDK only
     * shows a dialog.
     */
    void ShowWizzit(String cardType) {

        try {
            // The balance sent must include amounts typed since the last recompute, which is why
            // setTendered runs first.
            setTendered();

            String trnsID = GLOBAL_SESSION.myDB.GenerateDocNo(session.CO, session.BRANCH, "POSRRN", "POS");

            int MyAmount = Math.round((total_balance * 100));

            Map<String, Object> arguments = new HashMap<>();
            arguments.put("amount", MyAmount);
            // A tip is requested only when BR_Param 168 is "Y". The merchant name and merchant id
            // come from BR_Param 162 and 163.
            arguments.put("acquireTip", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 168).equalsIgnoreCase("Y"));
            arguments.put("ref_id", trnsID);
            arguments.put("transactionType", "00");
            arguments.put("merchantName", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 162));
            arguments.put("mid", Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 163));
            arguments.put("tid", GLOBAL_SESSION.CARD_TERMINAL_ID);

            Indent.Companion.doTransaction(this, arguments, map -> {
                try {
                    String MyRef;
                    String CurDate = Utils.dateFormat.format(new Date());

                    List<TempPayments> tempPayments = GLOBAL_SESSION.myDB.getTempPayment(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);
                    int nLINENO = 0;
                    for (Iterator<TempPayments> c = tempPayments.iterator(); c.hasNext(); ) {
                        final TempPayments category = c.next();
                        nLINENO = category.LINENO;
                    }

                    nLINENO = nLINENO + 1;

                    TempPayments payments = new TempPayments();

                    payments.CASHUPNUMBER = String.valueOf(curDocument.CASHUPNUMBER);
                    payments.CO = curDocument.CO;
                    payments.SOURCEBRANCH = curDocument.BRANCH;
                    payments.BRANCH = curDocument.BRANCH;
                    payments.ACCOUNT = curDocument.ACCOUNT;
                    payments.DOCNO = curDocument.DOCNO;
                    payments.TILLNO = curDocument.TILLNO;
                    payments.TXTP = curDocument.TXTP;
                    payments.PAYCODE = cardType;
                    payments.TRANDATE = CurDate;
                    payments.LINENO = nLINENO;
                    // The stored amount is the balance that was sent, not an amount read back from
                    // the result map.
                    payments.AMOUNT = Utils.sg_RoundTo(total_balance, 2);

                    MyRef = trnsID;
                    payments.CCMerchantRef = MyRef;

                    // These card fields are read from the result map with the listed key paths. An
                    // empty meta block leaves them as read here.
                    payments.CARDNO = Utils.Map_String_Any(map, "sessionData:panId");
                    payments.CCMerchantID = Utils.Map_String_Any(map, "sessionData:mid");
                    payments.CCRRN = Utils.Map_String_Any(map, "sessionData:rrn");
                    payments.CCTerminalID = Utils.Map_String_Any(map, "sessionData:tid");
                    payments.CCAcceptorID = "Wizzit";

                    payments.CARDNAME = Utils.Map_String_Any(map, "sessionData:issuer");

                    String reason = Utils.Map_String_Any(map, "reason");
                    String statusCode = Utils.Map_String_Any(map, "statusCode");
                    boolean isSuccessful = Utils.Map_boolean_Any(map, "isSuccessful");
                    String meta = Utils.Map_String_Any(map, "sessionData:meta");
                    String exception = Utils.Map_String_Any(map, "exception");

                    try {
                        // When present, the values in the meta JSON replace the reference,
                        // merchant id and terminal id read above, and also fill the AID and
                        // application label.
                        JSONObject jsonMeta = new JSONObject(meta);
                        String ref_id = Utils.JSON_String(jsonMeta, "ref_id");
                        String mid = Utils.JSON_String(jsonMeta, "mid");
                        String tid = Utils.JSON_String(jsonMeta, "tid");
                        String merchantName = Utils.JSON_String(jsonMeta, "merchantName");
                        String fi = Utils.JSON_String(jsonMeta, "fi");
                        String aid = Utils.JSON_String(jsonMeta, "aid");

                        if (!ref_id.isEmpty())
                            payments.CCMerchantRef = ref_id;
                        if (!mid.isEmpty())
                            payments.CCMerchantID = mid;
                        if (!tid.isEmpty())
                            payments.CCTerminalID = tid;
                        if (!aid.isEmpty())
                            payments.CCEMVAID = aid;
                        if (!merchantName.isEmpty())
                            payments.CCEMVAppLabel = merchantName;

                    } catch (Exception e) {
                        // Missing or unreadable meta keeps the values read above
                    }

                    // A non-empty exception text stops processing at this point: no row is stored
                    // and no recompute or Process call follows.
                    if (!exception.isEmpty()) {
                        ErrorDialog("<h3>Wizzit</h3>" + exception);
                    } else {
                        // On success, the row is saved and the field shows its amount. On failure,
                        // the status code and reason are shown and PrintingPayment is started with
                        // them.
                        if (isSuccessful) {
                            GLOBAL_SESSION.myDB.updateTempPayment(payments);
                            edWizzit.setText(Utils.formatDecimal(payments.AMOUNT));
                        } else {
                            StringBuilder builder = new StringBuilder();
                            builder.append("CODE: ");
                            builder.append(statusCode);
                            builder.append("<br/>");
                            if (!reason.isEmpty())
                                builder.append(reason);

                            ErrorDialog("<h3>Wizzit</h3>" + builder.toString());
                            PrintingPayment(statusCode, payments, statusCode, reason, MyRef, "");
                        }

                        // These calls run after both success and failure, so a failed attempt
                        // still refreshes the screen and leaves Done showing.
                        setTendered();
                        RefreshMethod();
                        Process();
                    }

                    // Only the keys are logged: the values may hold card data.
                    for (Map.Entry<String, ?> stringObjectEntry : map.entrySet())
                        System.out.println(stringObjectEntry.getKey());


                } catch (Exception e) {
                    ErrorDialog(e.getMessage());
                }

                return null;
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inserts or updates the single temp payment row for one pay code on this document with the
     * given amount, rounded to two decimals. An existing row keeps its line number and date. A new
     * row takes the last line number plus 1 and today's date. A failed save is only logged, and
     * exceptions are only printed.
     */
    void Write_CardPayment(String PayCode, float cAmount) {

        try {

            TempPayments payments = GLOBAL_SESSION.myDB.getTempPayment(curDocument.TXTP, PayCode, curDocument.DOCNO, curDocument.TILLNO, curDocument.CO, curDocument.BRANCH);

            // A missing row or a RecID below 1 both count as "no row yet".
            if (payments == null || payments.RecID < 1) {
                List<TempPayments> tempPayments = GLOBAL_SESSION.myDB.getTempPayment(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);
                int nLINENO = 0;
                for (Iterator<TempPayments> c = tempPayments.iterator(); c.hasNext(); ) {
                    final TempPayments category = c.next();
                    nLINENO = category.LINENO;
                }

                payments = new TempPayments();

                payments.CASHUPNUMBER = String.valueOf(curDocument.CASHUPNUMBER);
                payments.CO = curDocument.CO;
                payments.SOURCEBRANCH = curDocument.BRANCH;
                payments.BRANCH = curDocument.BRANCH;
                payments.ACCOUNT = curDocument.ACCOUNT;
                payments.DOCNO = curDocument.DOCNO;
                payments.TILLNO = curDocument.TILLNO;
                payments.TXTP = curDocument.TXTP;
                payments.PAYCODE = PayCode;
                payments.LINENO = nLINENO + 1;
                payments.TRANDATE = GLOBAL_SESSION.dateFormat.format(new Date());

            }

            // Only the amount changes on an existing row, so calling this repeatedly with new
            // amounts keeps a single row per code.
            payments.AMOUNT = Utils.sg_RoundTo(cAmount, 2);

            if (!GLOBAL_SESSION.myDB.updateTempPayment(payments))
                Log.e("TEST", "Failed To Save Payment");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the rows for one pay code on this document's type, number, company, branch and till.
     * Failures are only printed.
     */
    void ClearTempPayments(String PayCode) {
        try {
            GLOBAL_SESSION.myDB.clearTempPayments(PayCode, curDocument.TXTP, curDocument.DOCNO, curDocument.CO, curDocument.BRANCH, curDocument.TILLNO);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every extra tender slot gets the same cash icon, whatever its type.
     */
    Drawable getDrawableForTender() {
        return curActivity.getResources().getDrawable(R.drawable.icons8_cash_48px);
    }

    /**
     * Finalises the document when the balance is covered: it fills the document's tender and
     * rounding fields, checks that they net to TOTALINCL, and returns the document with RESULT_OK.
     * Otherwise, or when the check fails, it shows Done again. finish() does not stop this method,
     * so the button update at the end also runs after a successful finish.
     */
    void Process() {
        // Done is hidden first, so a second tap cannot start another completion while this one
        // runs.
        btnDone.setVisibility(View.GONE);
        if (total_balance <= 0) {

            // The change is shown on the parent's two-line output before the document is checked.
            curActivity.SetLCDText2Lines("Change: ", Utils.formatDecimal(total_change));

            // CO_Param 2 set to "N" drops rounding up from the document, matching RefreshMethod,
            // which then leaves it out of the change too. Rounding down is recorded only when
            // rounding up is not.
            if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 2).equalsIgnoreCase("N"))
                curDocument.ROUNDINGUP = 0;
            else
                curDocument.ROUNDINGUP = Utils.sg_RoundTo(total_roundUp, 2);

            // Only one rounding direction is recorded: rounding down is kept only when rounding up
            // is zero.
            curDocument.ROUNDINGDOWN = curDocument.ROUNDINGUP > 0 ? 0 : Utils.sg_RoundTo(total_roundDown, 2);

            curDocument.CASH = Utils.sg_RoundTo(total_cash, 2);
            curDocument.CHEQUES = Utils.sg_RoundTo(total_cheques, 2);
            // Card and Indent SDK amounts are reported together as CREDITCARDS.
            curDocument.CREDITCARDS = Utils.sg_RoundTo(total_card, 2) + Utils.sg_RoundTo(total_wizzit, 2);
            curDocument.VOUCHERS = Utils.sg_RoundTo(total_vouchers, 2);
            curDocument.TRANSFERS = Utils.sg_RoundTo(total_transfer, 2);
            curDocument.TENDERAMOUNT1 = Utils.sg_RoundTo(total_tender1, 2);
            curDocument.TENDERAMOUNT2 = Utils.sg_RoundTo(total_tender2, 2);
            curDocument.TENDERAMOUNT3 = Utils.sg_RoundTo(total_tender3, 2);
            curDocument.TENDERAMOUNT4 = Utils.sg_RoundTo(total_tender4, 2);
            curDocument.TENDERED = Utils.sg_RoundTo(total_tendered, 2);
            curDocument.TENDERCHANGE = Utils.sg_RoundTo(total_change, 2);

            // When non-cash tenders are present, the change is taken off the cash. Example: 100
            // due paid with 50 card and 60 cash gives change 10 and CASH 50. After this step CASH
            // is below TENDERED, so the next adjustment cannot also apply.
            if (total_tendered > total_cash)
                curDocument.CASH = Utils.sg_RoundTo(curDocument.CASH - curDocument.TENDERCHANGE, 2);

            // In a cash-only payment, CASH becomes the tendered amount less the change. Example:
            // 20.00 tendered for 10.03 with 9.95 change gives CASH 10.05.
            if (curDocument.CASH == curDocument.TENDERED)
                curDocument.CASH = Utils.sg_RoundTo(curDocument.TENDERED - curDocument.TENDERCHANGE, 2);

            // The net value is all tenders, less rounding up, plus rounding down, minus TOTALINCL.
            // Continuing the example: 10.05 - 0.02 - 10.03 = 0, so the document balances.
            float NET_TENDERED = Utils.sg_RoundTo((curDocument.CASH + curDocument.CREDITCARDS + curDocument.CHEQUES + curDocument.VOUCHERS + curDocument.TRANSFERS +
                    curDocument.TENDERAMOUNT1 + curDocument.TENDERAMOUNT2 + curDocument.TENDERAMOUNT3 + curDocument.TENDERAMOUNT4 - curDocument.ROUNDINGUP + curDocument.ROUNDINGDOWN), 2);

            NET_TENDERED = Utils.sg_RoundTo((NET_TENDERED - curDocument.TOTALINCL), 2);

            // An imbalance is reported only when no change is owed. With change owed, a non-zero
            // difference is accepted and the document completes.
            if (NET_TENDERED != 0 && curDocument.TENDERCHANGE == 0) {
                msgDialog = Utils.MessageDialog(curActivity, "Error", "<h3>Document Do Not Balance!!</h3>", 1, R.drawable.oops);
                msgDialog.show();
                btnDone.setVisibility(View.VISIBLE);
                btnDone.setEnabled(true);
            } else {

                // The local database is closed before the activity finishes.
                myDB.close();

                Intent resultIntent = new Intent();
                // Status "0" marks success. CODE is "PAY" for DEBPMT and DEBPMR documents and
                // "SALE" for all others. DOCHEADER carries the document with the tender fields
                // just set.
                resultIntent.putExtra("Status", "0");
                if (transPayments.contains(curDocument.TXTP))
                    resultIntent.putExtra("CODE", "PAY");
                else
                    resultIntent.putExtra("CODE", "SALE");
                resultIntent.putExtra("DOCHEADER", curDocument);
                curActivity.setResult(RESULT_OK, resultIntent);
                curActivity.finish();
            }

        } else {
            btnDone.setVisibility(View.VISIBLE);
            btnDone.setEnabled(true);
        }

        // A balance of exactly zero shows the OK icon and enables Done. Any other value shows the
        // unavailable icon, dims the text and disables the button.
        if (total_balance == 0) {
            Drawable imgOK = curActivity.getResources().getDrawable(R.drawable.ok_32px);
            btnDone.setTextColor(curActivity.getResources().getColor(R.color.colorBlack));
            btnDone.setCompoundDrawablesWithIntrinsicBounds(imgOK, null, null, null);
            btnDone.setEnabled(true);
            btnDone.setVisibility(View.VISIBLE);
        } else {
            btnDone.setTextColor(curActivity.getResources().getColor(R.color.colorDim));
            Drawable imgNO = curActivity.getResources().getDrawable(R.drawable.icons8_unavailable_32px);
            btnDone.setCompoundDrawablesWithIntrinsicBounds(imgNO, null, null, null);
            btnDone.setEnabled(false);
            btnDone.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Binds and configures the tender rows. For documents other than POSCSR, it walks sysTenders
     * and binds each known type, CA, CQ, CR, TR or VC, to the row at its DisplaySeq, and fills up
     * to four extra slots with other types. It then shows the allowed rows, sets up the extra
     * slots from the user's or group's tender codes, adds limit checks on the editor Done key, and
     * sets up VIP redemption. POSCSR documents get only a cash row, prefilled with the full price.
     * Exceptions end in FatalError.
     */
    void loadTenders() {

        try {

            myMain.setVisibility(View.VISIBLE);
            boolean hasTenders = false;
            // Any document type other than POSCSR goes through the configurable tender list.
            if (!curDocument.TXTP.equalsIgnoreCase("POSCSR")) {

                for (int i = 0; i < sysTenders.size(); i++) {
                    SysTender sysTender = sysTenders.get(i);

                    // DisplaySeq must be between 1 and 10. Outside that range getControlBySeq
                    // returns null, and the first call on the result throws into the FatalError
                    // handler below.
                    if (sysTender.TENDERTYPE.equalsIgnoreCase("CA")) {
                        if (FORCE_FORM_TENDERS)
                            continue;

                        int seq = sysTender.DisplaySeq;
                        vwCash = getControlBySeq(seq, "VIEW");
                        Button btnDesc = (Button) getControlBySeq(seq, "DESC");
                        edCash = (EditText) getControlBySeq(seq, "COST");

                        btnDesc.setText(sysTender.TENDERDESC);

                        btnDesc.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_cash_48px), null, null, null);

                        btnDesc.setOnClickListener(v -> {
                            edCash.requestFocus();
                        });

                        // Amounts are recomputed when the focused field is tapped and whenever it
                        // loses focus, so typed cash counts as soon as the operator moves on.
                        edCash.setOnClickListener(v -> {
                            if (edCash.isFocused())
                                setTendered();
                        });

                        edCash.setOnFocusChangeListener((v, hasFocus) -> {
                            if (!hasFocus)
                                setTendered();
                        });

                    } else if (sysTender.TENDERTYPE.equalsIgnoreCase("CQ")) {
                        if (FORCE_FORM_TENDERS)
                            continue;

                        int seq = sysTender.DisplaySeq;
                        vwCheques = getControlBySeq(seq, "VIEW");
                        Button btnDesc = (Button) getControlBySeq(seq, "DESC");
                        edCheques = (EditText) getControlBySeq(seq, "COST");

                        btnDesc.setText(sysTender.TENDERDESC);

                        btnDesc.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_check_book_48px), null, null, null);

                        btnDesc.setOnClickListener(v -> {
                            edCheques.requestFocus();
                        });

                        edCheques.setOnClickListener(v -> {
                            if (edCheques.isFocused())
                                setTendered();
                        });

                        edCheques.setOnFocusChangeListener((v, hasFocus) -> {
                            if (!hasFocus)
                                setTendered();
                        });

                    } else if (sysTender.TENDERTYPE.equalsIgnoreCase("CR")) {
                        // A card device counts as active only when BR_Param 41 is "Y" and the
                        // device exists with Status "Y". With forced form tenders, the card row is
                        // skipped unless such a device is active.
                        boolean IS_CARD_DEVICE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y") && curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y");
                        if (FORCE_FORM_TENDERS && !IS_CARD_DEVICE)
                            continue;

                        int seq = sysTender.DisplaySeq;
                        vwCard = getControlBySeq(seq, "VIEW");
                        btnCard = (Button) getControlBySeq(seq, "DESC");
                        edCard = (EditText) getControlBySeq(seq, "COST");

                        btnCard.setText(sysTender.TENDERDESC);

                        Drawable imgCard = curActivity.getResources().getDrawable(R.drawable.icons8_mastercard_credit_card_48px);
                        btnCard.setCompoundDrawablesWithIntrinsicBounds(imgCard, null, null, null);

                        edCard.setOnClickListener(v -> {
                            if (edCard.isFocused())
                                setTendered();
                        });

                        edCard.setOnFocusChangeListener((v, hasFocus) -> {
                            if (!hasFocus)
                                setTendered();
                        });

                        // With an active device, the card button charges the balance through
                        // ShowCards. Without one, the button focuses the field, fills in the
                        // outstanding balance when the field reads zero, and raises the keyboard.
                        if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y")) {
                            if (curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y")) {
                                btnCard.setEnabled(true);
                                btnCard.setOnClickListener(v -> {
                                    ShowCards("CR", edCard, btnCard);
                                });
                            } else {
                                edCard.setFocusable(true);
                                edCard.setFocusableInTouchMode(true);
                                btnCard.setOnClickListener(v -> {
                                    edCard.requestFocus();

                                    // Example: a balance of 42.50 with the field at "0" puts 42.50
                                    // in the field. An amount already typed is only reformatted.
                                    total_card = Utils.sg_RoundTo(Utils.String2Float(edCard.getText().toString()), 2);
                                    if (total_card == 0)
                                        total_card = Utils.sg_RoundTo(total_balance, 2);

                                    edCard.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_card, 2)));
                                    Utils.showKeyboard(curActivity);
                                });

                                Utils.showKeyboard(curActivity);
                            }
                        } else {
                            edCard.setFocusable(true);
                            edCard.setFocusableInTouchMode(true);
                            btnCard.setOnClickListener(v -> {
                                edCard.requestFocus();

                                total_card = Utils.sg_RoundTo(Utils.String2Float(edCard.getText().toString()), 2);
                                if (total_card == 0)
                                    total_card = Utils.sg_RoundTo(total_balance, 2);

                                edCard.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_card, 2)));
                            });

                            Utils.showKeyboard(curActivity);
                        }

                    } else if (sysTender.TENDERTYPE.equalsIgnoreCase("TR")) {
                        if (FORCE_FORM_TENDERS)
                            continue;

                        int seq = sysTender.DisplaySeq;
                        vwTransfer = getControlBySeq(seq, "VIEW");
                        Button btnDesc = (Button) getControlBySeq(seq, "DESC");
                        edTransfer = (EditText) getControlBySeq(seq, "COST");

                        btnDesc.setText(sysTender.TENDERDESC);

                        btnDesc.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_card_exchange_48px), null, null, null);

                        // The transfer button focuses the field, reformats the typed amount to two
                        // decimals and raises the keyboard.
                        btnDesc.setOnClickListener(v -> {
                            edTransfer.requestFocus();

                            total_transfer = Utils.sg_RoundTo(Utils.String2Float(edTransfer.getText().toString()), 2);
                            if (total_transfer == 0)
                                total_transfer = Utils.sg_RoundTo(total_transfer, 2);

                            edTransfer.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_transfer, 2)));
                            Utils.showKeyboard(curActivity);
                        });

                        edTransfer.setOnClickListener(v -> {
                            if (edTransfer.isFocused())
                                setTendered();
                        });

                        edTransfer.setOnFocusChangeListener((v, hasFocus) -> {
                            if (!hasFocus)
                                setTendered();
                        });

                    } else if (sysTender.TENDERTYPE.equalsIgnoreCase("VC")) {
                        // Voucher rows are not gated by forced form tenders. The field is made
                        // non-focusable, so voucher amounts come from the dialog opened by the
                        // button rather than from typing.
                        int seq = sysTender.DisplaySeq;
                        vwVouchers = getControlBySeq(seq, "VIEW");
                        Button btnDesc = (Button) getControlBySeq(seq, "DESC");
                        edVouchers = (EditText) getControlBySeq(seq, "COST");

                        btnDesc.setText(sysTender.TENDERDESC);

                        btnDesc.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_gift_card_48px), null, null, null);

                        btnDesc.setEnabled(true);
                        edVouchers.setEnabled(true);

                        edVouchers.setFocusable(false);
                        edVouchers.setFocusableInTouchMode(false);

                        btnDesc.setOnClickListener(v -> {
                            edVouchers.requestFocus();
                            ShowVouchers();
                        });

                        edVouchers.setOnClickListener(v -> {
                            if (edVouchers.isFocused())
                                setTendered();
                        });

                        edVouchers.setOnFocusChangeListener((v, hasFocus) -> {
                            if (!hasFocus)
                                setTendered();
                        });

                    } else {
                        //For Unknown Tenders...

                        // All four extra tender rows are already taken
                        if (vwTender1 != null && vwTender2 != null && vwTender3 != null && vwTender4 != null)
                            continue;

                        // An unrecognised tender counts as card-device capable only when its
                        // TenderForm is "CR" and a card device is active.
                        boolean IS_CARD_DEVICE = sysTender.TenderForm.equalsIgnoreCase("CR") && Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y") && curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y");

                        // The slots fill in order 1 to 4, and the tender binds its row at its own
                        // DisplaySeq. With forced form tenders, a tender without a card device is
                        // skipped and does not take the slot.
                        if (vwTender1 == null) {
                            if (FORCE_FORM_TENDERS && !IS_CARD_DEVICE)
                                continue;
                            loadUnknownControls(1, sysTender.DisplaySeq);
                        } else if (vwTender2 == null) {
                            if (FORCE_FORM_TENDERS && !IS_CARD_DEVICE)
                                continue;
                            loadUnknownControls(2, sysTender.DisplaySeq);
                        } else if (vwTender3 == null) {
                            if (FORCE_FORM_TENDERS && !IS_CARD_DEVICE)
                                continue;
                            loadUnknownControls(3, sysTender.DisplaySeq);
                        } else if (vwTender4 == null) {
                            if (FORCE_FORM_TENDERS && !IS_CARD_DEVICE)
                                continue;
                            loadUnknownControls(4, sysTender.DisplaySeq);
                        }
                    }

                    // This is reached only by tenders that were not skipped, so hasTenders records
                    // that at least one row was bound.
                    hasTenders = true;
                }


                // With nothing bound, the error dialog closes the activity when it is dismissed.
                if (!hasTenders) {
                    ErrorDialog("No Tender Options Found!!", new DialogListenerCallback() {
                        @Override
                        public void onClose() {
                            Out();
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    });
                }

                // A row becomes visible only when its permission flag is true and a tender of that
                // type was bound.
                if (allowTransfer && vwTransfer != null) {
                    vwTransfer.setVisibility(View.VISIBLE);
                }

                if (allowCash && vwCash != null) {
                    vwCash.setVisibility(View.VISIBLE);
                }

                if (allowCard && vwCard != null) {
                    vwCard.setVisibility(View.VISIBLE);
                }

                if (allowCheques && vwCheques != null) {
                    vwCheques.setVisibility(View.VISIBLE);
                }

                if (allowVouchers && vwVouchers != null) {
                    vwVouchers.setVisibility(View.VISIBLE);
                }

                // Slot 1 takes its pay code from the user's TenderType1, or from the group's when
                // the user has none. The chosen SysTender sets T1_Type, which setTendered uses for
                // the slot's rows, and the button label.
                if (allowTender1 && vwTender1 != null) {
                    vwTender1.setVisibility(View.VISIBLE);
                    String MyUserTENDER = curUser.TenderType1;
                    if (MyUserTENDER == null || MyUserTENDER.isEmpty())
                        MyUserTENDER = curUserGroup.TenderType1;

                    SysTender sysTender = GLOBAL_SESSION.myDB.getSysTender(MyUserTENDER);

                    T1_Type = sysTender.TENDERTYPE;
                    btnTender1.setText(sysTender.TENDERDESC);

                    Drawable logo = getDrawableForTender();
                    btnTender1.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);

                    // The button starts disabled and is enabled only with an active card device,
                    // which sends charges through ShowCards. Without one, the amount field is made
                    // focusable for typing.
                    btnTender1.setEnabled(false);

                    if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y") && curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y")) {
                        btnTender1.setEnabled(true);
                        btnTender1.setOnClickListener(v -> {
                            ShowCards(sysTender.TENDERTYPE, edTender1, btnTender1);
                        });
                    } else {
                        btnTender1.setOnClickListener(v -> {
                            edTender1.requestFocus();

                            total_tender1 = Utils.sg_RoundTo(Utils.String2Float(edTender1.getText().toString()), 2);
                            if (total_tender1 == 0)
                                total_tender1 = Utils.sg_RoundTo(total_tender1, 2);

                            edTender1.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_tender1, 2)));
                            Utils.showKeyboard(curActivity);
                        });

                        edTender1.setFocusable(true);
                        edTender1.setFocusableInTouchMode(true);
                    }

                    // The tap and focus-loss listeners recompute exactly as they do for the fixed
                    // tender fields.
                    edTender1.setOnClickListener(v -> {
                        if (edTender1.isFocused())
                            setTendered();
                    });

                    edTender1.setOnFocusChangeListener((v, hasFocus) -> {
                        if (!hasFocus)
                            setTendered();
                    });
                }

                // Slot 2 repeats slot 1 with the user's or group's TenderType2, setting T2_Type
                // and wiring edTender2 and btnTender2.
                if (allowTender2 && vwTender2 != null) {
                    vwTender2.setVisibility(View.VISIBLE);
                    String MyUserTENDER = curUser.TenderType2;
                    if (MyUserTENDER == null || MyUserTENDER.isEmpty())
                        MyUserTENDER = curUserGroup.TenderType2;

                    SysTender sysTender = GLOBAL_SESSION.myDB.getSysTender(MyUserTENDER);

                    T2_Type = sysTender.TENDERTYPE;
                    btnTender2.setText(sysTender.TENDERDESC);

                    Drawable logo = getDrawableForTender();
                    btnTender2.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);

                    btnTender2.setEnabled(false);

                    if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y") && curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y")) {
                        btnTender2.setEnabled(true);
                        btnTender2.setOnClickListener(v -> {
                            ShowCards(sysTender.TENDERTYPE, edTender2, btnTender2);
                        });
                    } else {
                        btnTender2.setOnClickListener(v -> {
                            edTender2.requestFocus();

                            total_tender2 = Utils.sg_RoundTo(Utils.String2Float(edTender2.getText().toString()), 2);
                            if (total_tender2 == 0)
                                total_tender2 = Utils.sg_RoundTo(total_tender2, 2);

                            edTender2.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_tender2, 2)));
                            Utils.showKeyboard(curActivity);
                        });

                        edTender2.setFocusable(true);
                        edTender2.setFocusableInTouchMode(true);
                    }

                    edTender2.setOnClickListener(v -> {
                        if (edTender2.isFocused())
                            setTendered();
                    });

                    edTender2.setOnFocusChangeListener((v, hasFocus) -> {
                        if (!hasFocus)
                            setTendered();
                    });
                }

                // Slot 3 repeats slot 1 with TenderType3, setting T3_Type.
                if (allowTender3 && vwTender3 != null) {
                    vwTender3.setVisibility(View.VISIBLE);
                    String MyUserTENDER = curUser.TenderType3;
                    if (MyUserTENDER == null || MyUserTENDER.isEmpty())
                        MyUserTENDER = curUserGroup.TenderType3;

                    SysTender sysTender = GLOBAL_SESSION.myDB.getSysTender(MyUserTENDER);

                    T3_Type = sysTender.TENDERTYPE;
                    btnTender3.setText(sysTender.TENDERDESC);

                    Drawable logo = getDrawableForTender();
                    btnTender3.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);

                    btnTender3.setEnabled(false);

                    if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y") && curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y")) {
                        btnTender3.setEnabled(true);
                        btnTender3.setOnClickListener(v -> {
                            ShowCards(sysTender.TENDERTYPE, edTender3, btnTender3);
                        });
                    } else {
                        btnTender3.setOnClickListener(v -> {
                            edTender3.requestFocus();

                            total_tender3 = Utils.sg_RoundTo(Utils.String2Float(edTender3.getText().toString()), 2);
                            if (total_tender3 == 0)
                                total_tender3 = Utils.sg_RoundTo(total_tender3, 2);

                            edTender3.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_tender3, 2)));
                            Utils.showKeyboard(curActivity);
                        });

                        edTender3.setFocusable(true);
                        edTender3.setFocusableInTouchMode(true);
                    }

                    edTender3.setOnClickListener(v -> {
                        if (edTender3.isFocused())
                            setTendered();
                    });

                    edTender3.setOnFocusChangeListener((v, hasFocus) -> {
                        if (!hasFocus)
                            setTendered();
                    });
                }

                // Slot 4 repeats slot 1 with TenderType4, setting T4_Type.
                if (allowTender4 && vwTender4 != null) {
                    vwTender4.setVisibility(View.VISIBLE);
                    String MyUserTENDER = curUser.TenderType4;
                    if (MyUserTENDER == null || MyUserTENDER.isEmpty())
                        MyUserTENDER = curUserGroup.TenderType4;

                    SysTender sysTender = GLOBAL_SESSION.myDB.getSysTender(MyUserTENDER);

                    T4_Type = sysTender.TENDERTYPE;
                    btnTender4.setText(sysTender.TENDERDESC);

                    Drawable logo = getDrawableForTender();
                    btnTender4.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);

                    btnTender4.setEnabled(false);

                    if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 41).equalsIgnoreCase("Y") && curCardDevice != null && curCardDevice.Status != null && curCardDevice.Status.equalsIgnoreCase("Y")) {
                        btnTender4.setEnabled(true);
                        btnTender4.setOnClickListener(v -> {
                            ShowCards(sysTender.TENDERTYPE, edTender4, btnTender4);
                        });
                    } else {
                        btnTender4.setOnClickListener(v -> {
                            edTender4.requestFocus();

                            total_tender4 = Utils.sg_RoundTo(Utils.String2Float(edTender4.getText().toString()), 2);
                            if (total_tender4 == 0)
                                total_tender4 = Utils.sg_RoundTo(total_tender4, 2);

                            edTender4.setText(Utils.formatDecimal(Utils.sg_RoundTo(total_tender4, 2)));
                            Utils.showKeyboard(curActivity);
                        });

                        edTender4.setFocusable(true);
                        edTender4.setFocusableInTouchMode(true);
                    }

                    edTender4.setOnClickListener(v -> {
                        if (edTender4.isFocused())
                            setTendered();
                    });

                    edTender4.setOnFocusChangeListener((v, hasFocus) -> {
                        if (!hasFocus)
                            setTendered();
                    });
                }

                // This click listener replaces the one set in the tender loop. Tapping now also
                // requests focus before recomputing.
                if (edCash != null) {
                    edCash.setOnClickListener(v -> {
                        edCash.requestFocus();

                        if (edCash.isFocused())
                            setTendered();
                    });

                    edCash.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float cashLimit = Utils.String2Float(edCash.getText().toString());

                            // The cash limit on the Done key is LimitCash plus the price, or the
                            // price plus 500 when LimitCash is below 1. Example: a price of 200
                            // with LimitCash 0 accepts up to 700, and 750 shows the error without
                            // recomputing.
                            if (cashLimit <= (curUserGroup.LimitCash < 1 ? total_price + 500 : curUserGroup.LimitCash + total_price)) {
                                setTendered();
                            } else {
                                ErrorDialog("Cash Limit EXCEEDED - Contact the Supervisor");
                            }
                            return true;
                        }

                        return false;
                    });
                }

                if (edCheques != null) {
                    edCheques.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float chequeLimit = Utils.String2Float(edCheques.getText().toString());

                            // Cheques allow up to LimitCheques plus the price, with no fallback
                            // when the group limit is zero.
                            if (chequeLimit <= (curUserGroup.LimitCheques + total_price))
                                setTendered();
                            else
                                ErrorDialog("Cheques Limit EXCEEDED - Contact the Supervisor");
                            return true;
                        }

                        return false;
                    });
                }

                if (edTransfer != null) {
                    edTransfer.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float tansferLimit = Utils.String2Float(edTransfer.getText().toString());

                            if (tansferLimit <= (curUserGroup.LimitTransfers + total_price))
                                setTendered();
                            else
                                ErrorDialog("Transfers Limit EXCEEDED - Contact the Supervisor");
                            return true;
                        }

                        return false;
                    });
                }

                if (edVouchers != null) {
                    edVouchers.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float voucherLimit = Utils.String2Float(edVouchers.getText().toString());

                            if (voucherLimit <= (curUserGroup.LimitVouchers + total_price))
                                setTendered();
                            else
                                ErrorDialog("Vouchers Limit EXCEEDED - Contact the Supervisor");
                            return true;
                        }

                        return false;
                    });
                }

                if (edTender1 != null) {
                    edTender1.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float Limit = Utils.String2Float(edTender1.getText().toString());

                            // The extra tender limits use the group's LimitTenderTypeN plus the
                            // price. The error text names the group's TenderTypeN description,
                            // even when the slot's code came from the user.
                            if (Limit <= (curUserGroup.LimitTenderType1 + total_price))
                                setTendered();
                            else {
                                SysTender curSysTender = GLOBAL_SESSION.myDB.getSysTender(curUserGroup.TenderType1);
                                ErrorDialog(curSysTender.TENDERDESC + " Limit EXCEEDED - Contact the Supervisor");
                            }
                            return true;
                        }

                        return false;
                    });
                }

                if (edTender2 != null) {
                    edTender2.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float Limit = Utils.String2Float(edTender2.getText().toString());

                            if (Limit <= (curUserGroup.LimitTenderType2 + total_price))
                                setTendered();
                            else {
                                SysTender curSysTender = GLOBAL_SESSION.myDB.getSysTender(curUserGroup.TenderType2);
                                ErrorDialog(curSysTender.TENDERDESC + " Limit EXCEEDED - Contact the Supervisor");
                            }
                            return true;
                        }

                        return false;
                    });
                }

                if (edTender3 != null) {
                    edTender3.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float Limit = Utils.String2Float(edTender3.getText().toString());

                            if (Limit <= (curUserGroup.LimitTenderType3 + total_price))
                                setTendered();
                            else {
                                SysTender curSysTender = GLOBAL_SESSION.myDB.getSysTender(curUserGroup.TenderType3);
                                ErrorDialog(curSysTender.TENDERDESC + " Limit EXCEEDED - Contact the Supervisor");
                            }
                            return true;
                        }

                        return false;
                    });
                }

                if (edTender4 != null) {
                    edTender4.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float Limit = Utils.String2Float(edTender4.getText().toString());

                            if (Limit <= (curUserGroup.LimitTenderType4 + total_price))
                                setTendered();
                            else {
                                SysTender curSysTender = GLOBAL_SESSION.myDB.getSysTender(curUserGroup.TenderType4);
                                ErrorDialog(curSysTender.TENDERDESC + " Limit EXCEEDED - Contact the Supervisor");
                            }
                            return true;
                        }

                        return false;
                    });
                }

                // The card Done key stores the typed amount and recomputes, with no limit check.
                if (edCard != null) {
                    edCard.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            total_card = Utils.String2Float(edCard.getText().toString());
                            setTendered();
                            return true;
                        }

                        return false;
                    });
                }

                // Redeem appears only when a VIP member was passed in. It is refused while any
                // voucher amount is on the document, because redemptions are stored as voucher
                // rows.
                if (curVIP != null) {
                    btnRedeem.setVisibility(View.VISIBLE);
                    btnRedeem.setOnClickListener(v -> {

                        if (total_vouchers == 0) {

                            BoldDialog bDialog = new BoldDialog(curActivity, Gravity.CENTER);
                            bDialog.setContentView(R.layout.dialog_redeem_vip);

                            TextView txtTITLE = bDialog.findViewById(R.id.title);
                            TextView txtMESG = bDialog.findViewById(R.id.message);

                            ImageButton btnBack = bDialog.findViewById(R.id.btnClose);
                            btnBack.setOnClickListener(v1 -> {
                                bDialog.dismiss();
                            });

                            Button btnConfirm = bDialog.findViewById(R.id.button);
                            TextInputEditText editRedeem = bDialog.findViewById(R.id.edtRedeem);
                            TextInputEditText editMyPts = bDialog.findViewById(R.id.edtMyPoints);

                            // VIP_Param 2 is read as a percentage of the point balance. Example:
                            // "10" with 250 points gives 25.00 redeemable. The prefilled amount is
                            // the smaller of that and the outstanding balance.
                            float rand = (Utils.String2Float(Utils.Number_Map_String(GLOBAL_SESSION.VIP_Param, 2)) / 100);
                            float myPoints = (curVIP.BALANCE_POINTS * rand);
                            float redeemAmt = myPoints;
                            editMyPts.setText(Utils.formatDecimal(myPoints));
                            if (myPoints > total_balance)
                                editRedeem.setText(Utils.formatDecimal(total_balance));
                            else
                                editRedeem.setText(Utils.formatDecimal(redeemAmt));

                            txtMESG.setText(Html.fromHtml("Name: <b>" + curVIP.Name + "</b>"));
                            // Confirming compares the entry with the full redeemable amount, not
                            // with the prefilled balance. Within that limit, VIPRedeem runs
                            // asynchronously and the dialog closes.
                            btnConfirm.setOnClickListener(v1 -> {
                                try {
                                    float inputAMT = Utils.String2Float(Objects.requireNonNull(editRedeem.getText()).toString());
                                    if (inputAMT > redeemAmt) {
                                        editRedeem.setError(Html.fromHtml("Sorry, you can only redeem <b>" + Utils.formatDecimal(redeemAmt) + "</b> or Less!!"));
                                        editRedeem.requestFocus();
                                    } else {
                                        StatusView(true, "Redeeming...");
                                        VIPRedeem(inputAMT);
                                        bDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    editRedeem.setError(Html.fromHtml(e.getMessage()));
                                    editRedeem.requestFocus();
                                }
                            });

                            editRedeem.setOnEditorActionListener((v1, actionId, event) -> {
                                // Any of the common IME submit actions confirms the redemption,
                                // just like the button.
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
                                    try {
                                        float inputAMT = Utils.String2Float(Objects.requireNonNull(editRedeem.getText()).toString());
                                        if (inputAMT > redeemAmt) {
                                            editRedeem.setError(Html.fromHtml("Sorry, you can only redeem <b>" + Utils.formatDecimal(redeemAmt) + "</b> or Less!!"));
                                            editRedeem.requestFocus();
                                        } else {
                                            StatusView(true, "Redeeming...");
                                            VIPRedeem(inputAMT);
                                            bDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        editRedeem.setError(Html.fromHtml(e.getMessage()));
                                        editRedeem.requestFocus();
                                    }

                                    return true;
                                } else {
                                    return false;
                                }
                            });

                            // The dialog title is taken from VIP_Param 1.
                            txtTITLE.setText(Html.fromHtml("Redeem: " + Utils.Number_Map_String(GLOBAL_SESSION.VIP_Param, 1)));
                            bDialog.show();

                        } else {
                            msgDialog = Utils.MessageDialog(curActivity, "Oops", "You Have Already Redeemed Voucher On This Document", 1);
                            msgDialog.show();
                        }
                    });

                } else {
                    btnRedeem.setVisibility(View.GONE);
                }
            } else {
                // POSCSR documents skip the tender list entirely: row 1 becomes a cash row with a
                // disabled label button.
                vwCash = getControlBySeq(1, "VIEW");
                Button btnDesc = (Button) getControlBySeq(1, "DESC");
                edCash = (EditText) getControlBySeq(1, "COST");

                btnDesc.setText("CASH");

                btnDesc.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_cash_48px), null, null, null);
                btnDesc.setEnabled(false);

                edCash.setOnClickListener(v -> {
                    if (edCash.isFocused())
                        setTendered();
                });

                if (edCash != null) {
                    edCash.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {

                            float cashLimit = Utils.String2Float(edCash.getText().toString());

                            if (cashLimit <= (curUserGroup.LimitCash < 1 ? total_price + 500 : curUserGroup.LimitCash + total_price)) {
                                setTendered();
                            } else {
                                msgDialog = Utils.MessageDialog(curActivity, "Error:[E-0004]", "Cash Limit EXCEEDED - Contact the Supervisor", 1);
                                msgDialog.show();
                            }
                            return true;
                        }

                        return false;
                    });

                    // Prefilling the full price and recomputing leaves a zero balance, so Done is
                    // ready at once.
                    edCash.setText(Utils.formatDecimal(total_price));
                    setTendered();

                    vwCash.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any setup failure is reported through FatalError with code E-0006.
            FatalError("E-0006", e.getMessage());
        }

    }

    /**
     * Binds extra tender slot vwNo (1 to 4) to the row at DisplaySeq seq. Any other slot number
     * throws IllegalStateException, which loadTenders' catch turns into FatalError.
     */
    void loadUnknownControls(int vwNo, int seq) {
        switch (vwNo) {
            case 1:
                vwTender1 = getControlBySeq(seq, "VIEW");
                btnTender1 = (Button) getControlBySeq(seq, "DESC");
                edTender1 = (EditText) getControlBySeq(seq, "COST");
                break;
            case 2:
                vwTender2 = getControlBySeq(seq, "VIEW");
                btnTender2 = (Button) getControlBySeq(seq, "DESC");
                edTender2 = (EditText) getControlBySeq(seq, "COST");
                break;
            case 3:
                vwTender3 = getControlBySeq(seq, "VIEW");
                btnTender3 = (Button) getControlBySeq(seq, "DESC");
                edTender3 = (EditText) getControlBySeq(seq, "COST");
                break;
            case 4:
                vwTender4 = getControlBySeq(seq, "VIEW");
                btnTender4 = (Button) getControlBySeq(seq, "DESC");
                edTender4 = (EditText) getControlBySeq(seq, "COST");
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + vwNo);
        }

    }

    /**
     * Maps a row number from 1 to 10 and a part name, COST, DESC or VIEW in any letter case, to
     * that row's amount field, label button or container. Any other number or part returns null,
     * and so does a null part.
     */
    View getControlBySeq(int DisplaySeq, String v_TYPE) {
        View V = null;
        if (v_TYPE != null) {
            switch (v_TYPE.toUpperCase()) {
                case "COST":
                    switch (DisplaySeq) {
                        case 1:
                            V = findViewById(R.id.tender1Cost);
                            break;
                        case 2:
                            V = findViewById(R.id.tender2Cost);
                            break;
                        case 3:
                            V = findViewById(R.id.tender3Cost);
                            break;
                        case 4:
                            V = findViewById(R.id.tender4Cost);
                            break;
                        case 5:
                            V = findViewById(R.id.tender5Cost);
                            break;
                        case 6:
                            V = findViewById(R.id.tender6Cost);
                            break;
                        case 7:
                            V = findViewById(R.id.tender7Cost);
                            break;
                        case 8:
                            V = findViewById(R.id.tender8Cost);
                            break;
                        case 9:
                            V = findViewById(R.id.tender9Cost);
                            break;
                        case 10:
                            V = findViewById(R.id.tender10Cost);
                            break;
                    }

                    break;
                case "DESC":
                    switch (DisplaySeq) {
                        case 1:
                            V = findViewById(R.id.tender1Desc);
                            break;
                        case 2:
                            V = findViewById(R.id.tender2Desc);
                            break;
                        case 3:
                            V = findViewById(R.id.tender3Desc);
                            break;
                        case 4:
                            V = findViewById(R.id.tender4Desc);
                            break;
                        case 5:
                            V = findViewById(R.id.tender5Desc);
                            break;
                        case 6:
                            V = findViewById(R.id.tender6Desc);
                            break;
                        case 7:
                            V = findViewById(R.id.tender7Desc);
                            break;
                        case 8:
                            V = findViewById(R.id.tender8Desc);
                            break;
                        case 9:
                            V = findViewById(R.id.tender9Desc);
                            break;
                        case 10:
                            V = findViewById(R.id.tender10Desc);
                            break;
                    }

                    break;
                case "VIEW":
                    switch (DisplaySeq) {
                        case 1:
                            V = findViewById(R.id.rowTender1);
                            break;
                        case 2:
                            V = findViewById(R.id.rowTender2);
                            break;
                        case 3:
                            V = findViewById(R.id.rowTender3);
                            break;
                        case 4:
                            V = findViewById(R.id.rowTender4);
                            break;
                        case 5:
                            V = findViewById(R.id.rowTender5);
                            break;
                        case 6:
                            V = findViewById(R.id.rowTender6);
                            break;
                        case 7:
                            V = findViewById(R.id.rowTender7);
                            break;
                        case 8:
                            V = findViewById(R.id.rowTender8);
                            break;
                        case 9:
                            V = findViewById(R.id.rowTender9);
                            break;
                        case 10:
                            V = findViewById(R.id.rowTender10);
                            break;
                    }

                    break;
            }
        }
        return V;
    }

    void configCardTerminal() {
        boolean hasWizzIt = GLOBAL_SESSION.WIZZIT_ACTIVE;
        if (hasWizzIt) {
            int seq = sysTenders.size() + 1;
            vwWizzit = getControlBySeq(seq, "VIEW");
            btnWizzit = (Button) getControlBySeq(seq, "DESC");
            edWizzit = (EditText) getControlBySeq(seq, "COST");

            Drawable logo = curActivity.getResources().getDrawable(R.drawable.wizzit_white);
            if (logo == null)
                btnWizzit.setText("Wizzit");
            else
                btnWizzit.setText("");
            btnWizzit.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);

            btnWizzit.setEnabled(true);
            edWizzit.setEnabled(false);

            btnWizzit.setOnClickListener(v -> {
                ShowWizzit("CR");
            });

            vwWizzit.setVisibility(View.VISIBLE);
        } else {
            if (vwWizzit != null)
                vwWizzit.setVisibility(View.GONE);
        }
    }

    /* ---------------------------------- Threads ---------------------------------------------*/

    @SuppressLint("CheckResult")
    private void SetupPage() {

        // The loading runs on an IO thread and returns a SparseArray whose key 0 holds a status
        // code and key 1 a message. "0" means success, "X" means an invalid document and "E-0006"
        // means an exception. The main-thread observer then binds the tenders or shows the error.
        // The subscription is not kept, hence the CheckResult suppression.
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> map = new SparseArray<>();
            try {

                // Each permission is granted if either the user or the group allows it: the group
                // is consulted only when the user flag is false.
                allowCash = Utils.String2Boolean(curUser.AllowCash);
                allowTransfer = Utils.String2Boolean(curUser.AllowTransfers);
                allowCheques = Utils.String2Boolean(curUser.AllowCheques);
                allowVouchers = Utils.String2Boolean(curUser.AllowVouchers);
                allowCard = Utils.String2Boolean(curUser.AllowCreditCards);
                allowTender1 = Utils.String2Boolean(curUser.AllowTenderType1);
                allowTender2 = Utils.String2Boolean(curUser.AllowTenderType2);
                allowTender3 = Utils.String2Boolean(curUser.AllowTenderType3);
                allowTender4 = Utils.String2Boolean(curUser.AllowTenderType4);

                if (!allowCash)
                    allowCash = Utils.String2Boolean(curUserGroup.AllowCash);
                if (!allowTransfer)
                    allowTransfer = Utils.String2Boolean(curUserGroup.AllowTransfers);
                if (!allowCheques)
                    allowCheques = Utils.String2Boolean(curUserGroup.AllowCheques);
                if (!allowVouchers)
                    allowVouchers = Utils.String2Boolean(curUserGroup.AllowVouchers);
                if (!allowCard)
                    allowCard = Utils.String2Boolean(curUserGroup.AllowCreditCards);
                if (!allowTender1)
                    allowTender1 = Utils.String2Boolean(curUserGroup.AllowTenderType1);
                if (!allowTender2)
                    allowTender2 = Utils.String2Boolean(curUserGroup.AllowTenderType2);
                if (!allowTender3)
                    allowTender3 = Utils.String2Boolean(curUserGroup.AllowTenderType3);
                if (!allowTender4)
                    allowTender4 = Utils.String2Boolean(curUserGroup.AllowTenderType4);

                publishStatus("Loading Temp Payments...");
                List<TempPayments> tempPayments = GLOBAL_SESSION.myDB.getTempPayment(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);
                // Voucher, cheque and card amounts stored earlier for this document are summed
                // into their totals, so those payments appear on the screen when it opens.
                for (Iterator<TempPayments> c = tempPayments.iterator(); c.hasNext(); ) {
                    final TempPayments category = c.next();

                    String CODE = category.PAYCODE;
                    if (CODE.equalsIgnoreCase("VC")) {
                        total_vouchers += category.AMOUNT;
                    }

                    if (CODE.equalsIgnoreCase("CQ")) {
                        total_cheques += category.AMOUNT;
                    }

                    if (CODE.equalsIgnoreCase("CR")) {
                        total_card += category.AMOUNT;
                    }
                }

                // The parameter is read as the cent step only when it is numeric and positive.
                // Otherwise sCentRound stays 0 and setTendered skips rounding.
                if (Utils.isNumber(Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 63)) && Utils.String2Int(Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 63)) > 0)
                    sCentRound = Utils.String2Int(Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 63));


                total_roundUp = 0;
                total_roundDown = 0;
                if (total_cash > 0) {
                    float MyDue = total_price;
                    int MyDueFullValue = (int) MyDue;

                    String strValue = String.valueOf(Utils.sg_RoundTo((MyDue - MyDueFullValue), 2));

                    if (strValue.trim().length() < 4)
                        strValue = Utils.AddChar_String(strValue.trim(), '0', 4);
                    strValue = strValue.trim();

                    float iLastCentValue = Utils.String2Float(Utils.RightStr(strValue, 1));
                    float iAmountRoundDiff = sCentRound - iLastCentValue;

                    if (iAmountRoundDiff < 0) {
                        // Round Down
                        total_roundDown = -1 * iAmountRoundDiff;

                        //Round UP
                        total_roundUp = (sCentRound - total_roundDown);
                    }

                    if (iAmountRoundDiff > 0) {
                        if (iAmountRoundDiff != sCentRound) {
                            total_roundUp = iAmountRoundDiff;
                            total_roundDown = sCentRound - iAmountRoundDiff;
                        }
                    }

                    total_roundDown = total_roundDown / 100;
                    total_roundUp = total_roundUp / 100;
                }

                // total_price is taken from the document here. The balance starts at the full
                // price until setTendered recomputes it.
                total_price = curDocument.TOTALINCL;
                total_tendered = (total_cash + total_vouchers + total_card + total_transfer + total_cheques + total_tender1 + total_tender2 + total_tender3 + total_tender4);
                total_balance = total_price;

                publishStatus("Getting Tender Options...");
                // The local tender table is preferred. The server is asked only when it returns
                // nothing.
                sysTenders = GLOBAL_SESSION.myDB.getSysTenders();
                if (sysTenders.isEmpty()) {
                    sysTenders = GLOBAL_SESSION.connection.GetSysTenders(APPID, MODULE, session.USERCODE);
                }

                // A document without a number does not load its tenders: the observer shows this
                // message and closes the activity.
                if (curDocument.DOCNO.isEmpty()) {
                    map.put(0, "X");
                    map.put(1, "Document Does Not have Valid Number!");
                } else {
                    map.put(0, "0");
                    map.put(1, "Done");
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put(0, "E-0006");
                map.put(1, e.getMessage());
            }
            return map;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> map) {
                        StatusView(false, "");
                        try {

                            // A zero total returns RESULT_CANCELED with Status "1" and a message.
                            // finish() does not return, so the status handling below still runs on
                            // the closing activity.
                            if (total_price == 0) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("Status", "1");
                                resultIntent.putExtra("MSG", "No Amount Due Passed!!");
                                setResult(RESULT_CANCELED, resultIntent);
                                curActivity.finish();
                            }

                            String statusCode = Utils.Number_Map_String(map, 0);
                            String statusMessage = Utils.Number_Map_String(map, 1);

                            // On success, loadTenders must run before configCardTerminal, which
                            // places its row after the bound tenders, and RefreshMethod runs last,
                            // once the fields exist.
                            if (!statusCode.isEmpty()) {
                                if (statusCode.equalsIgnoreCase("0")) {
                                    loadTenders();
                                    configCardTerminal();
                                    RefreshMethod();
                                } else {
                                    ErrorDialog(statusMessage, new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            Out();
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {

                                        }
                                    });
                                }
                            } else
                                ErrorDialog(statusMessage);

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
     * Checks a voucher on an IO thread and, if it passes, stores it as a "VC" temp payment row.
     * The checks run in order: already entered on this document, voucher number present, status
     * "U", pension number match, expiry, minimum buy. The first failure returns "E-0004" with its
     * message. The observer then refreshes the voucher totals and closes the voucher dialog once
     * the balance is covered.
     */
    @SuppressLint("CheckResult")
    private void AddVoucher(POSVoucher POSVoucher, String broNumber) {

        StatusView(true, "Adding Voucher...");
        Observable.fromCallable(() -> {
            SparseArray<String> map = new SparseArray<>();
            try {

                // The next line number is computed before the checks, and it is used only if the
                // voucher is accepted.
                List<TempPayments> tempPayments = GLOBAL_SESSION.myDB.getTempPayment(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);
                int nLINENO = 0;
                for (Iterator<TempPayments> c = tempPayments.iterator(); c.hasNext(); ) {
                    final TempPayments category = c.next();
                    nLINENO = category.LINENO;
                }

                nLINENO = nLINENO + 1;

                // A voucher number already stored as "VC" for this document type, number and
                // company is rejected as a duplicate.
                TempPayments tempPayment = GLOBAL_SESSION.myDB.getVoucherPayment(POSVoucher.VOUCHERNO, curDocument.TXTP, "VC", curDocument.DOCNO, curDocument.CO);
                if (tempPayment != null && tempPayment.RecID >= 1) {
                    map.put(0, "E-0004");
                    map.put(1, "Voucher Already Entered'");
                } else {
                    if (POSVoucher.VOUCHERNO != null && !POSVoucher.VOUCHERNO.isEmpty()) {
                        if (POSVoucher.STATUS.equalsIgnoreCase("U")) {

                            // Vouchers that are not of type "P" arrive with an empty broNumber, so
                            // they pass this check only when PENSIONNO is empty as well.
                            if (POSVoucher.PENSIONNO.equalsIgnoreCase(broNumber)) {
                                // CHECK EXPIRY DATE...
                                if (!POSVoucher.VOUCHEREXPDATE.isEmpty()) {
                                    // The expiry date is parsed as yyyy/MM/dd, and the voucher is
                                    // rejected when daysBetween_sign from today returns zero or
                                    // more.
                                    Date MyExpiryDate = Utils.String2Date("yyyy/MM/dd", POSVoucher.VOUCHEREXPDATE);
                                    int check = Utils.daysBetween_sign(new Date(), MyExpiryDate);
                                    if (check >= 0) {
                                        map.put(0, "E-0004");
                                        map.put(1, "Voucher has EXPIRED on: " + POSVoucher.VOUCHEREXPDATE);
                                        return map;
                                    }
                                }

                                // Minimum-buy vouchers require the outstanding balance to reach
                                // BASEVOUCHERAMNT. Example: BASEVOUCHERAMNT 100 with a balance of
                                // 80 is rejected.
                                if (POSVoucher.DOCTXTP.equalsIgnoreCase("POSVVO") && POSVoucher.BASEVOUCHERNO.equalsIgnoreCase("MINBUY")) {
                                    if (total_balance < POSVoucher.BASEVOUCHERAMNT) {
                                        map.put(0, "E-0004");
                                        map.put(1, "Minimum Buy Value Of R " + Utils.formatDecimal(POSVoucher.BASEVOUCHERAMNT));
                                        return map;
                                    }
                                }

                                // The row is built from the voucher by Utils.GetPayment and then
                                // keyed to this document, with the till number taken from
                                // curPOSTill.
                                TempPayments payments = Utils.GetPayment(POSVoucher);
                                payments.CO = curDocument.CO;
                                payments.BRANCH = curDocument.BRANCH;
                                payments.DOCNO = curDocument.DOCNO;
                                payments.TILLNO = curPOSTill.TILLNO;
                                payments.TXTP = curDocument.TXTP;
                                payments.PAYCODE = "VC";
                                payments.LINENO = nLINENO;

                                GLOBAL_SESSION.myDB.updateTempPayment(payments);

                                map.put(0, "0");
                                map.put(1, "Done!!");
                            } else {
                                map.put(0, "E-0004");
                                map.put(1, "Pension Card Could not be Validated");
                            }


                        } else if (POSVoucher.STATUS.equalsIgnoreCase("P")) {
                            map.put(0, "E-0004");
                            map.put(1, "VOUCHER ENTERED IS PAID, Please Check with Supervisor!!");
                        } else if (POSVoucher.STATUS.equalsIgnoreCase("H")) {
                            map.put(0, "E-0004");
                            map.put(1, "VOUCHER ENTERED IS ON-HOLD, Please Check with Supervisor!!");
                        } else if (POSVoucher.STATUS.equalsIgnoreCase("R")) {
                            map.put(0, "E-0004");
                            map.put(1, "Voucher has been Reversed, Please Check With Supervisor!!");
                        } else {

                            map.put(0, "E-0004");
                            map.put(1, "EVEN ME I DON'T KNOW ABOUT VOUCHER!!");
                        }
                    } else {
                        map.put(0, "E-0004");
                        map.put(1, "VOUCHER ENTERED WAS NOT FOUND ON DATABASE");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                map.put(0, "E-0006");
                map.put(1, e.getMessage());
            }
            return map;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> response) {
                        StatusView(false, "");
                        try {

                            String statusCode = Utils.Number_Map_String(response, 0);
                            String statusMessage = Utils.Number_Map_String(response, 1);

                            if (!statusCode.isEmpty()) {
                                if (statusCode.equalsIgnoreCase("0")) {
                                    // On success the input is cleared, the voucher total is summed
                                    // again from the stored rows, and the dialog figures, the list
                                    // and the main field are refreshed before recomputing.
                                    edtVoucher_DG.setText("");

                                    List<TempPayments> tempPayments1 = GLOBAL_SESSION.myDB.getTempPayments(curDocument.TXTP, "VC", curDocument.DOCNO, curDocument.CO, curDocument.BRANCH);

                                    float temp_tender1 = 0;
                                    for (Iterator<TempPayments> c = tempPayments1.iterator(); c.hasNext(); ) {
                                        TempPayments category = c.next();
                                        temp_tender1 = temp_tender1 + category.AMOUNT;
                                    }

                                    total_vouchers = temp_tender1;
                                    edVouchers.setText(String.valueOf(total_vouchers));

                                    edtVoucherDue_DG.setText(String.valueOf(total_vouchers));
                                    edtTendered_DG.setText(String.valueOf(temp_tender1));
                                    float my_balance = temp_tender1 - total_vouchers;
                                    edtBalance_DG.setText(String.valueOf(my_balance));

                                    RowVoucherAdapter adapter = new RowVoucherAdapter(curActivity, tempPayments1);
                                    myVoucherList.setAdapter(adapter);
                                    myVoucherList.setOnCreateContextMenuListener(curActivity);

                                    edVouchers.setText(String.valueOf(total_vouchers));
                                    setTendered();
                                    RefreshMethod();

                                    // Closing the dialog here fires its dismiss handler, which
                                    // recomputes and calls Process, so a covered balance completes
                                    // the document.
                                    if (total_balance <= 0 && actDialog != null) {
                                        actDialog.dismiss();
                                    }
                                } else {
                                    ErrorDialog(statusMessage);
                                }
                            } else
                                ErrorDialog(statusMessage);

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
     * Looks up the voucher number on the server on an IO thread. Any exception yields null, which
     * is shown as "Voucher Not Found!!". A voucher of type "P" first asks for a pension card
     * number, and every other type goes straight to AddVoucher with an empty number.
     */
    @SuppressLint("CheckResult")
    private void ValidateVoucher(String voucherNo) {

        StatusView(true, "Validating Voucher...");
        Observable.fromCallable(() -> {
            POSVoucher myP = null;
            try {
                myP = GLOBAL_SESSION.connection.GetPOSVoucher(APPID, MODULE, session.USERCODE, voucherNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return myP;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<POSVoucher>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(POSVoucher POSVoucher) {
                        StatusView(false, "");
                        try {
                            if (POSVoucher != null) {

                                if (POSVoucher.VOUCHERTYPE.equalsIgnoreCase("P")) {

                                    BoldDialog cDialog = new BoldDialog(curActivity, Gravity.CENTER);
                                    cDialog.setContentView(R.layout.dialog_input);
                                    (( TextView) cDialog.findViewById(R.id.title)).setText("Search:");
                                    ImageButton imgButton =  cDialog.findViewById(R.id.btnClose);
                                    imgButton.setOnClickListener(v -> {
                                        cDialog.dismiss();
                                    });

                                    EditText txtVoucher =  cDialog.findViewById(R.id.txtInput);
                                    TextView txtMESG =  cDialog.findViewById(R.id.message);
                                    Button btnFind =  cDialog.findViewById(R.id.button);

                                    txtMESG.setText("Enter Pension Card No");

                                    btnFind.setOnClickListener(v -> {
                                        try {
                                            String rqst = txtVoucher.getText().toString();
                                            if (rqst.isEmpty()) {
                                                txtVoucher.setError("Please enter Pension Card No!!");
                                                txtVoucher.requestFocus();
                                            } else {
                                                StatusView(true, "Getting Voucher...");
                                                // The input dialog closes as soon as AddVoucher
                                                // starts, and AddVoucher reports its own result.
                                                AddVoucher(POSVoucher, rqst);
                                                cDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            ErrorDialog(e.getMessage());
                                        }
                                    });

                                    txtVoucher.setOnEditorActionListener((v, actionId, event) -> {
                                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                                            try {
                                                String rqst = txtVoucher.getText().toString();
                                                if (rqst.isEmpty()) {
                                                    txtVoucher.setError("Please enter Pension Card No!!");
                                                    txtVoucher.requestFocus();
                                                } else {
                                                    StatusView(true, "Getting Voucher...");
                                                    AddVoucher(POSVoucher, rqst);
                                                    cDialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                ErrorDialog(e.getMessage());
                                            }

                                            return true;
                                        }
                                        return false;
                                    });

                                    cDialog.show();

                                } else {
                                    StatusView(true, "Getting Voucher...");
                                    AddVoucher(POSVoucher, "");
                                }
                            } else
                                ErrorDialog("Voucher Not Found!!");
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
     * Charges mAmount on the card device over HTTP on an IO thread. The SparseArray result holds
     * key 0 status, 1 message, 2 the device response JSON, 3 the line number, 4 the terminal
     * serial, 5 the merchant reference and 6 the date. The observer stores a temp payment row when
     * the response's Result.Code is "0". Otherwise it explains the failure, prints a record
     * through PrintingPayment and may send a void for the same reference.
     */
    @SuppressLint("CheckResult")
    private void CheckCard(float mAmount, SysCardDevice myCardDevice, String PAY_CODE, EditText editText, Button button) {

        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> nRtn = new SparseArray<>();

            String VERS = Utils.getMyVersion(curActivity);
            String CurDate = Utils.dateFormat.format(new Date());

            int txnID = 0;
            String merchantRef = "", terminalID = "";
            // BR_Param 124 gives the timeout in seconds. When it reads as 0, 70 seconds is used.
            int iTIMEOUT = Utils.String2Int(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 124));
            if (iTIMEOUT == 0)
                iTIMEOUT = 70;

            try {

                SysTender sysTender = GLOBAL_SESSION.myDB.getSysTender(PAY_CODE);

                // BR_Param 108 holds the device URL. Without it, the charge is not attempted.
                String cardURL = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 108);
                if (cardURL.isEmpty()) {
                    nRtn.put(0, "E-0006");
                    nRtn.put(1, "Failed To Find URL For The Card Device!!<br><h3>TIP:</h3>Please check Parameter: <b>108</b> On Branch.");
                    nRtn.put(3, txnID + "");
                    nRtn.put(4, terminalID);
                    nRtn.put(5, merchantRef);
                    nRtn.put(6, CurDate);
                    return nRtn;
                }

                if (!Utils.isNetworkConnected(curActivity)) {
                    nRtn.put(0, "E-0006");
                    nRtn.put(1, "NO NETWORK CONNECTION FOUND!!");
                    nRtn.put(3, txnID + "");
                    nRtn.put(4, terminalID);
                    nRtn.put(5, merchantRef);
                    nRtn.put(6, CurDate);
                    return nRtn;
                }

                publishStatus("Getting Transaction ID...");

                // Get Transaction ID...
                merchantRef = GLOBAL_SESSION.connection.GENERATE_NUMBER(APPID, MODULE, session.USERCODE, VERS, "POS", "POSRRN");
                merchantRef = Utils.FullSizeString(merchantRef, "0", 10);
                if (merchantRef.equalsIgnoreCase("0") || merchantRef.isEmpty()) {
                    nRtn.put(0, "E-0006");
                    nRtn.put(1, "No Transaction ID Numbers Defined [POSRRN]");
                    nRtn.put(3, txnID + "");
                    nRtn.put(4, terminalID);
                    nRtn.put(5, merchantRef);
                    nRtn.put(6, CurDate);
                    return nRtn;
                }

                String MYCMD;
                // POSCSR documents send a Credit command and all other types send a Debit.
                if (curDocument.TXTP.equalsIgnoreCase("POSCSR"))
                    MYCMD = "Credit";
                else
                    MYCMD = "Debit";

                terminalID = myCardDevice.SerialNo;
                // The amount is sent in cents as a string, for example 42.50 becomes "4250".
                float myAMT = mAmount * 100;
                String txtAMT = String.valueOf(Math.round(myAMT));

                List<TempPayments> tempPayments = GLOBAL_SESSION.myDB.getTempPayment(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);
                int nLINENO = 0;
                for (Iterator<TempPayments> c = tempPayments.iterator(); c.hasNext(); ) {
                    final TempPayments category = c.next();
                    nLINENO = category.LINENO;
                }
                nLINENO = nLINENO + 1;

                // Build the card device command
                JSONObject jsonCommand = new JSONObject();
                jsonCommand.put("Command", MYCMD);
                jsonCommand.put("DeviceSerialNumber", terminalID);
                jsonCommand.put("MerchantReference", merchantRef);
                jsonCommand.put("Amount", txtAMT);

                // The same timeout covers connect, write and read, so the request waits up to
                // iTIMEOUT seconds for each while the customer uses the card.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(iTIMEOUT, TimeUnit.SECONDS).writeTimeout(iTIMEOUT, TimeUnit.SECONDS).readTimeout(iTIMEOUT, TimeUnit.SECONDS).build();

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonCommand.toString());
                Request request = new Request.Builder().url(cardURL).post(body).build();

                //------------------ Notify...
                if (sysTender != null && sysTender.TENDERDESC != null && !sysTender.TENDERDESC.isEmpty())
                    publishStatus("<h3>Please Insert/Swipe " + sysTender.TENDERDESC + "...</h3>In " + iTIMEOUT + " Seconds It Will Timeout.");
                else
                    publishStatus("<h3>Please Insert/Swipe Card...</h3>In " + iTIMEOUT + " Seconds It Will Timeout.");
                //------------------ Notify...

                JSONObject myStringJSON = null;
                // Transport failures and unreadable bodies become small JSON objects with CODE
                // 13.3 or 13.4 instead of exceptions. Status "0" below therefore only means that
                // the call finished, and the payment outcome is decided in onNext.
                try {
                    Response response = client.newCall(request).execute();
                    publishStatus("Getting Transaction Details...");

                    String textString = response.body().string();

                    if (!textString.isEmpty()) {
                        try {
                            myStringJSON = new JSONObject(textString);
                        } catch (Exception e) {
                            try {
                                myStringJSON = new JSONObject("{\"CODE\": \"13.3\",\"MESSAGE\": \"JSON ERROR: <br>" + e.getMessage() + "\"}");
                            } catch (Exception e1) {
                                // No usable response when the error text itself is not valid JSON
                            }
                        }
                    } else {
                        myStringJSON = new JSONObject("{\"CODE\": \"13.4\",\"MESSAGE\": \"Empty HTTP Response\"}");
                    }
                } catch (IOException e) {
                    myStringJSON = new JSONObject("{\"CODE\": \"13.3\",\"MESSAGE\": \"JSON ERROR: <br>" + e.getMessage() + "\"}");
                }

                nRtn.put(0, "0");
                nRtn.put(1, "Success");

                nRtn.put(2, (myStringJSON != null ? myStringJSON.toString() : ""));
                nRtn.put(3, nLINENO + "");
                nRtn.put(4, terminalID);
                nRtn.put(5, merchantRef);
                nRtn.put(6, CurDate);

            } catch (Exception e) {
                // An exception before or around the call returns E-0006 with a line number of "0",
                // which onNext reports and follows with a void.
                e.printStackTrace();
                nRtn.put(0, "E-0006");
                nRtn.put(1, "Exception: " + e.getMessage());
                nRtn.put(3, txnID + "");
                nRtn.put(4, terminalID);
                nRtn.put(5, merchantRef);
                nRtn.put(6, CurDate);
            }
            return nRtn;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> response) {
                        StatusView(false, "");
                        try {
                            String statusCode = Utils.Number_Map_String(response, 0);
                            String statusMessage = Utils.Number_Map_String(response, 1);
                            String RESPONSE = Utils.Number_Map_String(response, 2);

                            JSONObject respond = null;
                            try {
                                // An empty or unreadable response leaves respond null, which
                                // onNext reports as failed card details and follows with a void.
                                respond = new JSONObject(RESPONSE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            int nLINENO = Utils.String2Int(Utils.Number_Map_String(response, 3));
                            String terminalID = Utils.Number_Map_String(response, 4);
                            String merchantRef = Utils.Number_Map_String(response, 5);
                            String CurDate = Utils.Number_Map_String(response, 6);

                            if (!statusCode.isEmpty()) {
                                if (statusCode.equalsIgnoreCase("0")) {
                                    if (respond != null) {
                                        JSONObject result = Utils.JSON_JSONObject(respond, "Result");
                                        String CODE = Utils.JSON_String(result, "Code");
                                        String MESSAGE = Utils.JSON_String(result, "Description");
                                        StringBuilder visionMSG = new StringBuilder();

                                        if (MESSAGE.isEmpty())
                                            MESSAGE = "Even Me I Don't Know, Call Iveri!!";

                                        // "XXX1" is shown with a list of possible causes, and the
                                        // transaction under this merchant reference is voided.
                                        if (CODE.equalsIgnoreCase("XXX1")) {
                                            visionMSG.append("<h3>").append(MESSAGE).append("</h3>");
                                            visionMSG.append("<b>What Can Be The Problem?</b>");
                                            visionMSG.append("<br>*The connection between Till and iVeri is down.");
                                            visionMSG.append("<br>*The connection between Till and Card Device is down.");
                                            visionMSG.append("<br>*No Internet Connection.");
                                            visionMSG.append("<br>*Customer Didn't Remove Card After The Device Asked Him/Her.");
                                            visionMSG.append("<br>*Or Customer Was Too Slow To Insert/Swipe Card.");

                                            ErrorDialog(visionMSG.toString());
                                            VoidCard(terminalID, merchantRef);

                                        } else {
                                            String AuthorisationCode = Utils.JSON_String(respond, "AuthorisationCode");
                                            String TransactionStatusInformation = Utils.JSON_String(respond, "TransactionStatusInformation");
                                            String MerchantReference = Utils.JSON_String(respond, "MerchantReference");
                                            String DisplayCashAmount = Utils.JSON_String(respond, "DisplayCashAmount");
                                            String CardAcceptorID = Utils.JSON_String(respond, "CardAcceptorID");
                                            String Product = Utils.JSON_String(respond, "Product");
                                            String TransactionDateTime = Utils.JSON_String(respond, "TransactionDateTime");
                                            String DeviceSerialNumber = Utils.JSON_String(respond, "DeviceSerialNumber");
                                            String PANSequenceNumber = Utils.JSON_String(respond, "PANSequenceNumber");
                                            String CardholderName = Utils.JSON_String(respond, "CardholderName");
                                            String CardHolderVerificationMethod = Utils.JSON_String(respond, "CardHolderVerificationMethod");
                                            String SignatureRequired = Utils.JSON_String(respond, "SignatureRequired");
                                            String TransactionTypeDescription = Utils.JSON_String(respond, "TransactionTypeDescription");
                                            String MerchantName = Utils.JSON_String(respond, "MerchantName");
                                            String TerminalVerificationResult = Utils.JSON_String(respond, "TerminalVerificationResult");
                                            String Version = Utils.JSON_String(respond, "Version");
                                            String TransactionIndex = Utils.JSON_String(respond, "TransactionIndex");
                                            String AuthorisationRequestCryptogram = Utils.JSON_String(respond, "AuthorisationRequestCryptogram");
                                            String TransactionCertificate = Utils.JSON_String(respond, "TransactionCertificate");
                                            String ApplicationLabel = Utils.JSON_String(respond, "ApplicationLabel");
                                            // The device returns the amount in cents, so the
                                            // stored amount is divided by 100 and rounded, for
                                            // example 4250 becomes 42.50.
                                            float Amount = Utils.JSON_Float(respond, "Amount");
                                            String ApplicationIdentifier = Utils.JSON_String(respond, "ApplicationIdentifier");
                                            String MerchantTrace = Utils.JSON_String(respond, "MerchantTrace");
                                            String CryptogramInformationData = Utils.JSON_String(respond, "CryptogramInformationData");
                                            String DisplayAmount = Utils.JSON_String(respond, "DisplayAmount");
                                            String Command = Utils.JSON_String(respond, "Command");
                                            String AcquirerReference = Utils.JSON_String(respond, "AcquirerReference");
                                            String PAN = Utils.JSON_String(respond, "PAN");


                                            TempPayments payments = new TempPayments();
                                            payments.CASHUPNUMBER = String.valueOf(curDocument.CASHUPNUMBER);
                                            payments.CO = curDocument.CO;
                                            payments.SOURCEBRANCH = curDocument.BRANCH;
                                            payments.BRANCH = curDocument.BRANCH;
                                            payments.ACCOUNT = curDocument.ACCOUNT;
                                            payments.DOCNO = curDocument.DOCNO;
                                            payments.TILLNO = curDocument.TILLNO;
                                            payments.TXTP = curDocument.TXTP;
                                            payments.PAYCODE = PAY_CODE;
                                            payments.LINENO = nLINENO;
                                            payments.AMOUNT = Utils.sg_RoundTo((Amount / 100), 2);

                                            payments.CARDNO = PAN;
                                            payments.CCEMVTC = TransactionCertificate;
                                            payments.CCEMVAID = ApplicationIdentifier;
                                            payments.CCEMVAppLabel = ApplicationLabel;
                                            payments.CCEMVTSI = TransactionStatusInformation;
                                            payments.CCEMVTVR = TerminalVerificationResult;
                                            payments.CCPinStatement = SignatureRequired;
                                            payments.CCTerminalID = terminalID;
                                            payments.CCAcceptorID = CardAcceptorID;

                                            payments.CCAuthID = AuthorisationCode;
                                            payments.CCMerchantID = MerchantReference;
                                            payments.CCMerchantRef = MerchantTrace;
                                            payments.CCPOSEntry = "";
                                            payments.CCRRN = "";
                                            payments.CCSessionID = merchantRef;
                                            payments.CCTxanID = 0;
                                            payments.CCUUID = TransactionIndex;
                                            payments.CARDNO = PAN;
                                            payments.CARDBUDGET = 0;
                                            payments.CARDNAME = CardholderName;
                                            payments.CARDCVC = "";
                                            payments.CARDEXPDATE = "";
                                            payments.CARDTYPE = "";
                                            payments.TRANDATE = CurDate;

                                            boolean printedOK = false;

                                            // Only a code of "0" stores the row. The setTendered
                                            // call that follows picks up the new "CR" or extra
                                            // tender amount through the fields RefreshMethod
                                            // writes.
                                            if (CODE.equalsIgnoreCase("0")) {
                                                GLOBAL_SESSION.myDB.updateTempPayment(payments);
                                                setTendered();
                                                RefreshMethod();
                                            } else {

                                                visionMSG = new StringBuilder();
                                                // Codes 255, 9 and 1, with or without a minus sign,
                                                // add an explanation of possible causes to the error
                                                // text. Other codes show only the device
                                                // description.
                                                switch (CODE.toUpperCase()) {
                                                    case "255":
                                                    case "-255":
                                                        visionMSG.append("<b>What Can Be The Problem?</b>");
                                                        visionMSG.append("<br>*The ApplicationID has been suspended.");
                                                        visionMSG.append("<br>*Could not establish a connection to the iVeri Gateway due to no network connection from the client..");
                                                        visionMSG.append("<br>*The merchant code is calling the iVeri Gateway incorrectly.");
                                                        break;
                                                    case "9":
                                                    case "-9":
                                                        visionMSG.append("<b>What Can Be The Problem?</b>");
                                                        visionMSG.append("<br>*The connection between iVeri and the acquirer is down.");
                                                        visionMSG.append("<br>*The iVeri Gateway is offline for maintenance.");
                                                        break;
                                                    case "1":
                                                    case "-1":
                                                        visionMSG.append("<b>What Can Be The Problem?</b>");
                                                        visionMSG.append("<br>*There was no reply from the card holders issuer.");
                                                        visionMSG.append("<br>*Request was not processed within an expected time period.");
                                                        break;
                                                }

                                                // A record is printed immediately for a non-empty
                                                // code other than "-255" with an amount above zero.
                                                // printedOK stops the fallback below from printing
                                                // it a second time.
                                                if (!CODE.isEmpty() && !CODE.trim().equalsIgnoreCase("-255") && payments.AMOUNT > 0) {
                                                    PrintingPayment(statusCode, payments, CODE, MESSAGE, merchantRef, myCardDevice.SerialNo);
                                                    printedOK = true;
                                                }

                                                if (CODE.equalsIgnoreCase("0")) {
                                                    editText.setText(String.valueOf(total_balance));
                                                    setTendered();
                                                    RefreshMethod();
                                                    Process();
                                                } else {
                                                    StringBuilder builder = new StringBuilder();
                                                    builder.append(MESSAGE);
                                                    if (!visionMSG.toString().isEmpty())
                                                        builder.append(visionMSG);

                                                    if (!printedOK)
                                                        PrintingPayment(statusCode, payments, CODE, MESSAGE, merchantRef, myCardDevice.SerialNo);

                                                    ErrorDialog(builder.toString());
                                                    // After a failure the amount field becomes editable,
                                                    // so the operator can enter the amount by hand.
                                                    editText.setFocusable(true);
                                                    editText.setFocusableInTouchMode(true);
                                                }
                                            }
                                        }
                                    } else {
                                        ErrorDialog("Failed To Get Card Details!!");
                                        VoidCard(terminalID, merchantRef);
                                    }
                                } else {
                                    // A failure status from the background step is shown and
                                    // followed by a void, using the terminal serial and reference
                                    // from the result, which are empty when the failure came
                                    // before they were set.
                                    ErrorDialog(statusMessage);
                                    VoidCard(terminalID, merchantRef);
                                }
                            } else {
                                ErrorDialog(statusMessage);
                                VoidCard(terminalID, merchantRef);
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
     * Sends a Void command for a terminal serial and merchant reference to the device URL in
     * BR_Param 108, on an IO thread with the same timeout rules as CheckCard. Result.Code "0"
     * means voided, "1" timeout, "13" too late, and anything else is reported with the device's
     * message. The observer shows the message whenever the status is not "0".
     */
    @SuppressLint("CheckResult")
    public void VoidCard(String terminalID, String merchantRef) {

        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> nRtn = new SparseArray<>();

            String VERS = Utils.getMyVersion(curActivity);
            int iTIMEOUT = Utils.String2Int(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 124));

            try {

                if (iTIMEOUT == 0)
                    iTIMEOUT = 70;

                String cardURL = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 108);
                if (cardURL.isEmpty()) {
                    nRtn.put(0, "E-0006");
                    nRtn.put(1, "Failed To Find URL For The Card Device!!<br><h3>TIP:</h3>Please check Parameter: <b>108</b> On Branch.");
                    nRtn.put(3, "0");
                    nRtn.put(4, terminalID);
                    nRtn.put(5, merchantRef);
                    return nRtn;
                }

                // Build the void command
                JSONObject jsonCommand = new JSONObject();
                jsonCommand.put("Command", "Void");
                jsonCommand.put("DeviceSerialNumber", terminalID);
                jsonCommand.put("MerchantReference", merchantRef);

                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(iTIMEOUT, TimeUnit.SECONDS).writeTimeout(iTIMEOUT, TimeUnit.SECONDS).readTimeout(iTIMEOUT, TimeUnit.SECONDS).build();

                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonCommand.toString());
                Request request = new Request.Builder().url(cardURL).post(body).build();

                JSONObject myStringJSON = null;
                try {
                    Response response = client.newCall(request).execute();
                    publishStatus("Getting Transaction Details...");

                    String textString = response.body().string();

                    if (!textString.isEmpty()) {
                        try {
                            myStringJSON = new JSONObject(textString);
                        } catch (Exception e) {
                            try {
                                myStringJSON = new JSONObject("{\"CODE\": \"13.3\",\"MESSAGE\": \"JSON ERROR: <br>" + e.getMessage() + "\"}");
                            } catch (Exception e1) {
                                // No usable response when the error text itself is not valid JSON
                            }
                        }
                    } else {
                        myStringJSON = new JSONObject("{\"CODE\": \"13.4\",\"MESSAGE\": \"Empty HTTP Response\"}");
                    }
                } catch (IOException e) {
                    myStringJSON = new JSONObject("{\"CODE\": \"13.3\",\"MESSAGE\": \"JSON ERROR: <br>" + e.getMessage() + "\"}");
                }

                if (myStringJSON != null) {

                    JSONObject result = Utils.JSON_JSONObject(myStringJSON, "Result");
                    String CODE = Utils.JSON_String(result, "Code");
                    String MESSAGE = Utils.JSON_String(result, "Description");
                    if (MESSAGE.isEmpty())
                        MESSAGE = "Even Me I Don't Know, Please Contact Iveri.";

                    // Only code "0" returns status "0". Every other outcome returns "1", so the
                    // observer shows its message.
                    switch (CODE) {
                        case "0":
                            nRtn.put(0, "0");
                            nRtn.put(1, "Transaction successfully voided");
                            return nRtn;

                        case "1":
                            nRtn.put(0, "1");
                            nRtn.put(1, "Request To Void Timeout...\n" + MESSAGE);
                            return nRtn;

                        case "13":
                            nRtn.put(0, "1");
                            nRtn.put(1, "Too late to void the transaction...\n" + MESSAGE);
                            return nRtn;

                        default:
                            nRtn.put(0, "1");
                            nRtn.put(1, "NO NETWORK CONNECTION FOUND, On VOID!!\n" + MESSAGE);
                            return nRtn;
                    }
                } else {
                    nRtn.put(0, "1");
                    nRtn.put(1, "Failed To Get Response From Void Command, Please Contact Iveri.");
                    return nRtn;
                }

            } catch (Exception e) {
                e.printStackTrace();
                nRtn.put(0, "E-0006");
                nRtn.put(1, "Exception: " + e.getMessage());
                nRtn.put(3, "0");
                nRtn.put(4, terminalID);
                nRtn.put(5, merchantRef);
                return nRtn;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> response) {
                        StatusView(false, "");
                        try {
                            String statusCode = Utils.Number_Map_String(response, 0);
                            String statusMessage = Utils.Number_Map_String(response, 1);
                            String RESPONSE = Utils.Number_Map_String(response, 2);

                            JSONObject respond = null;
                            try {
                                respond = new JSONObject(RESPONSE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int nLINENO = Utils.String2Int(Utils.Number_Map_String(response, 3));
                            String terminalID = Utils.Number_Map_String(response, 4);
                            String merchantRef = Utils.Number_Map_String(response, 5);
                            String CurDate = Utils.Number_Map_String(response, 6);

                            if (!statusCode.isEmpty()) {
                                if (!statusCode.equalsIgnoreCase("0")) {
                                    ErrorDialog(statusMessage);
                                }
                            } else
                                ErrorDialog(statusMessage);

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

    /*----------------------------------------------------------------------------------------------------------------------
     *---------------------------------------- PRINTER SECTION ------------------------------------------------------------
     *--------------------------------------------------------------------------------------------------------------------*/

    @SuppressLint("CheckResult")
    public void PrintingPayment(String statusCode, TempPayments payments, String CODE, String MESSAGE, String merchantRef, String terminalID) {

        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> nRtn = new SparseArray<>();

            try {
                Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 109);

                // The printer object is created on first use and kept for later print calls.
                if (myPrinter == null)
                    myPrinter = new MyPrinter(curActivity, woyouService, callback);

                List<StringBuilder> builderArrayList = new ArrayList<>();

                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()) {
                    case "NET":
                    case "HK716":
                        break;

                    case "SUNMI":
                        // For this device type, SunmiPrinterMode -99 is reported as the print
                        // service not responding, and printing stops.
                        if (SunmiPrinterMode == -99) {
                            nRtn.put(0, "X");
                            nRtn.put(1, "Service Not Responding, Please Reset Printer");
                            return nRtn;
                        }
                        break;
                    case "BT":
                        StringBuilder btError = new StringBuilder();
                        for (StringBuilder c : builderArrayList) {

                            byte[] stringBytes = c.toString().getBytes();

                            HashMap<String, String> myRet = myPrinter.BTPrintData(stringBytes);
                            if (!Utils.Map_String(myRet, "CODE").equalsIgnoreCase("0")) {
                                btError.append(Utils.Map_String(myRet, "MSG"));
                                break;
                            }
                        }

                        if (btError.toString().isEmpty()) {
                            nRtn.put(0, "0");
                            nRtn.put(1, "Done");
                        } else {
                            nRtn.put(0, "E-0001");
                            nRtn.put(1, btError.toString());
                        }

                        return nRtn;

                    default:
                        nRtn.put(0, "E-PRINT");
                        nRtn.put(1, "Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!");
                        return nRtn;
                }

                StringBuilder printerError = new StringBuilder();

                if (printerError.toString().isEmpty()) {
                    nRtn.put(0, "0");
                    nRtn.put(1, "Done");
                } else {
                    nRtn.put(0, "E-0001");
                    nRtn.put(1, printerError.toString());
                }

            } catch (Exception e) {

                e.printStackTrace();
                nRtn.put(0, "EX");
                nRtn.put(1, e.getMessage());
            }
            return nRtn;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> response) {
                        StatusView(false, "");
                        try {
                            String statusCode = Utils.Number_Map_String(response, 0);
                            String statusMessage = Utils.Number_Map_String(response, 1);

                            if (!statusCode.isEmpty()) {
                                // "EX" is left out of the dialog, so exceptions while printing do
                                // not interrupt the operator.
                                if (!statusCode.equalsIgnoreCase("0") && !statusCode.equalsIgnoreCase("EX"))
                                    ErrorDialog(statusMessage);

                            } else
                                ErrorDialog(statusMessage);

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

    /* --------------------------------- VIP-TRANSACTIONS ----------------------------------------------------*/

    @SuppressLint("CheckResult")
    private void VIPRedeem(float myBALANCE) {

        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {

            SparseArray<String> nRtn = new SparseArray<>();
            try {

                Date today = new Date();
                // The voucher carries "POSVRR" as its voucher type code and "LOYALTY POINTS
                // REDEEMED" as its description.
                String tempPayCode = "POSVRR";

                if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 22).equalsIgnoreCase("Y"))
                    Utils.GenerateRandomNumbersKeys(8);

                // Today's date is used as the creation, expiry and paid date, and the status is
                // "P", so the voucher is already settled against this document.
                String txtExpiryDate = GLOBAL_SESSION.dateFormat.format(today);
                POSVoucher POSVoucher = new POSVoucher();
                POSVoucher.CO = curDocument.CO;
                POSVoucher.VOUCHERBRANCH = curDocument.BRANCH;
                POSVoucher.VOUCHERNO = "";
                POSVoucher.VOUCHERTYPE = "V";
                POSVoucher.DATECREATED = GLOBAL_SESSION.dateFormat.format(today);
                POSVoucher.VOUCHEREXPDATE = txtExpiryDate;
                POSVoucher.AMOUNT = myBALANCE;
                POSVoucher.VOUCHERTXTP = tempPayCode;
                POSVoucher.DOCTXTP = curDocument.TXTP;
                POSVoucher.DOCNO = curDocument.DOCNO;
                POSVoucher.STATUS = "P";
                POSVoucher.TILLNO = curDocument.TILLNO;
                POSVoucher.ACCOUNT = curDocument.ACCOUNT;
                POSVoucher.NAME = curVIP.Name;
                POSVoucher.PHONE = "";
                POSVoucher.IDNO = curVIP.VIPNo;
                POSVoucher.DESCRIPTION = "LOYALTY POINTS REDEEMED";
                POSVoucher.PAIDDATE = txtExpiryDate;
                POSVoucher.PAIDTILLNO = curDocument.TILLNO;
                POSVoucher.PAIDTXTP = curDocument.TXTP;
                POSVoucher.PAIDDOCNO = curDocument.DOCNO;
                // The member's VIP number goes in IDNO and the card number in ReferenceNo,
                // together with the member's name.
                POSVoucher.ReferenceNo = curVIP.VIPCardNo;
                POSVoucher.CASHED = "N";
                POSVoucher.DTODATE = Utils.dateFormat.format(today);
                POSVoucher.DTOTIME = Utils.timeFormat.format(today);
                POSVoucher.DTOUSER = curUser.USERCODE;
                POSVoucher.DTOMACID = Utils.getMAC_Address(curActivity);

                TempPayments payments = Utils.GetPayment(POSVoucher);
                payments.CO = curDocument.CO;
                payments.BRANCH = curDocument.BRANCH;
                payments.DOCNO = curDocument.DOCNO;
                payments.TILLNO = curPOSTill.TILLNO;
                payments.TXTP = curDocument.TXTP;
                payments.PAYCODE = "VC";
                // The line number is fixed at 999 rather than taken as the next sequential number,
                // as the other row writers in this class do.
                payments.LINENO = 999;

                GLOBAL_SESSION.myDB.updateTempPayment(payments);

                nRtn.put(0, "0");
                nRtn.put(1, "Done");
            } catch (Exception e) {
                e.printStackTrace();
                nRtn.put(0, "E-0006");
                nRtn.put(1, "Exception: " + e.getMessage());
            }
            return nRtn;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> response) {
                        StatusView(false, "");
                        try {

                            String statusCode = Utils.Number_Map_String(response, 0);
                            String statusMessage = Utils.Number_Map_String(response, 1);

                            if (!statusCode.isEmpty()) {
                                if (statusCode.equalsIgnoreCase("0")) {

                                    List<TempPayments> tempPayments1 = GLOBAL_SESSION.myDB.getTempPayments(curDocument.TXTP, "VC", curDocument.DOCNO, curDocument.CO, curDocument.BRANCH);
                                    float temp_tender1 = 0;
                                    for (Iterator<TempPayments> c = tempPayments1.iterator(); c.hasNext(); ) {
                                        TempPayments category = c.next();
                                        temp_tender1 = temp_tender1 + category.AMOUNT;
                                    }

                                    // The voucher total is rebuilt from all stored "VC" rows, so
                                    // the redemption adds to any vouchers already entered.
                                    total_vouchers = temp_tender1;
                                    edVouchers.setText(String.valueOf(total_vouchers));

                                    setTendered();

                                    RefreshMethod();
                                } else
                                    ErrorDialog(statusMessage);
                            } else
                                ErrorDialog(statusMessage);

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
}
