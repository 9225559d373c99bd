/*
 * Runs a point-of-sale till screen. A scanned or typed code is looked up and checked against stock
 * status, scale, sale-group and return rules. It is then priced in a quantity dialog and written
 * to a local trolley store that the list redraws from. At start the launch extras are read, and
 * SetupPage loads any missing till, user, branch and warehouse records and the debtor balance off
 * the main thread. Reset then builds or resumes the document header, whose number is kept in
 * SharedPreferences. Finishing runs DocDone, then ParkDocument or PayDocument and SaveDocument,
 * and printing ends by clearing the trolley and those keys.
 */
package com.solrinix.gentill.view;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBBalance;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DEBRecureDetl;
import com.solrinix.genesis_core.model.DEBRecureHdr;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.STKAltBarcodes;
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysNumbers;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTillReg;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyImports;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.ImageAdapter;
import com.solrinix.genesis_core.view.StockBalanceAdapter;
import com.solrinix.genesis_core.view.StockItemAdapter2;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.control.LitePrinter;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;
import com.solrinix.gentill.view.widget.RecyclerComboItemsAdapter;
import com.solrinix.gentill.view.widget.RecyclerTrolleyAdapter;
import com.solrinix.gentill.view.widget.RecyclerTrolleyTabletAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import cpcl.PrinterHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity builds the POS till's working document header for the current debtor, till, branch
 * and transaction type. It gates the sale on the debtor's status and loads promotions.
 *
 * Till screen logic for removing lines and combos from the trolley, awarding loyalty points and
 * showing stock images. Database and network work runs on the io scheduler, and results come back
 * to the main thread as a SparseArray where key 0 is a status code ("0" means success) and key 1
 * is a message.
 *
 * Builds print slips off the main thread, then hands them to PrintLoop. print_line is the index
 * into mySlips that PrintLoop starts from.
 *
 * Till terminal screen. It holds the till, transaction type, document, debtor and loyalty member
 * that every dialog below reads.
 */
public class TerminalActivity extends MyAppActivity {

    //region Global Variables
    private TextView  MessageEmpty;
    /**
     * Header caption. loadHeader_Controls fills it with the rep name and the transaction
     * description. Reset later replaces that with the description alone, and RefreshMethod turns
     * its text white whenever it recolours the header for a sale or return type.
     */
    TextView txtLogo;

    /**
     * Operator code stamped into DTOUSER on every header this screen writes, and passed on to the
     * scale and pay screens. It comes from the TILLUSER extra. When that is empty, SetupPage sets
     * it to session.USERCODE and, if that code is shorter than two characters, appends the till
     * number, so user "7" on till "03" becomes "703".
     */
    private String   TillUser;
    /**
     * Pre-authorisation record id handed to SaveSale with the finished sale. It starts from the
     * PREAUTHRECID extra and is replaced by key 3 of the OTP form's result when Reset shows that
     * form and the form reports "0".
     */
    private int      preauthrecid ;
    /**
     * Local trolley store holding the lines, their sub rows and the import records. onCreate
     * creates it only after DB_INI, so nothing DB_INI runs may touch it on the first call; later
     * calls of DB_INI, from the results callback, happen when it exists.
     */
    private SQLliteDB sDB;

    /**
     * Header of the sale being built. Reset creates a new one or resumes a stored one, and the
     * import paths copy header totals into it. DocDone stamps fresh dates on it, and PayDocument
     * fills its final totals before SaveDocument or the pay screen receives it.
     */
    private DOCHeader curDocument        ;
    /**
     * Signed-in user from the USER extra, or loaded in SetupPage; its DEFSALESREP and DEFWH pick
     * the rep and warehouse when those were not passed in, and its SUPERCARDNO can unlock the
     * stock browser.
     */
    private SysUser curUser            ;
    private SysCompany curCompany         ;
    private SysBranch curBranch          ;
    private SysUserGroup curUserGroup       ;
    /**
     * Customer account for the sale, from the ACCOUNT extra. Reset stops the sale for several
     * status letters unless the account is CASH. SetupPage overwrites its Balance with the sum of
     * the aged buckets for POSASL and POSART before computing the amount still open to buy.
     */
    private DEBMaster   curDebtor           ;
    /**
     * Aged balance of the account, fetched only for POSASL and POSART in SetupPage. SaveDocument
     * copies its buckets onto the header when it is set; for other types it stays null and those
     * header fields are left as they were.
     */
    private DEBBalance curDEBBalance          ;
    /**
     * Till master record. Its TILLNO and CASHUPNO go onto every header, and its NAME appears as
     * the cashier in the menu dialogs. SetupPage fetches it only when the POSTILL extra did not
     * supply it, from the service online or the local database offline.
     */
    private POSTillMaster curPOSTill             ;
    private SysSalesRep curRep                ;
    private SYSWH       curWH                 ;
    private VIPMembers   curVIP                ;
    private SysTxTp     curTxTp               ;
    /**
     * Till registration read by the scale checks. When it is null or its AttachScale is not "Y", a
     * priced scale item, ScaleType "P", is refused with a scan-its-barcode message. Only with an
     * attached scale do P and W scale items open TrolleyScaleActivity.
     */
    private SysTillReg  curTill               ;
    private DEBMaster  curDebtorDefault      ;

    private String  DEFACCOUNT = "";
    /**
     * Flag from the EMPTIESTILL extra, sent to SaveSale as "Y" when true and "N" otherwise.
     */
    private boolean gEmptiesTill = false;
    /**
     * Picture shown on the empty-trolley view. DB_INI builds it from the server URL and session
     * ids, so loadEmpty_Controls has to run after DB_INI, which is the order onCreate uses.
     */
    private String Full_IMAGE_URL = "";
    private boolean gPickingSlip = false;

    /**
     * Stock browser dialog, created on first use and then reused. StockBrowser sets its content
     * view again each time, so the previous list, adapter and button listeners are replaced rather
     * than added to.
     */
    BoldDialog dialog_browser;

    /**
     * Local session values such as USERCODE, CO, BRANCH, ACCOUNT_PRICECODE and the CURRENT_DOCNO
     * and CURRENT_TXTP keys. It is rebuilt after SharedPreferences are written and whenever a
     * child screen returns, so later reads see the newly stored values.
     */
    private LOCAL_SESSION session;

    /**
     * Trolley list. RefreshMethod gives it a fresh adapter on every refresh rather than updating
     * the existing one.
     */
    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Search and scan entry field. Each search clears it, and RefreshMethod gives it focus again
     * so the next scan lands here.
     */
    private TextInputEditText edtStockcode;
    private TextView txtTotal;
    /**
     * Top bar. RefreshMethod paints it red for types in transReturns and green for types in
     * transSales; a type found in neither list keeps whatever colour the bar already had.
     */
    private View HeaderView   ;
    private View EmptyView;
    /**
     * Shared dialog used for the cut-the-receipt prompt in PrintLoop and for the stock information
     * view. StockInfo creates it only when it is null, so it may reuse one PrintLoop made, setting
     * a new content view on it.
     */
    private BoldDialog dialog_view;
    //endregion

    void loadHeader_Controls(){
        // Binds the top bar. It reads curRep and curTxTp, so these must have arrived through the
        // REP and TXTP extras, because SetupPage only runs later. A description containing
        // "RETURN" in any case, such as "Cash Return", sets the return type to POSCSR, the same
        // rule Reset applies again.
        this.HeaderView  = findViewById(R.id.pageTop);
        this.txtLogo = findViewById(R.id.txtHeader);
        txtLogo.setText(Html.fromHtml(curRep.RepName + " - " + this.curTxTp.TxTpDesc));
        if(this.curTxTp.TxTpDesc.toUpperCase().contains("RETURN")){
            this.gHReturnTxTp = "POSCSR";
        }
        // Done opens the park-or-pay dialog and Back opens the closing dialog; neither acts on the
        // trolley directly.
        findViewById(R.id.btnDone).setOnClickListener(view -> DocDone());
        findViewById(R.id.btnBack).setOnClickListener(view -> Out());
    }

    /**
     * Binds the empty-trolley view and loads the picture from Full_IMAGE_URL into it.
     */
    void loadEmpty_Controls(){
        this.EmptyView  = findViewById(R.id.EmptyForm);
        this.MessageEmpty     = findViewById(R.id.txtEmpty);
        ImageView imgEmpty     = findViewById(R.id.imgEmpty);

        Utils.DisplayImage(this.curActivity,Full_IMAGE_URL,imgEmpty);
    }
    /**
     * Swaps the trolley list and the empty view: true shows the list and hides the empty view,
     * false does the reverse. The empty message text is set on every call, whichever way it goes.
     */
    private void ShowRecords(boolean bShow){
        String msg = "No Record Found!!";
        MessageEmpty.setText(Html.fromHtml(msg));

        if(bShow){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Binds the trolley list, search field, total and edit button, and wires the keyboard and
     * hardware scanner inputs. SetupPage is called last, after every listener exists, because its
     * result leads to Reset and RefreshMethod, which use these views and fields.
     */
    void loadMain_Controls(){
       this.edtStockcode  = findViewById(R.id.edtStockcode);
       this.listDoc  = findViewById(R.id.lstEvents);

       this.txtTotal  = findViewById(R.id.txtTotal);

       Button btnEdit = findViewById(R.id.btnEdit);

       swipeRefreshLayout = findViewById(R.id.swiperefresh);
       listDoc.setLayoutManager(new LinearLayoutManager(this));
       listDoc.setItemAnimator(new DefaultItemAnimator());

       // The edit button opens the document menu, which recalculates loyalty points before showing
       // the summary.
       btnEdit.setOnClickListener(view -> {
           DocMenu();
       });

        // Pull-to-refresh stops the spinner at once and reloads the trolley from the local store;
        // no network request is made here.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        edtStockcode.setOnKeyListener((view, i, keyEvent) -> {
            // Only the key-down of Enter or Search is handled, and it returns true so the key is
            // consumed. Every other key, and the key-up of these two, returns false and reaches
            // the field as usual.
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                    (i == KeyEvent.KEYCODE_ENTER || i == KeyEvent.KEYCODE_SEARCH)) {

                // The trimmed text goes into the query field and the box is cleared, so the next
                // scan starts empty.
                query = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                edtStockcode.setText("");

                if (curWH != null) {
                    // A lone "?" or "." opens the item browser instead of searching. A picked item
                    // returns through launchActivity with a STKMASTER extra, which opens the
                    // quantity dialog from there.
                    if(query.equalsIgnoreCase("?") || query.equalsIgnoreCase(".") ){
                        Intent intent = new Intent(curActivity, ViewItemsActivity.class);
                        intent.putExtra("MODULE",MODULE);
                        intent.putExtra("APPID",APPID);
                        intent.putExtra("USERCODE",session.USERCODE);
                        intent.putExtra("SELECTABLE",true);
                        intent.putExtra("PRICECODE",PRICECODE);
                        intent.putExtra("WH",curWH.WH);
                        launchActivity.launch(intent);
                    }else{
                        // Any other text is searched in the current warehouse; the lookup hides
                        // this progress view when it reports back.
                        StatusView(true, "Getting Stock Details..");
                        ScanRecords(curWH.WH, query);
                    }
                }else{

                    // Without a warehouse no search runs; the error asks for a valid warehouse.
                    ErrorDialog("Please Select valid Warehouse!");
                }
                return true;
            }
            return false;
        });
        // Hardware scanner input follows the typed path, except that "?" and "." get no special
        // meaning and an empty code is ignored.
        curActivity.setOnScanListner((code, symbology) -> {
            if(!code.isEmpty()){
                query = code;
                if (curWH != null) {
                    StatusView(true, "Getting Stock Details..");
                    ScanRecords(curWH.WH, query);
                }else{

                    ErrorDialog("Please Select valid Warehouse!");
                }
            }
        });

        SetupPage();
    }
    /**
     * Closing dialog. The "[Back]" button, which is btnNo, only finishes the screen and leaves the
     * open document keys in SharedPreferences, so the next Reset resumes that document. The
     * "[Void]" button, btnYes, blanks those keys and clears the trolley before finishing. The
     * close icon only dismisses the dialog.
     */
    void Out(){
        BoldDialog dialog = new BoldDialog(this.curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);

        TextView header = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        Button btnProcess = dialog.findViewById(R.id.btnYes);
        Button btnCancel = dialog.findViewById(R.id.btnNo);
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            this.curActivity.finish();
        });

        btnProcess.setOnClickListener(v -> {
            try {
                // Clear the active document session
                SharedPreferences preferences = this.getSharedPreferences(this.curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                // Blanking CURRENT_DOCNO, CURRENT_TXTP and ACCOUNT makes the next Reset take its
                // new-number path instead of reloading this document.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CURRENT_DOCNO", ""); // close the session
                editor.putString("CURRENT_TXTP", "");
                editor.putString("ACCOUNT", "");
                editor.apply();

                // Rebuilt so the session no longer holds the keys just blanked.
                session = new LOCAL_SESSION(this.curActivity,this.APPID);
                // clear trolley
                this.sDB.clearTrolley();
                // The screen finishes without setting a result after the trolley is cleared.
                this.curActivity.finish();
            } catch (Exception e) {
                // A failure is shown as a toast; the dialog is still dismissed, and the screen
                // stays open with its trolley.
                Toast.makeText(this.curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            dialog.dismiss();
        });

        btnCancel.setText("[Back]");
        btnProcess.setText("[Void]");

        header.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));
        dialog.show();
    }
    //Global Param
   //Private
    private String MODULE = "TIL";
    /**
     * App id sent on every service call and used in the image URLs; the APPID extra replaces it in
     * DB_INI.
     */
    private String APPID = "genTill";
    /**
     * Fallback price code for lines; session.ACCOUNT_PRICECODE wins wherever it is not empty.
     * DB_INI replaces it with entry 6 of BR_Param, keeping "01" if that is empty. SetupPage then
     * replaces it with entry 28 of USER_Param when entry 27 is "Y" and entry 28 is neither "N" nor
     * empty.
     */
    private String PRICECODE = "01";
    /**
     * Passed unchanged to the combo items adapter.
     *
     * With VATIND "I", line prices are taken from the inclusive amount; "E" would take the
     * exclusive one.
     */
    private String VATIND = "I";

    private String STOCK_BRANCH = "";
    /**
     * Deal user kept by DeleteTrolleyCombo: the first DDEAL price grid it meets fills this field,
     * and later ones leave it as it is once it is set.
     */
    private String gDSupervisor2 = "";
    /**
     * Date string sent with the promotion requests; SetupPage and CleanTransaction each recompute
     * it from the current time just before their request.
     */
    private String TODAY = "";

    /**
     * "Y" or "N" for whether a loyalty member came in with the VIP extra, sent to the promotion
     * service together with the member number held next to it.
     */
    private String  is_VIPMEMBER = "";
    private String  VIPNO = "";

    /**
     * Notes taken from key 4 of a successful OTP result; PayDocument writes them to the header's
     * NOTES.
     */
    private String gHNotes = "";
    private String gHOTP = "";
    //Object
    private MyAppActivity curActivity = null;
    /**
     * Last code typed or scanned; the input listeners set it just before each search.
     */
    private String query = "";
    private String gDDispatchItem = "N";
    /**
     * "Y" when a return is not tied to an original invoice. While it is "N" on a POSCSR or POSART
     * document, Reset imports gHReturnInvoice, and ScanRecords refuses items missing from that
     * invoice. SetupPage sets it to "Y" for every POSCSR, and for POSCSH too when entry 1 of
     * USER_Param is "N". The invoice rules therefore reach POSCSR only if a later DB_INI call
     * reads an UNALLOCATED extra again.
     */
    private String gHUnAllocated = "N";
    /**
     * Number of the original document a return refers to, from the RETURNINVOICE extra. Reset
     * imports it, and ScanRecords uses it to look up the returned line.
     */
    private String gHReturnInvoice = "";
    /**
     * Type of that original document, from the RETURNTXTP extra. loadHeader_Controls sets it to
     * "POSCSR" when the type description contains RETURN. SetupPage sets "MODUNA" for POSCSH and
     * POSCSR when entry 1 of USER_Param is "N". Reset applies the RETURN rule again last, so for a
     * return description "POSCSR" wins.
     */
    private String gHReturnTxTp = "";
    // =========================================
    private String curRef = "";
    // =========================================

    void DB_INI(){

        // Reads the launch extras into the context fields. Each key replaces its field only when
        // present, so a later call, made when a child returns status "xx", keeps earlier values
        // for keys the intent lacks. Both type lists are cleared before being filled, so a second
        // call still leaves two entries in each, not four. It reads session.USERCODE, so onCreate
        // creates session first.
        this.transSales.clear();
        transSales.addAll(Arrays.asList("POSCSH", "POSASL"));

        this.transReturns.clear();
        transReturns.addAll(Arrays.asList("POSCSR", "POSART"));

        Bundle intent = this.getIntent().getExtras();

        if (intent != null) {
            if (intent.containsKey("APPID")) {
                this.APPID = intent.getString("APPID");
            }
            if (intent.containsKey("MODULE")) {
                this.MODULE = intent.getString("MODULE");
            }
            if (intent.containsKey("TILLUSER")) {
                this.TillUser      = intent.getString("TILLUSER");
            }
            if (intent.containsKey("SUPERVISOR")) {
                this.gHSupervisor      = intent.getString("SUPERVISOR");
            }
            if (intent.containsKey("UPDATEORDER")) {
                this.UPDATEORDER      = intent.getBoolean("UPDATEORDER");
            }
            if (intent.containsKey("IMPORTCSV")) {
                this.IMPORTCSV      = intent.getBoolean("IMPORTCSV");
            }
            if (intent.containsKey("POSTILL")) {
                // Objects are read back with get and cast to their model types; a different type
                // under a key throws ClassCastException, which onCreate's catch turns into a toast
                // on the first call.
                this.curPOSTill  = (POSTillMaster) intent.get("POSTILL");
            }
            if (intent.containsKey("USERGROUP")) {
                this.curUserGroup  = (SysUserGroup) intent.get("USERGROUP");
            }
            if (intent.containsKey("USER")) {
                this.curUser  = (SysUser) intent.get("USER");
            }
            if (intent.containsKey("ACCOUNT")) {
                this.curDebtor  = (DEBMaster) intent.get("ACCOUNT");
            }
            if (intent.containsKey("REP")) {
                this.curRep  = (SysSalesRep) intent.get("REP");
            }
            if (intent.containsKey("WH")) {
                this.curWH  = (SYSWH) intent.get("WH");
            }
            if (intent.containsKey("VIP")) {
                this.curVIP  = (VIPMembers) intent.get("VIP");
            }
            if (intent.containsKey("TXTP")) {
                this.curTxTp  = (SysTxTp) intent.get("TXTP");
            }
            if (intent.containsKey("BRANCH")) {
                this.curBranch  = (SysBranch) intent.get("BRANCH");
            }
            if (intent.containsKey("COMPANY")) {
                this.curCompany  = (SysCompany) intent.get("COMPANY");
            }
            if (intent.containsKey("PREAUTHRECID")) {
                this.preauthrecid  = intent.getInt("PREAUTHRECID");
            }
            if (intent.containsKey("EMPTIESTILL")) {
                this.gEmptiesTill  = intent.getBoolean("EMPTIESTILL");
            }
            if (intent.containsKey("PICKINGSLIP")) {
                this.gPickingSlip  = intent.getBoolean("PICKINGSLIP");
            }
            if (intent.containsKey("REFERENCE")) {
                this.curRef  = intent.getString("REFERENCE");
            }
            if (intent.containsKey("UNALLOCATED")) {
                this.gHUnAllocated  = intent.getString("UNALLOCATED");
            }
            if (intent.containsKey("RETURNINVOICE")) {
                this.gHReturnInvoice  = intent.getString("RETURNINVOICE");
            }
            if (intent.containsKey("RETURNTXTP")) {
                this.gHReturnTxTp  = intent.getString("RETURNTXTP");
            }
        }
        // The shared settings are loaded here only when they are empty, so the BR_Param reads
        // below have values even when this screen is the first to need them.
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(this.curActivity, this.APPID);
            GLOBAL_SESSION.LoadLocalParameters(this.curActivity, this.APPID, this.MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }
        // Get the Sales Price Code
        this.PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
        // An empty branch price code falls back to "01".
        if (this.PRICECODE.isEmpty()) {
            this.PRICECODE = "01";
        }

        // Image URL: the server URL, then IMAGE/, the app id upper-cased ("genTill" becomes
        // "GENTILL"), customer id, company and branch, ending in IMAGESMALL with h=300. The next
        // line appends the primary database host, port and name as query parameters.
        this.Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" +  this.APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        this.Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;

    }
    private int print_line = 0;
    /**
     * Slips to print, as built text. Each printing method replaces the list before its background
     * build, and PrintLoop reads it on the main thread once that build reports back.
     */
    private List<StringBuilder> mySlips = new ArrayList<>();

    /**
     * Quantity ceiling set by Reset from entry 59 of USER_TIL_Param; a value of zero or less,
     * including an empty entry, becomes 9999999.
     */
    private float MaxQty = 0f;
    /**
     * Credit still available: CreditLimit minus Balance, so a 5000 limit with 4200 owed gives 800.
     * SetupPage stops a POSASL sale when the account has LimitChk "Y" and this is zero or less. A
     * successful OTP form replaces it with key 2 of its result, and the menus show it for POSASL
     * and POSART.
     */
    private float OPEN_TO_BUY = 0f;

    /**
     * Read from the UPDATEORDER and IMPORTCSV extras; the scale screen is launched from here with
     * both set to false.
     */
    private boolean UPDATEORDER = false;
    private boolean IMPORTCSV = false;

    /**
     * Supervisor from the SUPERVISOR extra, written to every header's SUPERVISOR and passed on to
     * the scale and pay screens.
     */
    private String gHSupervisor = "";
    /**
     * Trolley rows as RefreshMethod last read them, newest first. Adapter positions index into
     * this list, so it must be the list the current adapter was built from. CalculatePoints also
     * walks it, and Reset counts it for DETAILLINES.
     */
    private List<TrolleyItem> resultItems = new ArrayList<>();

    /**
     * Transaction types that colour the header green for sales or red for returns; DB_INI fills
     * both.
     */
    private final List<String> transSales = new ArrayList<>();
    private final List<String> transReturns = new ArrayList<>();

    /**
     * Set once, when the activity object is created. Reset's dates and times and the balance
     * request in SetupPage all use this instant, while DocDone and the save paths take a fresh
     * Date.
     */
    Date TODAY_DATE = new Date();

    /**
     * One launcher for every child screen, registered as a field initializer because AndroidX
     * needs registration before the activity is started. Only RESULT_OK is acted on. A MSG extra
     * overrides Message when both exist, and the Status value, lower-cased, picks the branch; a
     * missing or unknown Status does nothing.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Rebuilt first because a child screen may have changed SharedPreferences.
            session = new LOCAL_SESSION(curActivity,APPID);
            Bundle intent;

            if(result.getResultCode() == RESULT_OK) {

                Intent res = result.getData();

                session = new LOCAL_SESSION(curActivity,APPID);

                if (res != null) {
                    intent = res.getExtras();
                }else{
                    intent  = null;
                }

                if(intent !=null) {

                    // Blank defaults leave the switch below with no matching case when the child
                    // sent no Status.
                    String gStatus = "";
                    String gMessage = "";
                    if(intent.containsKey("Status")){
                        gStatus = intent.getString("Status");
                    }
                    if(intent.containsKey("Message")){
                        gMessage = intent.getString("Message");
                    }
                    if(intent.containsKey("MSG")){
                        gMessage = intent.getString("MSG");
                    }

                    switch (gStatus.toLowerCase()) {
                        case "0"://success
                            // Update Trolley..

                            // New Item
                            if(intent.containsKey("STKMASTER")) {

                                // Item chosen in another screen. For non-scale items the existing
                                // editable trolley line is looked up so the dialog starts from its
                                // quantity. A line holding 2 opens at 2, while a new item,
                                // quantity 0, opens at 1.
                                StkMaster stkItem = (StkMaster) intent.get("STKMASTER");

                                if (stkItem != null) {

                                    float qty = 0f;
                                    TrolleyItem curItem = null;
                                    if (!stkItem.ScaleItem.equalsIgnoreCase("Y")) {
                                        curItem = sDB.getTrolleyItemEditable(stkItem.StockCode, stkItem.LinkCode, stkItem.Barcode, 0, "");
                                        if (curItem != null && curItem.getRecID() > 0) {
                                            qty = curItem.getQuantity();
                                        }
                                    }

                                    // Builds the line from the master, passing entry 3 of
                                    // CO_Param, the VAT indicator, the transaction type and the
                                    // starting quantity.
                                    TrolleyItem stk_temp = Utils.GetTrolleyItem(stkItem, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), VATIND, curTxTp.TxTp, qty);
                                    // Set Warehouse
                                    if (stk_temp.getWH().isEmpty()) {
                                        // A line with no warehouse takes the current one, so curWH
                                        // must be set when this runs.
                                        stk_temp.setWH(curWH.WH);
                                    }
                                    if (curItem != null && curItem.getRecID() > 0) {
                                        // Carries over whether the existing line may be edited, so
                                        // a line locked at its promotion maximum stays locked.
                                        stk_temp.setEditable(curItem.getEditable());
                                    }

                                    stk_temp.setQuantity(qty); // update quantity

                                    // The account's price code wins over PRICECODE when it is not
                                    // empty. The old and 01 prices are seeded from the master's
                                    // Incl and Excl before EditItem loads current prices.
                                    stk_temp.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                    stk_temp.setOldIncl(stkItem.Incl);
                                    stk_temp.setOldExcl(stkItem.Excl);
                                    stk_temp.setIncl01(stkItem.Incl);
                                    stk_temp.setExcl01(stkItem.Excl);

                                    // Open the item for editing
                                    EditItem(stk_temp, false);
                                }
                            }

                            // Document chosen in SelectDocumentActivity. PARK imports the parked
                            // header as type POSPRK. INVOICE and ORDER_QUOT import under the
                            // header's own TXTP. RECUR passes no header and imports the recurring
                            // document's lines as DEBRIN.
                            if(intent.containsKey("DOC_TYPE")){

                                String gDocType = intent.getString("DOC_TYPE");

                                switch (gDocType) {
                                    case "PARK": // Imports Selected Parked Document
                                        if(intent.containsKey("DOCHEADER")) {
                                            DOCHeader header = (DOCHeader) intent.get("DOCHEADER");

                                            ImportDocument(header, header.DOCNO, "POSPRK");
                                        }
                                        break;
                                    case "INVOICE": // Imports Selected Cash Sale Invoice
                                    case "ORDER_QUOT": //Imports Selected Valid Debtor Orders / Quotes for invoice
                                        if(intent.containsKey("DOCHEADER")) {
                                            DOCHeader header = (DOCHeader) intent.get("DOCHEADER");

                                            ImportDocument(header, header.DOCNO, header.TXTP);
                                        }
                                        break;

                                    case "RECUR": // Imports Selected Recurring Document
                                        if(intent.containsKey("DEBRECUREHDR")) {
                                            DEBRecureHdr header = (DEBRecureHdr) intent.get("DEBRECUREHDR");

                                            ImportDocument(null, header.DocNo, "DEBRIN");
                                        }
                                        break;

                                }
                            }

                            // A child that returns both CODE and DOCHEADER hands back a finished
                            // header; it replaces curDocument and is saved at once.
                            if (intent.containsKey("CODE") && intent.containsKey("DOCHEADER")) { // Saves Document Header and Display Trolley Items
                                curDocument = (DOCHeader) intent.get("DOCHEADER");
                                if(curDocument != null){
                                    SaveDocument(curDocument);
                                }
                            }

                            // On status "0" any message is shown as a success, and the trolley is
                            // reloaded whatever the branches above did.
                            if(!gMessage.isEmpty()){
                                SuccessDialog(gMessage);
                            }

                            // Refresh trolley
                            RefreshMethod();

                            break;
                        // "paid" shows its message in an error dialog, then reloads the trolley.
                        case "paid": // Refresh Trolley.

                            if(!gMessage.isEmpty()){
                                ErrorDialog(gMessage);
                            }
                            // Refresh trolley
                            RefreshMethod();
                            break;

                        // "1" only shows the message; the trolley is not reloaded.
                        case "1": // Display Error Message

                            if(!gMessage.isEmpty()){
                                ErrorDialog(gMessage);
                            }

                            break;
                        // "x" closes this screen without setting a result.
                        case "x": // Close Page

                            curActivity.finish();

                            break;
                        // "xx" re-reads the launch extras and settings.
                        case "xx": // Reload session settings

                            DB_INI();

                            break;
                        // "x-1" passes success and the child's message up to this screen's caller,
                        // then closes.
                        case "x-1":// Close Page Without Refresh

                            Intent resultInvoice = new Intent();
                            resultInvoice.putExtra("Status", "0"); //interprete as ok clicked
                            resultInvoice.putExtra("MSG", gMessage);
                            setResult(RESULT_OK, resultInvoice);
                            curActivity.finish();

                            break;
                    }
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. curActivity and session are set before DB_INI, which reads
        // session.USERCODE, and sDB is created before the control loaders. loadEmpty_Controls
        // needs the image URL from DB_INI, loadHeader_Controls needs the REP and TXTP extras, and
        // loadMain_Controls starts SetupPage last. Any exception stops the chain where it happens
        // and shows a toast, leaving the rest unbound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        try
        {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;
            session = new LOCAL_SESSION(this,APPID);

            DB_INI();

            sDB = new SQLliteDB(curActivity);

            loadEmpty_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(TerminalActivity.this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }




    @Override
    public void onBackPressed() {
        // Back always goes through the closing dialog rather than finishing straight away.
        Out();
    }

    /**
     * Shows several search results in a list. Browsing is allowed when entry 40 of the user's or
     * the supervisor's USER_TIL_Param is "Y", or when the user's SUPERCARDNO is "&&SUPER&&".
     * Otherwise the error asks for the full stock or link code and the list is not shown.
     */
    protected void StockBrowser(List<StkMaster> passed_items, String searchTXT){
        try {
            edtStockcode.setText("");
            if(!Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param,40).equalsIgnoreCase("Y") && !Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param_Super,40).equalsIgnoreCase("Y") && !curUser.SUPERCARDNO.equalsIgnoreCase("&&SUPER&&")){
                ErrorDialog("Multiple Result Found With '" + searchTXT + "', Please enter full stock/link code, you are not allowed to browse Stock.");
                return;
            }

            // Created once and reused; the content view is set again below so old rows and
            // listeners are dropped.
            if(dialog_browser == null){
                dialog_browser = new BoldDialog(curActivity, Gravity.CENTER);
            }
            dialog_browser.setContentView(R.layout.dialog_list);
            TextView title = dialog_browser.findViewById(R.id.title);
            ListView lstResults = dialog_browser.findViewById(R.id.lstResults);
            ImageButton btnClose = dialog_browser.findViewById(R.id.btnClose);

            btnClose.setOnClickListener(v -> dialog_browser.dismiss());

            StockItemAdapter2 adapter = new StockItemAdapter2(curActivity,passed_items);
            lstResults.setAdapter(adapter);

            // Each row button checks the chosen item before it can be sold.
            adapter.setOnBtnClickListener((v, position) -> {
                try {


                    StkMaster curItem = passed_items.get(position);
                    Boolean canSell = true;
                    // Every check runs and each failure shows its own error, so one item can raise
                    // several dialogs, and any failure stops the sale. The checks are: status H or
                    // X, a sale group differing from the user group's AllowSaleGroup, the branch's
                    // reserved airtime code, and a priced scale item without an attached scale.
                    if (curItem != null && !curItem.StockCode.isEmpty()) {

                        if (curItem.Status.equalsIgnoreCase("H")) {
                            edtStockcode.setText("");
                            ErrorDialog("The Stock Item[" + curItem.Description1 + "] is on HOLD. Cannot be Sold!!");
                            canSell = false;
                        }

                        if (curItem.Status.equalsIgnoreCase("X")) {
                            edtStockcode.setText("");
                            ErrorDialog("The Stock Item[" + curItem.Description1 + "] is ARCHIVED. Cannot be Sold!!");
                            canSell = false;
                        }
                        // An empty AllowSaleGroup allows every group; with "A" set, an item in
                        // group "B" is refused.
                        if (!"".equalsIgnoreCase(curUserGroup.AllowSaleGroup) && !curUserGroup.AllowSaleGroup.isEmpty() && !curUserGroup.AllowSaleGroup.equalsIgnoreCase(curItem.SaleGroup)) {
                            edtStockcode.setText("");
                            ErrorDialog("Sales to this Sale Group is BLOCKED'+#13+'Allowed Sales Only to Group : " + curUserGroup.AllowSaleGroup + "!!");
                            canSell = false;
                        }
                        // When entry 101 of BR_Param is "Y", the stock code equal to entry 107 is
                        // kept for airtime sales and cannot be sold here.
                        if(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,101).equalsIgnoreCase("Y") && Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,107).equalsIgnoreCase(curItem.StockCode)){
                            edtStockcode.setText("");
                            ErrorDialog("This Item Code is reserved for AIRTIME Sales ONLY");
                            canSell = false;
                        }

                        if ((curTill == null || !curTill.AttachScale.equalsIgnoreCase("Y")) && curItem.ScaleItem.equalsIgnoreCase("Y") && curItem.ScaleType.equalsIgnoreCase("P")) {
                            edtStockcode.setText("");
                            ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                            canSell = false;
                        }

                        // With an attached scale, P and W scale items go to the scale screen with
                        // the full sale context, and this path stops; its result comes back
                        // through launchActivity.
                        if(curItem.ScaleItem.equalsIgnoreCase("Y") && curTill!= null && curTill.AttachScale.equalsIgnoreCase("Y") && (curItem.ScaleType.equalsIgnoreCase("P") || curItem.ScaleType.equalsIgnoreCase("W"))){
                            Intent intent = new Intent(curActivity, TrolleyScaleActivity.class);
                            intent.putExtra("POSTILL", curPOSTill);
                            intent.putExtra("USERGROUP", curUserGroup);
                            intent.putExtra("USER", curUser);
                            intent.putExtra("ACCOUNT", curDebtor);
                            intent.putExtra("REP", curRep);
                            intent.putExtra("WH", curWH);
                            intent.putExtra("VIP", curVIP);
                            intent.putExtra("TXTP", curTxTp);
                            intent.putExtra("UPDATEORDER", false);
                            intent.putExtra("IMPORTCSV", false);
                            intent.putExtra("BRANCH", curBranch);
                            intent.putExtra("COMPANY", curCompany);
                            intent.putExtra("STKMASTER", curItem);
                            intent.putExtra("SUPERVISOR", gHSupervisor);
                            intent.putExtra("TILLUSER", TillUser);
                            launchActivity.launch(intent);
                            canSell = false;
                        }

                        // For a sellable item the line is built as in the results callback. A
                        // non-scale item starts from the quantity of its existing editable line,
                        // keeps that line's editable flag, and prefers the account's price code.
                        if (canSell) {
                            float curQty = 0;
                            TrolleyItem curItemT = null;
                            if(!curItem.ScaleItem.equalsIgnoreCase("Y")){
                                curItemT = sDB.getTrolleyItemEditable(curItem.StockCode, curItem.LinkCode, curItem.Barcode,0,"");
                                if (curItemT != null && curItemT.getRecID() > 0) curQty = curItemT.getQuantity();
                            }

                            TrolleyItem item = Utils.GetTrolleyItem(curItem,Utils.Number_Map_String(GLOBAL_SESSION.CO_Param,3), VATIND,curTxTp.TxTp,curQty);

                            if(curItemT != null && curItemT.getRecID() > 0) item.setEditable(curItemT.getEditable());

                            item.setQuantity(curQty);

                            item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE:session.ACCOUNT_PRICECODE);

                            item.setOldIncl(curItem.Incl);
                            item.setOldExcl(curItem.Excl);

                            item.setIncl01(curItem.Incl);
                            item.setExcl01(curItem.Excl);

                            // The browser closes before the quantity dialog opens.
                            dialog_browser.dismiss();
                            EditItem(item,false);
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            });


            // The title shows the search text in bold.
            title.setText(Html.fromHtml("Stocks: <b>" + searchTXT + "</b>"));

            StatusView(false,""); //Stop Progress Dialog
            dialog_browser.show();
        } catch (Exception ex) {
            ErrorDialog(ex.getMessage());
            StatusView(false,""); //Stop Progress Dialog
        }
    }

    /**
     * Loads the sale context off the main thread, then runs Reset on success. Each record is
     * fetched only if the extras left it null, and the user comes before the rep and warehouse
     * because those read curUser's defaults. Any non-"0" status shows the message and, once
     * closed, finishes with Status "1" and an empty DEBMaster. A blank status only shows the
     * message.
     */
    private void SetupPage(){
        StatusView(true,"Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> arf = new SparseArray<>();
            try
            {
                publishStatus("Getting Parameters...");
                // Parameters load first; everything else runs only when this reports "0",
                // otherwise its map is returned unchanged.
                arf = GLOBAL_SESSION.LoadLocalParameters(curActivity,APPID,MODULE,session.USERCODE,GLOBAL_SESSION.APP_VERSION);


                if(Utils.Number_Map_String(arf,0).equalsIgnoreCase("0")) {

                    if (curPOSTill == null) {
                        publishStatus("Getting Till Master...");
                        // Online the till comes from the service; offline it is read from the
                        // local database for the session's company, branch and till.
                        if (Utils.isNetworkConnected(curActivity)) {
                            curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION, session.TILLNO);
                        } else {
                            curPOSTill = GLOBAL_SESSION.myDB.getPOSTILL(session.CO, session.BRANCH, session.TILLNO);
                        }
                    }

                    if (curUserGroup == null) {
                        publishStatus("Getting User Group...");
                        // User group and user are read locally first and fetched from the service
                        // only when missing there.
                        curUserGroup = GLOBAL_SESSION.myDB.getUserGroup(session.USERGROUP);
                        if (curUserGroup == null) {
                            curUserGroup = GLOBAL_SESSION.connection.GetUSERGROUP(APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION, session.USERGROUP);
                        }
                    }

                    if (curUser == null) {
                        publishStatus("Getting User...");
                        curUser = GLOBAL_SESSION.myDB.getUser(session.USERCODE);
                        if (curUser == null) {
                            curUser = GLOBAL_SESSION.connection.GetUSER(APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION, session.USERCODE);
                        }
                    }
                    if(TillUser.isEmpty()) {
                        TillUser = session.USERCODE;
                        if (curPOSTill != null && (TillUser.length() < 2)){
                            TillUser += curPOSTill.TILLNO;
                        }
                    }

                    if (curBranch == null) {
                        publishStatus("Getting Branch...");
                        curBranch = GLOBAL_SESSION.myDB.getSysBranch(GLOBAL_SESSION.ACCOUNT_COMPANY,GLOBAL_SESSION.ACCOUNT_BRANCH);
                    }

                    if (curCompany == null) {
                        publishStatus("Getting Company...");
                        curCompany = GLOBAL_SESSION.myDB.getSysCompany(GLOBAL_SESSION.ACCOUNT_COMPANY);
                    }

                    if (curRep == null) {
                        publishStatus("Getting Salesrep...");
                        // The rep comes from the user's DEFSALESREP; RefreshMethod later closes
                        // the screen if it is still null.
                        curRep = GLOBAL_SESSION.myDB.getSalesReps(curUser.DEFSALESREP);
                    }

                    if (curWH == null && curUser != null) {
                        publishStatus("Getting Warehouse...");
                        // Warehouse is the user's DEFWH, or entry 1 of BR_Param when that is
                        // empty.
                        String whCODE = curUser.DEFWH;
                        if (whCODE.isEmpty()) whCODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,1);
                        curWH = GLOBAL_SESSION.myDB.getWH(whCODE);
                    }

                    // After this step every POSCSR is unallocated. POSCSH and POSCSR also become
                    // unallocated with original type MODUNA when entry 1 of USER_Param is "N".
                    if (curTxTp.TxTp.equalsIgnoreCase("POSCSH") || curTxTp.TxTp.equalsIgnoreCase("POSCSR")) {
                        if(Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,1).equalsIgnoreCase("N")) {
                            gHUnAllocated = "Y";
                            gHReturnTxTp = "MODUNA";
                        }
                        if (curTxTp.TxTp.equalsIgnoreCase("POSCSR")) {
                            gHUnAllocated = "Y";
                        }
                    }
                    if(Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,27).equalsIgnoreCase("Y") && !Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,28).equalsIgnoreCase("N") && !Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,28).isEmpty()){
                        PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,28);
                    }
                    // Account sales and account returns need the live balance; a failed fetch
                    // stops setup with E-0006 and a message.
                    if (curTxTp.TxTp.equalsIgnoreCase("POSASL") || curTxTp.TxTp.equalsIgnoreCase("POSART")) {
                        publishStatus("Getting Balance...");
                        curDEBBalance = GLOBAL_SESSION.connection.GetDEBBalance(APPID, MODULE, session.USERCODE, curDebtor.Account, Utils.APFormat.format(TODAY_DATE));

                        if (curDEBBalance == null) {
                            arf.put(0,"E-0006");
                            arf.put(1,"FAILED TO GET ACCOUNT BALANCE");
                            return arf;
                        }

                        // Balance is the sum of current and every aged bucket: 100 current and 50
                        // at 30 days, the rest zero, gives 150.
                        curDebtor.Balance = curDEBBalance.DCurr + curDEBBalance.D030 + curDEBBalance.D060 + curDEBBalance.D090 + curDEBBalance.D120 + curDEBBalance.D150 + curDEBBalance.D180 + curDEBBalance.DOver;
                    }

                    OPEN_TO_BUY = curDebtor.CreditLimit - curDebtor.Balance;

                    //credit limit
                    if (curTxTp.TxTp.equalsIgnoreCase("POSASL")) {
                        // Only POSASL is stopped here. With LimitChk "Y", a 1000 limit with 1000
                        // owed leaves 0 to buy, which stops the sale.
                        if (curDebtor.LimitChk.equalsIgnoreCase("Y") && OPEN_TO_BUY <= 0) {
                            arf.put(0,"E-0006");
                            arf.put(1,"CREDIT LIMIT EXCEEDED\nTHIS TRANSACTION WILL BE STOPPED");
                            return arf;
                        }
                    }

                    // VIP flag and number are worked out once for the promotion request below.
                    is_VIPMEMBER = (curVIP != null ? "Y": "N");
                    VIPNO = (curVIP == null ? "":curVIP.VIPNo);

                    TODAY = Utils.dateFormat.format(new Date());


                    publishStatus("Loading Promotions...");
                    // Promotions load only online, and their status map becomes this method's
                    // result. Offline, setup reports "0" with "Ready" and carries on without them.
                    if (Utils.isNetworkConnected(curActivity)){

                        arf = GLOBAL_SESSION.connection.GetAllPromotions(APPID,MODULE,GLOBAL_SESSION.APP_VERSION,session.USERCODE,TODAY,session.ACCOUNT,is_VIPMEMBER,VIPNO,curTxTp.TxTp,curDebtor.Account);

                    } else{
                        arf.put(0,"0");
                        arf.put(1,"Ready");
                    }
                }
            }
            catch (Exception e){
                // Any exception during setup becomes an E-0006 result carrying its message.
                e.printStackTrace();
                arf.put(0,"E-0006");
                arf.put(1,e.getMessage());
            }
            return arf;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(SparseArray<String> arf) {
                StatusView(false,""); //Stop Progress Dialog
                try {
                    String Status = Utils.Number_Map_String(arf, 0);
                    String Message = Utils.Number_Map_String(arf, 1);
                    if(!Status.isEmpty()){
                        // Status "0" moves on to Reset, which builds the header.
                        if (Status.equalsIgnoreCase("0")) {
                            Reset();
                        }else {
                            ErrorDialog(Message, new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    Intent iR = new Intent();
                                    iR.putExtra("Status", "1");
                                    iR.putExtra("DEBMASTER", new DEBMaster());
                                    curActivity.setResult(Activity.RESULT_OK, iR);
                                    curActivity.finish();
                                }

                                @Override
                                public void onError(Throwable e) {

                                }
                            });
                        }
                    }
                    else{
                        ErrorDialog(Message);
                    }
                }catch (Exception ex){
                    ErrorDialog(ex.getMessage());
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
     * Checks the debtor and builds the working header. A non-CASH account with status T, I, H, C
     * or X finishes the screen with Status "1", PATH "MENU" and a message naming the status; O and
     * any other letter pass. A passing debtor gets a new or resumed header, filled from the
     * current context and stored in SharedPreferences, then goes through the pre-authorisation
     * check. The header is written locally at the end whenever curDocument is not null.
     */
    protected void Reset() {

        // Posting defers the work until the current main-thread message, usually the setup result,
        // has finished.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                session = new LOCAL_SESSION(curActivity, APPID);
                // Validation checks
                boolean status_to_continue = true;
                if (!curDebtor.Account.equalsIgnoreCase("CASH")) {
                    if (curDebtor.Status.equalsIgnoreCase("O")) {
                        // Open accounts continue without a stop
                    }
                    if (curDebtor.Status.equalsIgnoreCase("T")) {
                        Intent intent = new Intent();
                        intent.putExtra("Status", "1");
                        intent.putExtra("PATH", "MENU");
                        intent.putExtra("DEBMaster", new DEBMaster());
                        intent.putExtra("MSG", "Debtor Account " + curDebtor.Account + "'s Status is Temporary Stop (Supervisor).");
                        curActivity.setResult(RESULT_OK, intent);
                        curActivity.finish();
                        status_to_continue = false;
                    }
                    if (curDebtor.Status.equalsIgnoreCase("I")) {
                        Intent intent = new Intent();
                        intent.putExtra("Status", "1");
                        intent.putExtra("PATH", "MENU");
                        intent.putExtra("DEBMaster", new DEBMaster());
                        intent.putExtra("MSG", "Debtor Account " + curDebtor.Account + "'s Status is Inactive.");
                        curActivity.setResult(RESULT_OK, intent);
                        curActivity.finish();
                        status_to_continue = false;
                    }
                    if (curDebtor.Status.equalsIgnoreCase("H")) {
                        Intent intent = new Intent();
                        intent.putExtra("Status", "1");
                        intent.putExtra("PATH", "MENU");
                        intent.putExtra("DEBMaster", new DEBMaster());
                        intent.putExtra("MSG", "Debtor Account " + curDebtor.Account + "'s Status is Hold.");
                        curActivity.setResult(RESULT_OK, intent);
                        curActivity.finish();
                        status_to_continue = false;
                    }
                    if (curDebtor.Status.equalsIgnoreCase("C")) {
                        Intent intent = new Intent();
                        intent.putExtra("Status", "1");
                        intent.putExtra("PATH", "MENU");
                        intent.putExtra("DEBMaster", new DEBMaster());
                        intent.putExtra("MSG", "Debtor Account " + curDebtor.Account + "'s Status is Close.");
                        curActivity.setResult(RESULT_OK, intent);
                        curActivity.finish();
                        status_to_continue = false;
                    }
                    if (curDebtor.Status.equalsIgnoreCase("X")) {
                        Intent intent = new Intent();
                        intent.putExtra("Status", "1");
                        intent.putExtra("PATH", "MENU");
                        intent.putExtra("MSG", "Debtor Account " + curDebtor.Account + "'s Status is ARCHIVE.");
                        intent.putExtra("DEBMaster", new DEBMaster());
                        curActivity.setResult(RESULT_OK, intent);
                        curActivity.finish();
                        status_to_continue = false;
                    }
                }

                if (status_to_continue) {

                    SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    // Entry 59 of USER_TIL_Param sets the quantity ceiling; zero or less means
                    // 9999999.
                    MaxQty = Utils.String2Float(Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 59));
                    if (MaxQty <= 0) MaxQty = 9999999f;

                    curDocument = new DOCHeader();
                    curDocument.TILLNO = curPOSTill.TILLNO;

                    // A new number is drawn when no document is open, when the open type is blank
                    // or when it is "BLUE", and CleanTransaction then reloads promotions.
                    // Otherwise the stored header for the session's company, branch, number and
                    // type is resumed as a clone. A missing record falls back to a new number.
                    if (session.CURRENT_DOCNO.isEmpty() || session.CURRENT_TXTP.isEmpty() || session.CURRENT_TXTP.equalsIgnoreCase("BLUE")) {
                        SysNumbers num = GLOBAL_SESSION.myDB.GenerateLocalDocNo("POS", "POSTIL", GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                        curDocument.TXTP = curTxTp.TxTp;
                        curDocument.DOCNO = String.valueOf(num.Number);
                        CleanTransaction();
                    } else {
                        DOCHeader data = GLOBAL_SESSION.myDB.getDOCHeader_DOCNO(session.CO, session.BRANCH, session.CURRENT_DOCNO, session.CURRENT_TXTP);
                        if (data == null) {
                            SysNumbers num = GLOBAL_SESSION.myDB.GenerateLocalDocNo("POS", "POSTIL", GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                            curDocument.TXTP = curTxTp.TxTp;
                            curDocument.DOCNO = String.valueOf(num.Number);
                            CleanTransaction();
                        } else {
                            curDocument = (DOCHeader) data.clone();
                        }
                    }
                    // Whichever path was taken, the fields below are overwritten from the current
                    // debtor, branch, till and rep, so a resumed document picks up the current
                    // context.
                    curDocument.ACCOUNT = curDebtor.Account;
                    curDocument.BRANCH = curBranch.Branch;
                    curDocument.SourceBranch = curBranch.Branch;
                    curDocument.DispatchBranch = "";
                    curDocument.CO = curBranch.CO;
                    curDocument.CASHUPNUMBER = curPOSTill.CASHUPNO;

                    // Transaction

                    try {
                        // AP is the period text from APFormat turned into an int. A formatting
                        // failure here is printed, and the header carries on without those values.
                        curDocument.AP = Utils.String2Int(Utils.APFormat.format(TODAY_DATE));
                        curDocument.PAYMENTDATE = Utils.dateFormat.format(TODAY_DATE);
                        curDocument.TRANDATE = Utils.dateFormat.format(TODAY_DATE);
                        curDocument.TRANTIME = Utils.timeFormat.format(TODAY_DATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The debtor's own VAT indicator wins; a blank one falls back to VATIND.
                    if (curDebtor.VATIndicator.isEmpty()) {
                        curDocument.VATINDICATOR = VATIND;
                    } else {
                        curDocument.VATINDICATOR = curDebtor.VATIndicator;
                    }

                    // Print / Address
                    curDocument.NAME = curDebtor.Name;
                    // Postal address lines come from the branch, while the delivery address
                    // further down comes from the debtor's business address.
                    curDocument.ADDRESS1 = curBranch.BRPostAddress1;
                    curDocument.ADDRESS2 = curBranch.BRPostAddress2;
                    curDocument.ADDRESS3 = curBranch.BRPostAddress3;
                    curDocument.ADDRESS4 = curBranch.BRPostAddress4;
                    curDocument.CONTACT = curDebtor.Contact;
                    curDocument.TELEPHONE = curDebtor.Telephone;
                    curDocument.CellPhone = curDebtor.CellPhone;
                    curDocument.FAX = curDebtor.Fax;
                    curDocument.VATNUMBER = curDebtor.VATNumber;

                    // Rep and warehouse must both be set by now; a null rep or warehouse throws
                    // and lands in the catch below.
                    curDocument.SALESREP = curRep.RepCode;
                    curDocument.WH = curWH.WH;

                    curDocument.SCANUSER = "";
                    curDocument.SCANDATE = "";
                    curDocument.SCANTIME = "";

                    curDocument.REFERENCE = curRef;

                    curDocument.BASEREF = "";
                    curDocument.BASETYPE = "";
                    curDocument.NOTES = "";

                    curDocument.DELIVERYMETHOD = "";
                    curDocument.DELIVERYDATE = Utils.dateFormat.format(TODAY_DATE);
                    curDocument.DELIVERYADDRESS1 = curDebtor.BusAddress1;
                    curDocument.DELIVERYADDRESS2 = curDebtor.BusAddress2;
                    curDocument.DELIVERYADDRESS3 = curDebtor.BusAddress3;
                    curDocument.DELIVERYADDRESS4 = curDebtor.BusAddress4;
                    curDocument.DISPATCH = "N";
                    curDocument.OnlineAccount = "N";

                    curDocument.DETAILS = curTxTp.TxTpDesc;
                    curDocument.DRCR = curTxTp.DrCr;
                    curDocument.DTOMACID = Utils.getMAC_Address(curActivity);
                    curDocument.DTOUSER = TillUser;
                    curDocument.DTOTIME = Utils.timeFormat.format(TODAY_DATE);
                    curDocument.DTODATE = Utils.dateFormat.format(TODAY_DATE);
                    // Counts resultItems as last loaded, which is the empty starting list on a
                    // first Reset.
                    curDocument.DETAILLINES = resultItems.size();

                    curDocument.CASHUPNUMBER = curPOSTill.CASHUPNO;
                    curDocument.CASHUPDATE = "";
                    curDocument.CASHUPTIME = "";

                    curDocument.UFIELD1 = "";
                    curDocument.UFIELD2 = "";
                    curDocument.UFIELD3 = "";
                    curDocument.UFIELD4 = "";
                    // Return linkage comes from the fields as the extras and SetupPage left them.
                    curDocument.UNALLOCATED = gHUnAllocated;
                    curDocument.RETURNINVOICE = gHReturnInvoice;

                    curDocument.VERSION = Utils.getMyVersion(curActivity);
                    curDocument.DEPOSIT = 0;
                    curDocument.PAID = 0;
                    curDocument.REFINV = "";

                    curDocument.ORDERBY = "";
                    curDocument.PURCHASEORDER = "";

                    curDocument.TERMDAYS = 0;
                    curDocument.STATUS = "0";
                    curDocument.PRINTCOUNT = 0;
                    curDocument.SBO_TIMESTAMP = "";
                    curDocument.EODDATE = "";

                    curDocument.SAPDOCNO = "";
                    curDocument.SERVERSTATUS = "N";
                    curDocument.InUse = "N";

                    // The member number is written only when a loyalty member came in; otherwise a
                    // resumed header keeps whatever number it had.
                    if (curVIP != null) {
                        curDocument.Vipno = curVIP.VIPNo;
                    }

                    try {
                        curDocument.SERVERDATE = Utils.dateFormat.format(TODAY_DATE);
                        curDocument.SERVERTIME = Utils.timeFormat.format(TODAY_DATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    curDocument.SUPERVISOR = gHSupervisor;

                    // Storing the number, type and account lets a reopened screen resume this
                    // document through the branch above.
                    editor.putString("CURRENT_DOCNO", curDocument.DOCNO);
                    editor.putString("CURRENT_TXTP", curDocument.TXTP);
                    editor.putString("ACCOUNT", curDocument.ACCOUNT);
                    editor.apply();

                    // Title and caption change to the type description, dropping the rep name
                    // shown until now.
                    curActivity.setTitle(curTxTp.TxTpDesc);
                    txtLogo.setText(curTxTp.TxTpDesc);

                    // A resumed header with a blank type takes the screen's transaction type.
                    if (curDocument.TXTP.isEmpty()) {
                        curDocument.TXTP = curTxTp.TxTp;
                    }

                    if (curTxTp.TxTpDesc.toUpperCase().contains("RETURN")) {
                        // Returns
                        gHReturnTxTp = "POSCSR";
                    }

                    // The OTP form appears only when entry 102 of SYS_Param is "Y", the type is
                    // POSASL or POSART, entry 21 of CO_Param is "Y", the debtor's PreAuthInd is
                    // "Y", and entry 74 of CO_Param is "B". Every other combination goes straight
                    // to RefreshMethod. In each case a return with gHUnAllocated "N" then imports
                    // the original invoice.
                    if (Utils.Number_Map_String(GLOBAL_SESSION.SYS_Param, 102).equalsIgnoreCase("Y")) {
                        if (curDocument.TXTP.equalsIgnoreCase("POSASL") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                            if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 21).equalsIgnoreCase("Y")) {
                                if (curDebtor.PreAuthInd.equalsIgnoreCase("Y")) {
                                    if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 74).equalsIgnoreCase("B")) {
                                        LocalUtility.Show_OTPForm(curActivity, curDocument, APPID, MODULE, session.USERCODE, new ActionListenerCallback() {
                                            @Override
                                            public void onActionComplete(SparseArray<String> _ret) {
                                                // On OTP success, key 2 becomes the open-to-buy
                                                // amount, key 3 the pre-authorisation id and key 4
                                                // the notes. On failure or error the screen closes
                                                // with Status "1" and the message from key 1 or from
                                                // the throwable.
                                                if (Utils.Number_Map_String(_ret, 0).equalsIgnoreCase("0")) {
                                                    OPEN_TO_BUY = Utils.String2Float(Utils.Number_Map_String(_ret, 2));
                                                    preauthrecid = Utils.String2Int(Utils.Number_Map_String(_ret, 3));
                                                    gHNotes = Utils.Number_Map_String(_ret, 4);
                                                    RefreshMethod();
                                                    if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                                                        if (gHUnAllocated.equalsIgnoreCase("N")) {
                                                            StatusView(true, "Importing Documents");
                                                            ImportDocument(null, gHReturnInvoice, gHReturnTxTp);
                                                        }
                                                    }
                                                } else {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("Status", "1");
                                                    intent.putExtra("MSG", Utils.Number_Map_String(_ret, 1));
                                                    curActivity.setResult(RESULT_OK, intent);
                                                    curActivity.finish();
                                                }
                                            }

                                            @Override
                                            public void onActionError(Throwable t) {
                                                Intent intent = new Intent();
                                                intent.putExtra("Status", "1");
                                                intent.putExtra("MSG", t != null ? t.getMessage() : "");
                                                curActivity.setResult(RESULT_OK, intent);
                                                curActivity.finish();
                                            }
                                        });
                                    } else {
                                        RefreshMethod();
                                        if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                                            if (gHUnAllocated.equalsIgnoreCase("N")) {
                                                StatusView(true, "Importing Documents");
                                                ImportDocument(null, gHReturnInvoice, gHReturnTxTp);
                                            }
                                        }
                                    }
                                } else {
                                    RefreshMethod();
                                    if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                                        if (gHUnAllocated.equalsIgnoreCase("N")) {
                                            StatusView(true, "Importing Documents");
                                            ImportDocument(null, gHReturnInvoice, gHReturnTxTp);
                                        }
                                    }
                                }
                            } else {
                                RefreshMethod();
                                if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                                    if (gHUnAllocated.equalsIgnoreCase("N")) {
                                        StatusView(true, "Importing Documents");
                                        ImportDocument(null, gHReturnInvoice, gHReturnTxTp);
                                    }
                                }
                            }
                        } else {
                            RefreshMethod();
                            if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                                if (gHUnAllocated.equalsIgnoreCase("N")) {
                                    StatusView(true, "Importing Documents");
                                    ImportDocument(null, gHReturnInvoice, gHReturnTxTp);
                                }
                            }
                        }
                    } else {
                        RefreshMethod();
                        if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                            if (gHUnAllocated.equalsIgnoreCase("N")) {
                                StatusView(true, "Importing Documents");
                                ImportDocument(null, gHReturnInvoice, gHReturnTxTp);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                ErrorDialog(e.getMessage());
            }
            // Saved even after a caught exception, as long as a header exists.
            if (curDocument != null) {
                GLOBAL_SESSION.myDB.updateDOCHeader(curDocument);
            }
        });
    }

    /**
     * Reloads promotions for a freshly numbered document off the main thread, then refreshes the
     * trolley on status "0". Any other status, or a blank one, only shows the message, and a
     * stream error goes to FatalError. TODAY is recomputed first so the request carries the
     * current date.
     */
    protected void CleanTransaction() {
        TODAY = Utils.dateFormat.format(new Date());
        StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> myObservable = Observable.fromCallable(() -> {
            SparseArray<String> _ret = new SparseArray<>();
            try {
                String myVersion = Utils.getMyVersion(curActivity);
                if (Utils.isNetworkConnected(curActivity)) {
                    publishStatus("Loading Promotions...");
                    // This passes the new document's type. The session object still holds the
                    // type and number of the document before, until they are written further down.
                    _ret = GLOBAL_SESSION.connection.GetAllPromotions(APPID, MODULE, myVersion, session.USERCODE, TODAY, session.ACCOUNT, curVIP != null ? "Y" : "N", curVIP != null ? curVIP.VIPNo : "", curTxTp.TxTp, curDebtor.Account);
                } else {
                    // Device is offline, handle accordingly
                    _ret.put(0, "0");
                    _ret.put(1, "Ready");
                }
            } catch (Exception e) {
                e.printStackTrace();
                _ret.put(0, "E-0006");
                _ret.put(1, e.getMessage());
            }
            return _ret;
        });

        myObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> _ret) {
                        StatusView(false, "");
                        try {
                            String ary_Status = Utils.Number_Map_String(_ret, 0);
                            String ary_Msg = Utils.Number_Map_String(_ret, 1);
                            if (!ary_Status.isEmpty()) {
                                if (ary_Status.equalsIgnoreCase("0")) {
                                    RefreshMethod();
                                } else {
                                    ErrorDialog(ary_Msg);
                                }
                            } else {
                                ErrorDialog(ary_Msg);
                            }
                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        FatalError("EX", e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Handle completion
                    }
                });
    }

    /**
     * Redraws the trolley from the local store. A missing rep closes the screen with Status "1"
     * and a message instead. The total is the plain sum of line totals, so lines of 10.50 and 4.25
     * show 14.75. A new adapter, for tablet or phone, is built each time, with listeners that look
     * rows up by position in resultItems.
     */
    protected void RefreshMethod() {
        if (this.curRep != null) {

            // Types are upper-cased before the lookup, so "poscsr" still counts as a return.
            if (transReturns.contains(this.curDocument.TXTP.toUpperCase()))
            {
                HeaderView.setBackgroundColor(getResources().getColor(R.color.colorRed));
                txtLogo.setTextColor(getResources().getColor(R.color.colorWhite));
            }
            else if (transSales.contains(this.curDocument.TXTP.toUpperCase()))
            {
                HeaderView.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                txtLogo.setTextColor(getResources().getColor(R.color.colorWhite));
            }

            // Rows are read newest first, and adapter positions follow this order.
            this.resultItems = sDB.getTrolleyItems("DESC", false);
            float amt = 0;
            for (TrolleyItem curItem : this.resultItems)
            {
                amt += curItem.getLineTotal();
            }
            // The total is formatted by Utils.formatDecimal for display only; nothing is stored.
            txtTotal.setText(Utils.formatDecimal(amt));
            if (Utils.isTablet(curActivity)){
                RecyclerTrolleyTabletAdapter adapter = new RecyclerTrolleyTabletAdapter(curActivity, this.resultItems, VATIND);
                this.listDoc.setAdapter(adapter);

                // On a tablet, delete removes the whole line in one step.
                adapter.setOnDeleteClickListner((view, position1) -> {
                    try {
                        TrolleyItem delItem = resultItems.get(position1);
                        if (delItem != null) {
                            if (!delItem.getStockCode().isEmpty()) {
                                DeleteTrolley(delItem, true);
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                adapter.setOnManipulationClickListener(new RecyclerTrolleyTabletAdapter.ManipulationClickListener() {
                    @Override
                    public void onInfoClick(View view, int position) {
                        try {
                            TrolleyItem infoItem = resultItems.get(position);
                            if (infoItem != null) {
                                // Info on a non-combo line starts the stock information task; on a
                                // combo line it opens the combo dialog.
                                if (!infoItem.getPromotionType().equalsIgnoreCase("COMBO")){
                                    StatusView(true, "Loading...");
                                    new StockInfo(infoItem).execute();
                                }
                                else{
                                    ComboDialog(infoItem);
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    // Tablet rows edit quantity and boxes in place. Prices are reloaded off the
                    // main thread for the current warehouse. The row then takes the account or
                    // fallback price code, the new quantity and box count, is priced, and goes to
                    // ValidateTrolleyStock as an edit.
                    @Override
                    public void onUpdateClick(View view, int position, float qty, int nobox) {
                        try {
                            TrolleyItem updItem = resultItems.get(position);

                            if (updItem != null) {
                                StatusView(true, "Please Wait...");
                                final TrolleyItem finalUpdItem = updItem;
                                final float finalQty = qty;
                                final int finalNobox = nobox;
                                Observable.fromCallable(() -> {
                                    SparseArray<String> msgArray = new SparseArray<>();
                                    try {

                                        // The current warehouse replaces the row's own before
                                        // prices load, when a warehouse is set.
                                        if ((curWH != null) && (!curWH.WH.isEmpty()))
                                        {
                                            finalUpdItem.setWH(curWH.WH);
                                        }
                                        GLOBAL_SESSION.LoadStockPrice(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity), finalUpdItem, curDebtor);
                                        msgArray.put(0, "0");
                                        msgArray.put(1, "Done!!");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        msgArray.put(0, "E-0006");
                                        msgArray.put(1, ex.getMessage());
                                    }
                                    return msgArray;
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<SparseArray<String>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onNext(SparseArray<String> sparseArray) {
                                                StatusView(false, "");
                                                try {
                                                    String errorcode = Utils.Number_Map_String(sparseArray, 0);
                                                    String msg = Utils.Number_Map_String(sparseArray, 1);
                                                    if (!errorcode.isEmpty()) {
                                                        if (errorcode.equalsIgnoreCase("0")) {

                                                            // The lowest grid entry is picked and passed to
                                                            // validation along with the repriced row.
                                                            PriceGrid selectGrid = LocalUtility.spg_PickLowestPrice(-1f, 0);

                                                            finalUpdItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                                                            finalUpdItem.setQuantity(finalQty);
                                                            finalUpdItem.setNOOFBOX(finalNobox);

                                                            // Price and line total are worked out before
                                                            // validation, which reprices again after its own
                                                            // checks.
                                                            TrolleyItem curTrolley = LocalUtility.CalculatePrice(finalUpdItem);
                                                            LocalUtility.CalculateLineTotal(curTrolley);

                                                            StatusView(true, "Re-Valuate Trolley");
                                                            ValidateTrolleyStock(curTrolley, selectGrid, true);

                                                        } else {
                                                            ErrorDialog(msg);
                                                        }
                                                    } else {
                                                        ErrorDialog(msg);
                                                    }
                                                } catch (Exception ex) {
                                                    ErrorDialog(ex.getMessage());
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                FatalError("EX", e.getMessage());
                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            else{
                // On a phone, delete takes one unit off the line and removes it only when that
                // reaches zero.
                RecyclerTrolleyAdapter adapter = new RecyclerTrolleyAdapter(curActivity, this.resultItems, VATIND);
                this.listDoc.setAdapter(adapter);

                adapter.setOnDeleteClickListner((view, position) -> {
                    try {
                        TrolleyItem delItem = resultItems.get(position);
                        if (delItem != null) {
                            if (!delItem.getStockCode().isEmpty()) {
                                DeleteTrolley(delItem, false);
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                adapter.setOnEditClickListner((view, position) -> {
                    try {
                        TrolleyItem editItem = resultItems.get(position);
                        if (editItem != null) {
                            if (!editItem.getStockCode().isEmpty()) {
                                // Lines of stock type H, and lines carrying a PIN, refuse editing;
                                // other lines open the quantity dialog in editing mode.
                                if (editItem.getStockType().equalsIgnoreCase("H"))
                                {
                                    Utils.MessageDialog(curActivity, "Oops", "Item Cannot be Edited!!", 1).show();
                                }
                                else {
                                    if (editItem.getPin().isEmpty()) {
                                        EditItem(editItem, true);
                                    } else {
                                        Utils.MessageDialog(curActivity, "Oops", "You can not edit Voucher!!", 1).show();
                                    }
                                }
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                // The phone's info button opens the combo dialog for whichever line it is on.
                adapter.setOnInfoClickListner((view, position) -> {
                    try {
                        TrolleyItem infoItem = resultItems.get(position);
                        if (infoItem != null) {
                            ComboDialog(infoItem);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });
            }
            // The empty view shows whenever the trolley has no rows.
            ShowRecords(!this.resultItems.isEmpty());

            // Focus goes back to the search field for the next scan.
            this.edtStockcode.requestFocus();
        }
        else{
            Intent retIntent = new Intent();
            retIntent.putExtra("Status", "1");
            retIntent.putExtra("MSG", "Please Select Valid Rep.");
            setResult(RESULT_OK, retIntent);
            curActivity.finish();
        }
    }

    /**
     * Searches stock by the entered word for the session's company and branch, and routes the
     * result. One match is checked and opened in the quantity dialog, several open the browser,
     * and none shows not found. A lookup exception is only printed, so it surfaces as an empty or
     * partial list.
     */
    private void ScanRecords(String whCODE, String Word) {
        StatusView(true, "Please Wait...");
        long start_time = System.currentTimeMillis();
        // The line of the returned document, looked up off the main thread for a single match
        final DOCDetails[] returnLine = new DOCDetails[1];
        Observable<List<StkMaster>> observable = Observable.fromCallable(() -> {
            List<StkMaster> list = new ArrayList<>();
            try {
                publishStatus("Searching '" + Word + "'...");
                list = GLOBAL_SESSION.myDB.getSTKMasters(Word, session.CO, session.BRANCH);
                // The original line is fetched only for one match on a POSCSR or POSART that is
                // allocated to an invoice.
                if (list.size() == 1 && (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) && !gHUnAllocated.equalsIgnoreCase("Y")) {
                    StkMaster stkm = list.get(0);
                    // The link code is used when there is one, otherwise the stock code.
                    returnLine[0] = GLOBAL_SESSION.connection.GetDocumentDetail(APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity), gHReturnInvoice, gHReturnTxTp, stkm.LinkCode.isEmpty() ? stkm.StockCode : stkm.LinkCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        });
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<StkMaster>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<StkMaster> details) {
                        StatusView(false, "");
                        try {
                            if (details != null) {
                                // A single match gets the same checks as the stock browser; every
                                // failing one shows its own error.
                                if (details.size() == 1) {
                                    boolean OK = true;
                                    StkMaster stkm = details.get(0);
                                    if (stkm.Status.equalsIgnoreCase("H")) {
                                        OK = false;
                                        edtStockcode.setText("");
                                        ErrorDialog("The Stock Item[" + stkm.Description1 + "] is on HOLD. Cannot be Sold!!");

                                    }
                                    if (stkm.Status.equalsIgnoreCase("X")) {
                                        OK = false;
                                        edtStockcode.setText("");
                                        ErrorDialog("The Stock Item[" + stkm.Description1 + "] is ARCHIVED. Cannot be Sold!!");

                                    }

                                    // An empty AllowSaleGroup allows every group; otherwise the
                                    // item's group must match it.
                                    if (!"".equalsIgnoreCase(curUserGroup.AllowSaleGroup) && !curUserGroup.AllowSaleGroup.isEmpty() && !curUserGroup.AllowSaleGroup.equalsIgnoreCase(stkm.SaleGroup)) {
                                        OK = false;
                                        edtStockcode.setText("");
                                        ErrorDialog("Sales to this Sale Group is BLOCKED'+#13+'Allowed Sales Only to Group : " + curUserGroup.AllowSaleGroup + "!!");
                                    }


                                    if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 101).equalsIgnoreCase("Y")) {
                                        if (Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 107).equalsIgnoreCase(stkm.StockCode)) {
                                            OK = false;
                                            edtStockcode.setText("");
                                            ErrorDialog("This Item Code is reserved for AIRTIME Sales ONLY");
                                        }
                                    }
                                    // A priced scale item without an attached scale must be
                                    // scanned by its barcode instead.
                                    if ((curTill == null || !curTill.AttachScale.equalsIgnoreCase("Y")) && (stkm.ScaleItem.equalsIgnoreCase("Y")&& stkm.ScaleType.equalsIgnoreCase("P"))) {
                                        OK = false;
                                        edtStockcode.setText("");
                                        ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                                    }


                                    // With an attached scale, P and W items go to the scale screen
                                    // and this path stops.
                                    if ((stkm.ScaleItem.equalsIgnoreCase("Y")) && (curTill != null && curTill.AttachScale.equalsIgnoreCase("Y")) && (stkm.ScaleType.equalsIgnoreCase("P") || stkm.ScaleType.equalsIgnoreCase("W") ) ) {
                                        OK = false;
                                        Intent mintent = new Intent(curActivity, TrolleyScaleActivity.class);
                                        mintent.putExtra("POSTILL", curPOSTill);
                                        mintent.putExtra("USERGROUP", curUserGroup);
                                        mintent.putExtra("USER", curUser);
                                        mintent.putExtra("ACCOUNT", curDebtor);
                                        mintent.putExtra("REP", curRep);
                                        mintent.putExtra("WH", curWH);
                                        mintent.putExtra("VIP",curVIP);
                                        mintent.putExtra("TXTP", curTxTp);
                                        mintent.putExtra("UPDATEORDER", false);
                                        mintent.putExtra("IMPORTCSV", false);
                                        mintent.putExtra("BRANCH", curBranch);
                                        mintent.putExtra("COMPANY", curCompany);
                                        mintent.putExtra("STKMASTER", stkm);
                                        mintent.putExtra("SUPERVISOR", gHSupervisor);
                                        mintent.putExtra("TILLUSER",TillUser);
                                        launchActivity.launch(mintent);
                                    }


                                    // Returns must only hold lines that exist on the referenced document
                                    if (curDocument.TXTP.equalsIgnoreCase("POSCSR") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                                        // An allocated return accepts the item only when the
                                        // original document had a line for it; the error names the
                                        // stock and link codes with the invoice and its type.
                                        if (!gHUnAllocated.equalsIgnoreCase("Y")) {
                                            DOCDetails detail = returnLine[0];


                                            if (detail == null) {
                                                OK = false;
                                                edtStockcode.setText("");
                                                ErrorDialog("Stock [" + stkm.StockCode + "/"+stkm.LinkCode+"] Not Found On Document[" + gHReturnInvoice + "/" + gHReturnTxTp + "]!!");

                                            }
                                        }
                                    }

                                    // The line starts from the quantity of any existing editable
                                    // non-scale line, and "I" is passed as the VAT indicator.
                                    if (OK) {
                                        TrolleyItem prev_troll = null;
                                        float Quantity = 0;

                                        if (!stkm.ScaleItem.equalsIgnoreCase("Y")) {
                                            prev_troll = sDB.getTrolleyItemEditable(stkm.StockCode, stkm.LinkCode, stkm.Barcode, 0, "");
                                            if (prev_troll != null && prev_troll.getRecID() > 0) {
                                                Quantity = prev_troll.getQuantity();
                                            }
                                        }

                                        TrolleyItem stk_temp = Utils.GetTrolleyItem(stkm, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), "I", curTxTp.TxTp, Quantity);
                                        if (prev_troll != null && prev_troll.getRecID() > 0) {
                                            stk_temp.setEditable(prev_troll.getEditable());
                                        }
                                        stk_temp.setQuantity(Quantity);
                                        stk_temp.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                        stk_temp.setOldIncl(stkm.Incl);
                                        stk_temp.setOldExcl(stkm.Excl);
                                        stk_temp.setIncl01(stkm.Incl);
                                        stk_temp.setExcl01(stkm.Excl);
                                        EditItem(stk_temp, false);
                                    }
                                } else if (details.size() > 1) {
                                    StockBrowser(details, Word);
                                    edtStockcode.requestFocus();
                                } else {
                                    edtStockcode.setText("");
                                    ErrorDialog("Sorry, Product[" + Word + "] Not Found!!");
                                }


                            } else {
                                // A null list hides the trolley and reports a retrieval problem.
                                ShowRecords(false);
                                StatusView(false, "");
                                ErrorDialog("Oops,Record not found!!<br>Retrieving Issue.");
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
     * Checks and stores a priced line off the main thread, then reloads the trolley on success. On
     * failure the error is shown and, once it is closed, the quantity dialog opens again for the
     * same item and mode so the cashier can correct it. EDITING picks how the row is written.
     */
    private void ValidateTrolleyStock(TrolleyItem temp_, PriceGrid grid, boolean EDITING) {
        StatusView(true, "Please Wait...");
        long start_time = System.currentTimeMillis();

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> array = new SparseArray<>();

            try {

                // Kit items, stock type K, need a defined structure when online; offline this
                // check is skipped.
                if (temp_.getStockType().equalsIgnoreCase("K")) {
                    if (Utils.isNetworkConnected(curActivity)) {
                        // Single quotes in the stock code are doubled before it goes into the SQL
                        // text, so 12'X is sent as 12''X.
                        JSONObject ENQresult = GLOBAL_SESSION.connection.GetSQLResult(APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION,
                                "SELECT COUNT(*) AS [KitChildren] FROM [STKKitMaster]  WHERE " +
                                        "[CO] = '" + GLOBAL_SESSION.ACCOUNT_COMPANY + "' AND " +
                                        "[Branch] = '" + GLOBAL_SESSION.ACCOUNT_BRANCH + "' AND " +
                                        "[StockCode] = '" + String.valueOf(temp_.getStockCode()).replace("'", "''") + "' ");

                        // No reply gives XNULL; a non-"0" CODE is returned as it is, or as X when
                        // blank.
                        if (ENQresult == null) {
                            array.put(0, "XNULL");
                            array.put(1, " <b>Sorry, Failed To Get Result From Server!</b>");
                            return array;
                        }
                        String vCODE = Utils.JSON_String(ENQresult, "CODE");
                        String vMESSAGE = Utils.JSON_String(ENQresult, "MESSAGE");

                        if (!vCODE.equalsIgnoreCase("0")) {
                            array.put(0, vCODE.isEmpty() ? "X" : vCODE);
                            array.put(1, vMESSAGE.isEmpty() ? "Failed To Get Result From Server" : vMESSAGE);
                            return array;
                        }
                        int C_KitChildren = 0;

                        // Total the kit children over all returned rows
                        if (ENQresult.get("RESULT") instanceof JSONArray) {
                            // Zero children over all rows, or a RESULT that is not an array,
                            // refuses the kit with E-0004.
                            JSONArray details = ENQresult.getJSONArray("RESULT");
                            for (int i = 0; i < details.length(); i++) {
                                JSONObject obj = details.getJSONObject(i);
                                if (obj != null) {
                                    C_KitChildren += Utils.JSON_Int(obj, "KitChildren");
                                }
                            }
                        }
                        if (C_KitChildren == 0) {
                            array.put(0, "E-0004");
                            array.put(1, "This KIT Item has not KIT Structure Defined!!");
                            return array;
                        }

                    }
                }

                // Multi-contract lines are revalued before the item is repriced for the VAT
                // indicator.
                TrolleyItem up_item = LocalUtility.Revalue_MultiContractLines(sDB, temp_, "I");
                TrolleyItem up_item_ = LocalUtility.UpdatePricing(sDB, up_item, VATIND);

                boolean zblockNN = false;

                // Returns, quotes and orders skip the negative-stock block. For other types it
                // applies when entry 13 of the user's or the supervisor's USER_Param is "N".
                if (!curDocument.TXTP.equalsIgnoreCase("POSCSR") && !curDocument.TXTP.equalsIgnoreCase("POSART") && !curDocument.TXTP.equalsIgnoreCase("DEBQOT") && !curDocument.TXTP.equalsIgnoreCase("DEBSOR")) {
                    zblockNN = Utils.Number_Map_String(GLOBAL_SESSION.USER_Param, 13).equalsIgnoreCase("N");
                    if (!zblockNN) {
                        zblockNN = Utils.Number_Map_String(GLOBAL_SESSION.USER_Param_Super, 13).equalsIgnoreCase("N");
                    }
                }

                // With the block on and the item's NegativeQty "N", stock on hand minus quantity
                // times units must stay at zero or above: 5 on hand and 2 packs of 3 gives -1 and
                // is refused.
                if (zblockNN && up_item_.getNegativeQty().equalsIgnoreCase("N")) {
                    if (up_item_.getOnHand() - (up_item_.getQuantity() * up_item_.getUnits()) < 0) {

                        array.put(0, "E-0006");
                        array.put(1, "The Net Result of the Quantity is not Allowed to be Negative.");
                        return array;
                    }
                }

                // Final price and line total are worked out after the checks so the stored row
                // carries them.
                LocalUtility.CalculatePrice(up_item_);
                LocalUtility.CalculateLineTotal_LITE(up_item_);

                array.put(0, "0");
                array.put(1, "Done!!");
                // The line is tagged with the current rep before it is stored.
                up_item_.setSalesRep(curRep.RepCode);
                // A line that reaches its promotion maximum is locked from editing: a maximum of 3
                // locks it at 3 or more. Zero, or 999999 and above, sets no limit here.
                if (up_item_.getPromoMaxQuantity() > 0 && (up_item_.getPromoMaxQuantity() < 999999) && (up_item_.getQuantity() >= up_item_.getPromoMaxQuantity())) {
                    up_item_.setEditable("N");
                }
                // Edits update the editable row in place; new items go through updateTrolleyItem
                // with both flags true.
                if (EDITING) {
                    sDB.updateTrolleyItem_Editable(up_item_);
                } else {
                    sDB.updateTrolleyItem(up_item_, true, true);
                }


                // Variant lines add to their variant promotion unless priced as a DDEAL or by a
                // manual price change; combos are then recalculated over the whole trolley.
                if (!(up_item_.getVariant().isEmpty())) {
                    if (!(up_item_.getPromotionCode().equalsIgnoreCase("DDEAL")) && (!(up_item_.getPriceChange().equalsIgnoreCase("Y")))) {
                        LocalUtility.svp_Process_VariantPromo("PLUS", up_item_, sDB, VATIND);
                    }
                }

                LocalUtility.Process_ComboLines(sDB, VATIND);


            } catch (Exception e) {
                // Any exception becomes E-0006, and nothing after the failing step runs.
                e.printStackTrace();
                array.put(0, "E-0006");
                array.put(1, e.getMessage());
                return array;
            }

            return array;
        });

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {
                            if (result != null) {
                                // Success reloads the trolley.
                                if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                                    StatusView(false, "");

                                    RefreshMethod();
                                } else {

                                    // Closing the error reopens the quantity dialog with the
                                    // original item.
                                    ErrorDialog(Utils.Number_Map_String(result, 1), new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            EditItem(temp_,EDITING);
                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                        }
                                    });
                                    StatusView(false, "");
                                }


                            } else {
                                ErrorDialog("Null Result!!");
                                StatusView(false, "");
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
     * Loads the stock prices in the background, then shows a quantity and box
     * dialog for the item and re-validates the trolley.
     */
    protected void EditItem(TrolleyItem stk_temp, boolean editing) {

        // The item takes the current warehouse before its prices load. A failed load shows the
        // error and no dialog, and an empty price grid afterwards shows "Invalid Stock Prices".
        // The editing flag is passed unchanged to ValidateTrolleyStock.
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> it_ = new SparseArray<>();

            try {

                if (curWH != null && !curWH.WH.isEmpty())
                    stk_temp.setWH(curWH.WH);

                GLOBAL_SESSION.LoadStockPrice(curActivity, APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION, stk_temp, curDebtor);

                it_.put(0, "0");
                it_.put(1, "Done!!");
            } catch (Exception ex) {
                ex.printStackTrace();
                it_.put(0, "E-0006");
                it_.put(1, ex.getMessage());
            }
            return it_;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> it_) {

                        StatusView(false, "");
                        try {

                            String pCode = Utils.Number_Map_String(it_, 0);
                            String pMessage = Utils.Number_Map_String(it_, 1);

                            if (!pCode.isEmpty()) {
                                if (pCode.equalsIgnoreCase("0")) {

                                    // The dialog is built in a later main-thread message, after
                                    // the progress view is hidden.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {

                                            if (stk_temp != null) {
                                                if (!GLOBAL_SESSION.PRICEGRID.isEmpty()) {
                                                    final TrolleyItem item = LocalUtility.UpdatePricing(sDB, stk_temp, VATIND);
                                                    // The lowest grid entry describes the deal shown and
                                                    // goes to validation with the item.
                                                    final PriceGrid grid = LocalUtility.spg_PickLowestPrice(-1, 0);
                                                    // The header shows the link code when there is one,
                                                    // else the stock code.
                                                    String priceCode = item.getStockCode();
                                                    if (item.getLinkCode() != null && !item.getLinkCode().isEmpty())
                                                        priceCode = item.getLinkCode();

                                                    StringBuilder msgSB = new StringBuilder("<b>" + item.getDescription1() + "</b><br>");

                                                    BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                                    dialog.setContentView(R.layout.dialog_qty_box);
                                                    TextView txtHeader = dialog.findViewById(R.id.title);
                                                    EditText txtQty = dialog.findViewById(R.id.txtQty);
                                                    EditText txtBox = dialog.findViewById(R.id.txtBox);
                                                    ImageButton btnBoxAdd = dialog.findViewById(R.id.btnBoxAdd);
                                                    ImageButton btnBoxMinus = dialog.findViewById(R.id.btnBoxMinus);
                                                    ImageButton btnQtyAdd = dialog.findViewById(R.id.btnQtyAdd);
                                                    ImageButton btnQtyMinus = dialog.findViewById(R.id.btnQtyMinus);
                                                    View vwBox = dialog.findViewById(R.id.vwBox);
                                                    TextView message = dialog.findViewById(R.id.message);

                                                    if (!item.getBarcode().isEmpty()) {
                                                        msgSB.append("<br/>Barcode <b>").append(item.getBarcode()).append("</b>");
                                                    }
                                                    // On hand is rounded to a whole number and shown
                                                    // with the current warehouse's name, so curWH must
                                                    // be set here.
                                                    msgSB.append("<br/>On Hand: <b>").append(Math.round(item.getOnHand())).append("</b> [").append(curWH.WHNAME).append("]<br/>Price: <b>").append(Utils.formatDecimal(item.getPrice())).append("</b>");
                                                    if (grid != null) {
                                                        msgSB.append("<h2><b>").append(grid.Description).append("</b></h2>");
                                                        if (!grid.PromoNo.isEmpty()) {
                                                            // A fixed-quantity deal shows the bundle price:
                                                            // FromQty and ToQty both 3 at 4.00 each reads "Qty.
                                                            // 3 For 12.00". A range shows the price per unit,
                                                            // such as 2 - 5 for 4.00 each.
                                                            if (grid.FromQty == grid.ToQty)
                                                                msgSB.append("Deal: Qty. <b>").append(Math.round(grid.ToQty)).append("</b> For <b>").
                                                                        append(Utils.formatDecimal(grid.PriceIncl * grid.ToQty)).append("<b>");
                                                            else
                                                                msgSB.append("Deal: Qty <b>").append(Math.round(grid.FromQty)).append("</b> - <b>").append(Math.round(grid.ToQty)).
                                                                        append("</b> For <b>").append(Utils.formatDecimal(grid.PriceIncl)).append("<b> each.");
                                                        }
                                                    }

                                                    // Only tile items show the box row, filled with the
                                                    // line's current box count.
                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                        vwBox.setVisibility(View.VISIBLE);

                                                        int noofBox = item.getNOOFBOX();
                                                        if (noofBox > 0)
                                                            msgSB.append("<br/><h2>Trolley No. Of Box <b>").append(noofBox).append("</b></h2>");
                                                        txtBox.setText(String.valueOf(noofBox));

                                                    } else {
                                                        vwBox.setVisibility(View.GONE);
                                                    }

                                                    ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                                    btnClose.setOnClickListener(v -> dialog.dismiss());

                                                    message.setText(Html.fromHtml(msgSB.toString()));

                                                    Button button = dialog.findViewById(R.id.button);
                                                    Button btnInfo = dialog.findViewById(R.id.btnInfo);

                                                    // A new line, holding zero or less, starts at 1.
                                                    final float currentweight = (item.getQuantity() <= 0 ? 1 : item.getQuantity());
                                                    txtQty.setText(Utils.formatWeight(currentweight));

                                                    txtQty.setSelectAllOnFocus(true);
                                                    txtQty.setOnFocusChangeListener((view, hasFocus) -> {
                                                        if (hasFocus) {
                                                            txtQty.selectAll();
                                                        }
                                                    });

                                                    // The plus and minus buttons change the number by
                                                    // one and do not stop at zero; a quantity of zero or
                                                    // less is refused on confirm.
                                                    btnQtyAdd.setOnClickListener(v -> {
                                                        try {
                                                            txtQty.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtQty.getText()).toString()) + 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    btnQtyMinus.setOnClickListener(v -> {
                                                        try {
                                                            txtQty.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtQty.getText()).toString()) - 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    // Box buttons write a float, so the box count can
                                                    // show a decimal point until confirm reads it back
                                                    // as an int.
                                                    btnBoxAdd.setOnClickListener(v -> {
                                                        try {
                                                            txtBox.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtBox.getText()).toString()) + 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    btnBoxMinus.setOnClickListener(v -> {
                                                        try {
                                                            txtBox.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtBox.getText()).toString()) - 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    message.setText(Html.fromHtml(msgSB.toString()));

                                                    // Info starts the stock details task and closes this
                                                    // dialog, so the quantity is not stored.
                                                    btnInfo.setOnClickListener(v -> {
                                                        try {
                                                            StatusView(true, "Loading...");
                                                            StockInfo info = new StockInfo(item);
                                                            info.execute();
                                                            dialog.dismiss();
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    button.setOnClickListener(v -> {
                                                        try {

                                                            // Confirm reads both fields; String2Float and
                                                            // String2Int turn the text into numbers.
                                                            float _qty = Utils.String2Float(txtQty.getText().toString());
                                                            int noofbox = Utils.String2Int(txtBox.getText().toString());
                                                            // Tile items: round up to whole boxes and derive the quantity from them
                                                            if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                                float conversion = item.getSQMBOX();
                                                                if (_qty != 0) {
                                                                    // Tile conversion: the quantity field wins over the
                                                                    // box count whenever it is non-zero. The box count
                                                                    // is the quantity divided by getSQMBOX() (square
                                                                    // metres per box), always rounded up to a whole box.
                                                                    // The quantity is then recomputed from that box
                                                                    // count. For example, with a conversion of 0.5 and
                                                                    // 3.3 typed, 3.3 / 0.5 = 6.6, so 7 boxes, and the
                                                                    // quantity becomes 7 × 0.5 = 3.500, rounded to 3
                                                                    // decimals.
                                                                    noofbox = (int) Math.ceil(_qty / conversion);
                                                                    _qty = Utils.sg_RoundTo(noofbox * conversion, 3);
                                                                } else if (noofbox != 0) {
                                                                    // If the quantity is zero, the typed box count
                                                                    // decides the quantity instead. For example, 3 boxes
                                                                    // at a conversion of 0.5 give 1.500. If both are
                                                                    // zero, the quantity stays 0 and is rejected below.
                                                                    _qty = Utils.sg_RoundTo(noofbox * conversion, 3);
                                                                }
                                                            }
                                                            // The dialog stays open when the quantity or the
                                                            // price is not positive; only a passed check or an
                                                            // exception closes it.
                                                            item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                            item.setQuantity(_qty);
                                                            item.setNOOFBOX(noofbox);
                                                            if (item.getQuantity() > 0) {

                                                                LocalUtility.CalculatePrice(item);
                                                                LocalUtility.CalculateLineTotal(item);
                                                                // A zero price is refused before anything is stored.
                                                                if (item.getPrice() > 0) {

                                                                    StatusView(true, "Re-Valuate Trolley");

                                                                    ValidateTrolleyStock(item, grid, editing);

                                                                    dialog.dismiss();
                                                                } else {
                                                                    ErrorDialog("Price Can Not Be ZERO!");
                                                                }
                                                            } else {
                                                                txtQty.setError("Please Enter Quantity!");
                                                            }
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    // The keyboard's Done action repeats the confirm
                                                    // logic: on the box field for tile items, on the
                                                    // quantity field for the rest.
                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {

                                                        txtBox.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                                                            boolean handled = false;
                                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                try {
                                                                    float _qty = Utils.String2Float(txtQty.getText().toString());
                                                                    int noofbox = Utils.String2Int(txtBox.getText().toString());
                                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                                        float conversion = item.getSQMBOX();
                                                                        if (_qty != 0) {
                                                                            noofbox = (int) Math.ceil(_qty / conversion);
                                                                            _qty = Utils.sg_RoundTo(noofbox * conversion, 3);
                                                                        } else if (noofbox != 0) {
                                                                            _qty = Utils.sg_RoundTo(noofbox * conversion, 3);
                                                                        }
                                                                    }
                                                                    item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                                    item.setQuantity(_qty);
                                                                    item.setNOOFBOX(noofbox);
                                                                    if (item.getQuantity() > 0) {

                                                                        LocalUtility.CalculatePrice(item);
                                                                        LocalUtility.CalculateLineTotal(item);
                                                                        if (item.getPrice() > 0) {

                                                                            StatusView(true, "Re-Valuate Trolley");

                                                                            ValidateTrolleyStock(item, grid, editing);

                                                                            dialog.dismiss();
                                                                        } else {
                                                                            ErrorDialog("Price Can Not Be ZERO!");
                                                                        }
                                                                    } else {
                                                                        txtQty.setError("Please Enter Quantity!");
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ErrorDialog(ex.getMessage());
                                                                    dialog.dismiss();
                                                                }
                                                                handled = true;
                                                            }
                                                            return handled;
                                                        });
                                                    } else {
                                                        txtQty.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                                                            boolean handled = false;
                                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                try {
                                                                    float _qty = Utils.String2Float(txtQty.getText().toString());
                                                                    int noofbox = Utils.String2Int(txtBox.getText().toString());
                                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                                        float conversion = item.getSQMBOX();
                                                                        if (_qty != 0) {
                                                                            noofbox = (int) Math.ceil(_qty / conversion);
                                                                            _qty = Utils.sg_RoundTo(noofbox * conversion, 3);
                                                                        } else if (noofbox != 0) {
                                                                            _qty = Utils.sg_RoundTo(noofbox * conversion, 3);
                                                                        }
                                                                    }
                                                                    item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                                    item.setQuantity(_qty);
                                                                    item.setNOOFBOX(noofbox);
                                                                    if (item.getQuantity() > 0) {

                                                                        LocalUtility.CalculatePrice(item);
                                                                        LocalUtility.CalculateLineTotal(item);
                                                                        if (item.getPrice() > 0) {

                                                                            StatusView(true, "Re-Valuate Trolley");

                                                                            ValidateTrolleyStock(item, grid, editing);

                                                                            dialog.dismiss();
                                                                        } else {
                                                                            ErrorDialog("Price Can Not Be ZERO!");
                                                                        }
                                                                    } else {
                                                                        txtQty.setError("Please Enter Quantity!");
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ErrorDialog(ex.getMessage());
                                                                    dialog.dismiss();
                                                                }
                                                                handled = true;
                                                            }
                                                            return handled;
                                                        });
                                                    }

                                                    txtHeader.setText(Html.fromHtml("CODE: " + priceCode));
                                                    StatusView(false,"");
                                                    // The keyboard is asked for through the show
                                                    // listener, after the dialog is shown.
                                                    dialog.show();
                                                    dialog.setOnShowListener(dialog1 -> Utils.showKeyboardFrom(curActivity, txtQty));
                                                } else {
                                                    ErrorDialog("Invalid Stock Prices");
                                                    StatusView(false,"");
                                                }
                                            } else {
                                                ErrorDialog("Invalid Stock Selected");
                                                StatusView(false,"");
                                            }
                                        } catch (Exception ex) {
                                            ErrorDialog(ex.getMessage());
                                            StatusView(false,"");
                                        }
                                    });

                                } else {
                                    ErrorDialog(pMessage);
                                }
                            } else {
                                ErrorDialog(pMessage);
                            }
                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        FatalError("EX", e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Takes one unit off a line, or the whole line when isTotal is true, off the main thread. The
     * line is repriced first so its remaining quantity gets the right price, then stored or
     * deleted. A line going from 1 to 0 is deleted; from 3 to 2 it is kept at 2. Contract lines,
     * variant promotions and combos are recalculated afterwards, and success reloads the trolley.
     */
    private void DeleteTrolley(final TrolleyItem trolleyItem, final boolean isTotal){
        StatusView(true, "Please Wait...");

        long startTime = System.currentTimeMillis();

        Observable.fromCallable(() -> {
            SparseArray<String> sparseArray = new SparseArray<>();

            try {

                GLOBAL_SESSION.LoadStockPrice(curActivity, APPID,MODULE,session.USERCODE, GLOBAL_SESSION.APP_VERSION, trolleyItem, curDebtor);

                // Marking it editable unlocks a line that had reached its promotion maximum, since
                // it now holds less.
                trolleyItem.setEditable("Y");
                trolleyItem.setQuantity(trolleyItem.getQuantity() - 1);

                TrolleyItem pricedItem = LocalUtility.UpdatePricing(sDB, trolleyItem, VATIND);
                LocalUtility.CalculatePrice(pricedItem);
                LocalUtility.CalculateLineTotal_LITE(pricedItem);

                // Whole-line removal deletes by record id whatever the remaining quantity.
                if (isTotal){
                    sDB.deleteTrolley(pricedItem.getRecID());
                }else{
                    if (pricedItem.getQuantity() > 0){
                        sDB.updateTrolleyItem_ID(pricedItem, true, true);
                    }else{
                        sDB.deleteTrolley(pricedItem.getRecID());
                    }
                }

                //Revalue Multi Contract Allocations
                TrolleyItem revaluedItem = LocalUtility.Revalue_MultiContractLines(sDB, pricedItem, VATIND);

                //Variant Promo

                if (!revaluedItem.getVariant().isEmpty() && (!revaluedItem.getPromotionCode().equalsIgnoreCase("DDEAL")) && !revaluedItem.getPriceChange().equalsIgnoreCase("Y")) {
                    // Variant lines take back their variant promotion unless priced as a DDEAL or
                    // by a manual price change.
                    LocalUtility.svp_Process_VariantPromo("MINUS", revaluedItem, sDB, VATIND);
                }


                //Process Combo
                LocalUtility.Process_ComboLines(sDB, VATIND);

                // Success returns only the code; failures carry E-0006 and the exception message.
                sparseArray.put(0, "0");

            } catch (Exception e) {
                e.printStackTrace();
                sparseArray.put(0, "E-0006");
                sparseArray.put(1, e.getMessage());
            }

            return sparseArray;
        })
                .subscribeOn(Schedulers.io()) // Run on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Run on UI Thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> strings) {
                        StatusView(false, "");

                        try {
                            if (strings != null){
                                String code = Utils.Number_Map_String(strings, 0);
                                if (code.equalsIgnoreCase("0")){
                                    StatusView(false, "");
                                    RefreshMethod();
                                }else{
                                    ErrorDialog(Utils.Number_Map_String(strings, 1));
                                    StatusView(false, "");
                                }
                            }else{
                                ErrorDialog("Null Result!!");
                                StatusView(false, "");
                            }

                        }catch (Exception e){
                            ErrorDialog(e.getMessage());
                        }

                    }

                    @Override
                    public void onError(final Throwable e) {
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * Removes a combo line. With p null, from the combo dialog's delete button, only the combo row
     * is deleted. With a component p, every other component goes back into the trolley as an
     * ordinary priced line, and the combo row is deleted only if all of them were found and
     * written. Codes 707 and 808 open a block dialog, 707.1 one with the flag true, and others a
     * fatal error.
     */
    private void DeleteTrolleyCombo(final TrolleyItem item, final PROMO_COMBO_PRICE p){
        StatusView(true,"Deleting Combo: <b>" + item.getPromotionNo() + "</b>...");

        Observable.fromCallable(() -> {
            SparseArray<String> sparseArray = new SparseArray<>();

            try {

                String result = "";
                if (p != null) {
                    List<PROMO_COMBO_PRICE> selProduct = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(item.getPromotionNo());

                    List<TrolleyItem> toUpdate = new ArrayList<>();
                    List<String> toDelete = new ArrayList<>();
                    StringBuilder comboError = new StringBuilder();
                    // Each component except p itself is returned: removing B from a combo of A, B
                    // and C puts A and C back at their combo quantities.
                    for (PROMO_COMBO_PRICE pl : selProduct) {
                        if (!(pl.LINKCODE.equalsIgnoreCase(p.LINKCODE) && pl.STOCKCODE.equalsIgnoreCase(p.STOCKCODE) && pl.VARIANTCODE.equalsIgnoreCase(p.VARIANTCODE))) {

                            String stockcode = pl.STOCKCODE;
                            String linkcode = pl.LINKCODE;

                            // A variant component with no codes is resolved from the trolley sub
                            // row; failing that, an error is noted and the search below runs with
                            // blank codes.
                            if (stockcode.isEmpty() && linkcode.isEmpty()) {
                                TrolleyItemSubs ts = sDB.getTrolleyItemSub(item.getRecID(), pl.VARIANTCODE);
                                if (ts != null) {
                                    stockcode = ts.STOCKCODE;
                                    linkcode = ts.LINKCODE;
                                } else {
                                    comboError.append("Failed To Find Variant Item: <b>").append(pl.VARIANTCODE).append(" On ").append(pl.COMBONO).append(" </b><br>");
                                }
                            }

                            StkMaster stkMaster = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, stockcode, linkcode);

                            if (stkMaster != null) {
                                float actualqty, balqty;
                                TrolleyItem tiEdit = null;
                                actualqty = 0;
                                // The quantity is added to any existing editable line for the same
                                // item, so 1 already held plus 2 from the combo makes 3.
                                if (!stkMaster.ScaleItem.equalsIgnoreCase("Y")) {
                                    tiEdit = sDB.getTrolleyItemEditable(stkMaster.StockCode, stkMaster.LinkCode, stkMaster.Barcode, 0, "");
                                    if (tiEdit != null) {
                                        if (tiEdit.getRecID() > 0) {
                                            actualqty = tiEdit.getQuantity();
                                        }
                                    }
                                }

                                actualqty = actualqty + pl.QUANTITY;

                                TrolleyItem trolleyItem = Utils.GetTrolleyItem(stkMaster, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), VATIND, curTxTp.TxTp, actualqty);

                                if (tiEdit != null) {
                                    if (tiEdit.getRecID() > 0) {
                                        trolleyItem.setEditable(tiEdit.getEditable());
                                    }
                                }
                                trolleyItem.setQuantity(actualqty);
                                trolleyItem.setPriceCode((session.ACCOUNT_PRICECODE.isEmpty()) ? PRICECODE : session.ACCOUNT_PRICECODE);
                                trolleyItem.setOldIncl(stkMaster.Incl);
                                trolleyItem.setOldExcl(stkMaster.Excl);
                                trolleyItem.setIncl01(stkMaster.Incl);
                                trolleyItem.setExcl01(stkMaster.Excl);

                                //LoadStockPrice
                                GLOBAL_SESSION.LoadStockPrice(curActivity, APPID,MODULE,session.USERCODE, Utils.getMyVersion(curActivity), trolleyItem, curDebtor);


                                //Recalculate
                                float sqty = sDB.svp_Sum_Item_Quantity(trolleyItem);
                                // The grid is picked using this line's quantity and that quantity
                                // plus the total from svp_Sum_Item_Quantity for the line.
                                float tqty = sqty + trolleyItem.getQuantity();
                                PriceGrid cMaster = LocalUtility.spg_PickLowestPrice(trolleyItem.getQuantity(), tqty);

                                if (cMaster != null) {

                                    // Both VAT branches take the same inclusive and exclusive
                                    // prices; only the line price then follows VATIND.
                                    if (VATIND.equalsIgnoreCase("E")) {
                                        trolleyItem.setIncl(cMaster.PriceIncl);
                                        trolleyItem.setExcl(cMaster.PriceExcl);
                                    } else {
                                        trolleyItem.setIncl(cMaster.PriceIncl);
                                        trolleyItem.setExcl(cMaster.PriceExcl);
                                    }

                                    if (VATIND.equalsIgnoreCase("E")) {
                                        trolleyItem.setPrice(trolleyItem.getExcl());
                                    } else {
                                        trolleyItem.setPrice(trolleyItem.getIncl());
                                    }


                                    // The grid's deal, promotion and free-stock details are copied
                                    // onto the line so later pricing and the slip see them.
                                    trolleyItem.setDEBDeal(cMaster.DebDeal);
                                    trolleyItem.setPromotionNo(cMaster.PromoNo);
                                    trolleyItem.setPromotionCode(cMaster.Code);
                                    trolleyItem.setFreeStockCode(cMaster.FreeStCode);
                                    trolleyItem.setFreeLinkCode(cMaster.FreeLCode);
                                    trolleyItem.setFreeDescription01(cMaster.FreeDescr);
                                    trolleyItem.setFreePerQty(cMaster.FreePer);
                                    trolleyItem.setFreeQuantity(cMaster.FreeQty);

                                    trolleyItem.setPromotion("N");

                                    // Promotion type follows the grid code, ignoring case: DDEAL
                                    // is D, codes starting CONT are C, PROMO is P, SELL S, CSTP T,
                                    // DEP E and ITM I. Any other code leaves the line without a
                                    // promotion.
                                    if (trolleyItem.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                                        trolleyItem.setPromotionType("D");
                                        trolleyItem.setPromotion("Y");
                                        if (gDSupervisor2.isEmpty()) {
                                            gDSupervisor2 = cMaster.DealUser;
                                        }
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "CONT", 0, 4)) {
                                        trolleyItem.setPromotionType("C");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().equalsIgnoreCase("PROMO")) {
                                        trolleyItem.setPromotionType("P");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "SELL", 0, 4)) {
                                        trolleyItem.setPromotionType("S");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "CSTP", 0, 4)) {
                                        trolleyItem.setPromotionType("T");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "DEP", 0, 3)) {
                                        trolleyItem.setPromotionType("E");
                                        trolleyItem.setPromotion("Y");
                                    }

                                    if (trolleyItem.getPromotionCode().regionMatches(true, 0, "ITM", 0, 3)) {
                                        trolleyItem.setPromotionType("I");
                                        trolleyItem.setPromotion("Y");
                                    }

                                } else {
                                    // No grid entry means zero prices on the returned line.
                                    trolleyItem.setIncl(0.00f);
                                    trolleyItem.setExcl(0.00f);
                                    trolleyItem.setPrice(0.00f);
                                }

                                LocalUtility.CalculatePrice(trolleyItem);
                                LocalUtility.CalculateLineTotal(trolleyItem);

                                toUpdate.add(trolleyItem);

                            } else {
                                // A component whose master cannot be found is named in the error,
                                // which stops every write.
                                comboError.append("Failed To Find Stock Item: <b>").append(pl.DESCRIPTION).append(" </b><br>");
                            }
                        }
                    }

                    // Writes happen only after every component has been looked up and priced, and
                    // only when none failed. A failed write is collected as an ERR| entry instead
                    // of stopping the loop.
                    if (comboError.toString().isEmpty())
                    for (TrolleyItem ti : toUpdate) {
                        // A failed write does not stop the loop, so later components are still
                        // written even though the combo row will stay.
                        SparseArray<String> trolley = sDB.updateTrolleyItem(ti, true, true);
                        if (!Utils.Number_Map_String(trolley, 0).equalsIgnoreCase("0")) {
                            comboError.append("ERR| ").append(Utils.Number_Map_String(trolley, 1)).append("<br>");
                        }
                    }

                    // With all writes done, the combo's price rows are reset to GRIDQTY 0 and a
                    // blank STATUS. Otherwise the collected text becomes the error and the combo
                    // row stays.
                    if (comboError.toString().isEmpty()) {
                        for (PROMO_COMBO_PRICE pl : selProduct) {
                            pl.GRIDQTY = 0;
                            pl.STATUS = "";
                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(pl);
                        }
                    } else {
                        result = comboError.toString();
                    }

                }

                if (result.isEmpty()) {
                    // The delete must remove at least one row to count as done.
                    if (sDB.deleteTrolley(item.getRecID()) > 0) {
                        sparseArray.put(0, "0");
                        sparseArray.put(1, "Done!!");
                    } else {
                        sparseArray.put(0, "E-0003");
                        sparseArray.put(1, "Failed To Delete Combo!!");
                    }
                } else {
                    sparseArray.put(0, "E-0003");
                    sparseArray.put(1, "" + result);
                }


            } catch (Exception e) {
                e.printStackTrace();
                sparseArray.put(0, "E-0006");
                sparseArray.put(1, e.getMessage());
            }

            return sparseArray;
        })
                .subscribeOn(Schedulers.io()) // Run on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Run on UI Thread
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> strings) {
                        StatusView(false,"");

                        try {
                            String code = Utils.Number_Map_String(strings, 0);
                            String msg = Utils.Number_Map_String(strings, 1);

                            if (!code.isEmpty()) {
                                switch (code) {
                                    case "0":

                                        //Variant Promo
                                        if (!item.getVariant().isEmpty() && (!item.getPromotionCode().equalsIgnoreCase("DDEAL")) && !item.getPriceChange().equalsIgnoreCase("Y")) {
                                            // After a successful delete the variant promotion and
                                            // combos are recalculated on the main thread before
                                            // the refresh.
                                            LocalUtility.svp_Process_VariantPromo("MINUS", item, sDB, VATIND);
                                        }

                                        //Process Combo
                                        LocalUtility.Process_ComboLines(sDB, VATIND);

                                        RefreshMethod();
                                        break;
                                    // 707 and 808 share one block dialog call; 707.1 passes true
                                    // instead of false.
                                    case "707":
                                    case "808":
                                        BlockDialog(msg,APPID, MODULE,false);
                                        break;
                                    case "707.1":
                                        BlockDialog(msg,APPID,MODULE,true);
                                        break;
                                    default:
                                        FatalError(code,msg);
                                        break;
                                }
                            }else{
                                FatalError("EMPTY_CODE",msg);
                            }
                        }catch (Exception e){
                            FatalError("EXCEPTION",e.getMessage());
                        }

                    }

                    @Override
                    public void onError(final Throwable e) {
                        FatalError("EX",e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * Recomputes loyalty points for every row of resultItems on the main looper, saves each row,
     * and totals them into the header's points_acquired. Because the work is posted, the dialog
     * the caller builds right after is shown first.
     */
    private void CalculatePoints(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            StatusView(true, "Calculating Points...");
            int plist_Points = 0;
            // The default points per whole unit are entry 3 of VIP_Param.
            int loyalty_points = Utils.String2Int(Utils.Number_Map_String(GLOBAL_SESSION.VIP_Param, 3));
            // The document total is rebuilt from zero on each call, so repeated calls do not
            // double it.
            curDocument.points_acquired = 0;

            for (TrolleyItem item : resultItems){
                boolean sgotit = false;
                plist_Points = 0;
                // Reward bands are looked up by stock and link code.
                List<POSVIPRewardDet> loyaltySetup = GLOBAL_SESSION.myDB.getVIPRewards(item.getStockCode(), item.getLinkCode());

                for (POSVIPRewardDet bsDet : loyaltySetup){
                    float q = item.getQuantity();

                    // Every band whose FROMQTY to TOQTY range holds the quantity adds Points times
                    // quantity, truncated to an int: 2 points at quantity 1.75 adds 3. Overlapping
                    // bands all add.
                    if ((bsDet.FROMQTY <= q) && (bsDet.TOQTY >= q)){
                        sgotit =true;
                        //Calculate
                        plist_Points = (int)(plist_Points + (bsDet.Points * q));
                    }
                }

                // With no matching band, the default applies per whole unit: 5 points at quantity
                // 2.7 gives 10.
                if (!sgotit){
                    int i = (int)item.getQuantity();
                    plist_Points = loyalty_points * i;
                }

                // Each row's points are written back to the trolley by record id.
                item.setLoyaltyPnts(plist_Points);
                sDB.updateTrolleyItem_ID(item);

                curDocument.points_acquired += plist_Points;

            }
            StatusView(false,"");
        });
    }
    /**
     * Fetches image URLs for a stock item off the main thread and shows them in a pager. Offline,
     * or after any fetch error, the list stays empty and "No Images Found!!" appears. The title
     * uses the link code when present, else the stock code.
     */
    private void ViewStockImages(final String stockcode, final String linkcode){

        StatusView(true,"Loading <b>Images</b>...");

        Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> imagelist = new ArrayList<>();
                try{

                    if (Utils.isNetworkConnected(curActivity)){
                        imagelist = GLOBAL_SESSION.connection.GetStockImages_URL(APPID,MODULE, session.USERCODE, stockcode,linkcode, 800);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                return imagelist;
            }
        }).subscribeOn(Schedulers.io()) // Run on a background thread
                .observeOn(AndroidSchedulers.mainThread()) // Run on UI Thread
                .subscribe(new Observer<List<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<String> strings) {
                        StatusView(false,"");

                        try{

                            if (!strings.isEmpty()){
                                BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog.setContentView(R.layout.dialog_imageslider);

                                TextView imageTitle = dialog.findViewById(R.id.title);
                                ViewPager viewPager = dialog.findViewById(R.id.viewPage);
                                ImageButton closeButton = dialog.findViewById(R.id.btnClose);
                                closeButton.setOnClickListener(v -> dialog.dismiss());

                                ImageAdapter adapter = new ImageAdapter(curActivity, strings);
                                viewPager.setAdapter(adapter);

                                if (!linkcode.isEmpty()){
                                    imageTitle.setText(Html.fromHtml("CODE: " + linkcode));
                                }else{
                                    imageTitle.setText(Html.fromHtml("CODE: " + stockcode));
                                }

                                dialog.show();


                            }else{
                                ErrorDialog("No Images Found!!");
                            }

                        }catch (Exception e){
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
     * Lists the combo's component price rows from the local database. The bottom button deletes
     * the whole combo row without returning its components, while a row's delete returns every
     * other component as ordinary lines. Both close the dialog once the delete has started.
     */
    protected void ComboDialog(TrolleyItem trolley) {
        try {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_combo_items);
            TextView txtTitle = dialog.findViewById(R.id.title);
            Button btnDelete = dialog.findViewById(R.id.button);
            TextView txtMessage = dialog.findViewById(R.id.message);
            ListView lstItems = dialog.findViewById(R.id.lstItems);
            txtMessage.setText(Html.fromHtml(trolley.getDescription1()));


            // Components are read by the line's promotion number.
            final List<PROMO_COMBO_PRICE> checkItems = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(trolley.getPromotionNo());
            final RecyclerComboItemsAdapter tmpAdapter = new RecyclerComboItemsAdapter(dialog.getContext(), checkItems, VATIND);
            lstItems.setAdapter(tmpAdapter);


            ImageButton imgClose = dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DeleteTrolleyCombo(trolley, null);
                        dialog.dismiss();
                    } catch (Exception e) {
                        msgDialog= Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1);
                        msgDialog.show();
                        dialog.dismiss();
                    }
                }
            });


            tmpAdapter.setOnManipulationClickListner(new RecyclerComboItemsAdapter.ManipulationClickListener() {
                @Override
                public void onDeleteClick(View _view, int Position) {
                    try {
                        PROMO_COMBO_PRICE tmpProm = checkItems.get(Position);
                        if(tmpProm!=null) {
                            // Only a non-null component row starts the partial delete.
                            DeleteTrolleyCombo(trolley, tmpProm);
                            dialog.dismiss();
                        }else {
                            msgDialog= Utils.MessageDialog(curActivity, "Error", "Combo Item Can Not Be Zero!!", 1);
                            msgDialog.show();
                        }
                    } catch (Exception e) {
                        msgDialog= Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1);
                        msgDialog.show();

                    }
                }

                @Override
                public void onUpdateClick(View _view, int Position, float UnitPrice, int Qty) {

                }


            });


            txtTitle.setText(Html.fromHtml("Combo: <b>" + trolley.getPromotionNo() + "</b>"));


            // The soft keyboard is asked to show when the dialog opens.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {

                }
            });
            dialog.show();
        } catch (Exception ex) {
            ErrorDialog(ex.getMessage());
        }
    }






    /**
     * Shows the document summary and menu. Points are recalculated first. Header, Account and VIP
     * buttons appear only when that object exists, and each button dismisses the menu and opens
     * its screen through launchActivity, so results come back to the shared callback.
     */
    protected void DocMenu() {
        try {
            CalculatePoints();

            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_terminal_menu);
            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView txtMsg = dialog.findViewById(R.id.message);
            ImageButton imgClose = dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btnHeaders = dialog.findViewById(R.id.btnHeader);
            Button btnPromotions = dialog.findViewById(R.id.btnPromotions);
            Button btnAccount = dialog.findViewById(R.id.btnAccount);
            Button btnVIP = dialog.findViewById(R.id.btnVIP);
            Button btnSettings = dialog.findViewById(R.id.btnSettings);
            Button btnImport = dialog.findViewById(R.id.btnImport);


            btnVIP.setVisibility(curVIP!=null?View.VISIBLE:View.GONE);

            btnAccount.setVisibility(curDebtor!=null?View.VISIBLE:View.GONE);
            btnHeaders.setVisibility(curDocument!=null?View.VISIBLE:View.GONE);


            btnPromotions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        Intent mainIntent = new Intent(curActivity,PromotionsActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);

                        mainIntent.putExtra("DEBTOR", curDebtor);
                        mainIntent.putExtra("VIP", curVIP);

                        // Promotions receive the current header along with the debtor and member.
                        mainIntent.putExtra("DOCUMENT", curDocument);
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (curDebtor != null) {
                            Intent mainIntent = new Intent(curActivity, DebtorProfileActivity.class);
                            mainIntent.putExtra("MODULE", MODULE);
                            mainIntent.putExtra("APPID", APPID);
                            mainIntent.putExtra("RECORD", curDebtor);
                            launchActivity.launch(mainIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnHeaders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (curDocument != null) {
                            Intent mainIntent = new Intent(curActivity, DOCHEADERActivity.class);
                            mainIntent.putExtra("MODULE", MODULE);
                            mainIntent.putExtra("APPID", APPID);
                            mainIntent.putExtra("RECORD", curDocument);
                            launchActivity.launch(mainIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            btnVIP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        if (curVIP != null) {
                            Intent mainIntent = new Intent(curActivity, VIPProfileActivity.class);
                            mainIntent.putExtra("MODULE", MODULE);
                            mainIntent.putExtra("APPID", APPID);
                            mainIntent.putExtra("RECORD", curVIP);
                            launchActivity.launch(mainIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SettingsActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        // Settings opens with its reset option shown.
                        mainIntent.putExtra("SHOW_RESET", true);
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            btnImport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                        DocImport();
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            // The summary needs curDocument and curPOSTill; a null one throws and the catch shows
            // the error instead of the menu.
            StringBuilder strMsg = new StringBuilder();
            strMsg.append("Till No / Cashier: <b>").append(curDocument.TILLNO).append(" / ").append(curPOSTill.NAME).append("</b><br>");
            strMsg.append("Document No: <b>").append(curDocument.DOCNO).append("</b><br>");
            strMsg.append("Account: <b>").append(curDocument.ACCOUNT).append(" [").append(curDocument.NAME).append("]</b><br>");
            if(curVIP!=null)
                strMsg.append("<b><font color=\"#0000ff\">"+"Loyalty Member: ").append(curVIP.VIPNo+" ["+curVIP.Name+"]").append("</font></b><br>");
            // Open to buy appears only for account sales and returns.
            if ((curDocument.TXTP.equalsIgnoreCase("POSASL")) || (curDocument.TXTP.equalsIgnoreCase("POSART"))){
                strMsg.append("Open To Buy: <b>").append(Utils.formatDecimal(OPEN_TO_BUY)).append("</b><br>");
            }


            txtMsg.setText( Html.fromHtml(strMsg.toString()));
            txtMsg.setVisibility(View.VISIBLE);

            txtTitle.setText(Html.fromHtml("<b>" + curDocument.DETAILS + " " + curDocument.DOCNO + "</b>"));

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }


    /**
     * Offers four import sources, each opening SelectDocumentActivity with a DOC_TYPE of
     * ORDER_QUOT, RECUR, PARK or INVOICE. The chosen document comes back through launchActivity,
     * which imports it into the trolley. The parked-sale button shows only when entry 48 of the
     * user's or the supervisor's MOD_Access is "Y".
     */
    protected void DocImport() {
        try {
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_import_headers);
            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView txtMsg = dialog.findViewById(R.id.message);

            ImageButton imgClose = dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btnOrder = dialog.findViewById(R.id.btnOrder);
            Button btnRecurring = dialog.findViewById(R.id.btRecurringInvoice);
            Button btnPark = dialog.findViewById(R.id.btnPackSale);
            Button btnInvoice = dialog.findViewById(R.id.btnInvoice);


            if (Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,48).equalsIgnoreCase("Y")||Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access_Super,48).equalsIgnoreCase("Y"))
            {
                btnPark.setVisibility( View.VISIBLE);
                btnPark.setEnabled(true);
            }else
            {
                btnPark.setVisibility( View.GONE );
                btnPark.setEnabled(false);
            }


            btnOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "ORDER_QUOT");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });



            btnRecurring.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "RECUR");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


            btnPark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();

                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "PARK");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            btnInvoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        dialog.dismiss();
                        Intent mainIntent = new Intent(curActivity, SelectDocumentActivity.class);
                        mainIntent.putExtra("MODULE", MODULE);
                        mainIntent.putExtra("APPID", APPID);
                        mainIntent.putExtra("USERCODE", session.USERCODE);
                        mainIntent.putExtra("SHOW_RESET", true);
                        mainIntent.putExtra("DOC_TYPE", "INVOICE");
                        launchActivity.launch(mainIntent);
                    } catch (Exception e) {
                        Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The summary here shows only the till and cashier.
            StringBuilder strMsg = new StringBuilder();
            strMsg.append("Till No / Cashier: <b>").append(curDocument.TILLNO).append(" / ").append(curPOSTill.NAME).append("</b><br>");
            txtMsg.setText( Html.fromHtml(strMsg.toString()));
            txtMsg.setVisibility(View.VISIBLE);

            txtTitle.setText(Html.fromHtml("<b>" + "Import Document" + "</b>"));

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }





    /**
     * Final dialog offering Park and Pay. Points are recalculated first. Park is shown when entry
     * 47 or entry 48 of MOD_Access is "Y"; the supervisor's access is not read here.
     */
    protected void DocDone() {
        try {
            CalculatePoints();

            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_terminal_done);
            TextView txtTitle = dialog.findViewById(R.id.title);
            TextView txtMsg = dialog.findViewById(R.id.message);

            ImageButton imgClose = dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btnPark = dialog.findViewById(R.id.btnPark);
            Button btnPay = dialog.findViewById(R.id.btnPay);



            if (Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,48).equalsIgnoreCase("Y")||Utils.Number_Map_String(GLOBAL_SESSION.MOD_Access,47).equalsIgnoreCase("Y"))
            {
                btnPark.setVisibility( View.VISIBLE);
            }else  btnPark.setVisibility( View.GONE );



            btnPark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date dtTmp = new Date();
                    // Parking sets DETAILS to a park text with the till number, clears the payment
                    // date, and takes fresh date and time stamps before ParkDocument.
                    curDocument.DETAILS = "PARK SALE : Till No. : "+curPOSTill.TILLNO;
                    curDocument.PAYMENTDATE = "";
                    curDocument.TRANDATE = Utils.dateFormat.format(dtTmp);
                    curDocument.TRANTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTOMACID = Utils.getMAC_Address(curActivity);
                    curDocument.DTOUSER = TillUser;
                    curDocument.DTOTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTODATE = Utils.dateFormat.format(dtTmp);
                    ParkDocument(curDocument);
                    dialog.dismiss();
                }
            });

            btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date dtTmp = new Date();
                    // Paying resets DETAILS to the transaction description, so text left by an
                    // earlier park attempt is replaced.
                    curDocument.DETAILS = curTxTp.TxTpDesc;
                    curDocument.PAYMENTDATE = "";
                    curDocument.TRANDATE = Utils.dateFormat.format(dtTmp);
                    curDocument.TRANTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTOMACID = Utils.getMAC_Address(curActivity);
                    curDocument.DTOUSER = TillUser;
                    curDocument.DTOTIME = Utils.timeFormat.format(dtTmp);
                    curDocument.DTODATE = Utils.dateFormat.format(dtTmp);
                    PayDocument();
                    dialog.dismiss();
                }
            });


            StringBuilder strMsg = new StringBuilder();
            strMsg.append("Till No / Cashier: <b>").append(curDocument.TILLNO).append(" / ").append(curPOSTill.NAME).append("</b><br>");
            strMsg.append("Document No: <b>").append(curDocument.DOCNO).append("</b><br>");
            strMsg.append("Account: <b>").append(curDocument.ACCOUNT).append(" [").append(curDocument.NAME).append("]</b><br>");
            if(curVIP!=null)
                strMsg.append("<b><font color=\"#0000ff\">"+"Loyalty Member: ").append(curVIP.VIPNo+" ["+curVIP.Name+"]").append("</font></b><br>");
            if ((curDocument.TXTP.equalsIgnoreCase("POSASL")) || (curDocument.TXTP.equalsIgnoreCase("POSART"))){
                strMsg.append("Open To Buy: <b>").append(Utils.formatDecimal(OPEN_TO_BUY)).append("</b><br>");
            }


            txtMsg.setText( Html.fromHtml(strMsg.toString()));
            txtMsg.setVisibility(View.VISIBLE);

            txtTitle.setText(Html.fromHtml("<b>" + curDocument.DETAILS + " " + curDocument.DOCNO + "</b>"));

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Fetches a document of the given type in the background, saves its lines to the local trolley
     * and records the import. The result map holds the code at key 0 and the message at key 1.
     * Code "0" refreshes the trolley; any other code shows an error and then closes the activity.
     */
    private void ImportDocument(DOCHeader Transaction, String DocNo, String DocTxTp) {
        // Offline nothing is fetched and E-0006 is returned.
        StatusView(true, "Please Wait...");

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> sResult = new SparseArray<>();
            DOCHeader cTr = Transaction;

            try {
                if (Utils.isNetworkConnected(curActivity)) {

                    String sAPKVersion = Utils.getMyVersion(curActivity);
                    List<DOCDetails> docDetails = new ArrayList<>();
                    List<DEBRecureDetl> recureDetails = new ArrayList<>();
                    boolean isSupported = true;

                    //Fetch the document from the service according to its type
                    if (DocTxTp.trim().equalsIgnoreCase("POSASL") || DocTxTp.trim().equalsIgnoreCase("POSCSR") ||
                            DocTxTp.trim().equalsIgnoreCase("POSCSH") || DocTxTp.trim().equalsIgnoreCase("POSART")) {

                        // Till sales and returns fetch both the header and the lines for the given
                        // type and number.
                        publishStatus("Getting Header...");
                        cTr = GLOBAL_SESSION.connection.GetDocHeader(APPID, MODULE, session.USERCODE, sAPKVersion, DocTxTp, DocNo);

                        publishStatus("Getting Lines...");
                        docDetails = GLOBAL_SESSION.connection.GetDocumentDetails(APPID, MODULE, session.USERCODE, sAPKVersion, DocTxTp, DocNo);

                    } else if (DocTxTp.trim().equalsIgnoreCase("POSPRK") || DocTxTp.trim().equalsIgnoreCase("ICOCRN")) {
                        // Parked and ICOCRN documents fetch lines by the passed header's own type
                        // and number, so a header is needed on this path; a null one throws and
                        // comes back as E-0006. The passed header is copied as it is.
                        docDetails = GLOBAL_SESSION.connection.GetParkSaleDetails(APPID, MODULE, session.USERCODE, sAPKVersion, Transaction.TXTP, Transaction.DOCNO);
                    } else if (DocTxTp.trim().equalsIgnoreCase("DEBRIN")) {
                        // Recurring documents fetch only lines; with no header, the current
                        // document's totals are not touched.
                        publishStatus("Getting Lines...");
                        recureDetails = GLOBAL_SESSION.connection.GetRecureLines(APPID, MODULE, session.USERCODE, sAPKVersion, DocNo);
                    } else {
                        // Other types return E-0004, and no lines or import record are stored.
                        isSupported = false;
                        sResult.put(0, "E-0004");
                        sResult.put(1, "Document Not Supported!!");
                    }

                    //Copy the header values onto the current document
                    if (cTr != null) {
                        // Header totals and details replace the current document's, and
                        // UNALLOCATED is forced to "N".
                        curDocument.BASETYPE = cTr.BASETYPE;
                        curDocument.BASEREF = cTr.BASEREF;
                        curDocument.DOCDISCOUNT = cTr.DOCDISCOUNT;
                        curDocument.TOTALVAT = cTr.TOTALVAT;
                        curDocument.TOTALEXCL = cTr.TOTALEXCL;
                        curDocument.TOTALINCL = cTr.TOTALINCL;
                        curDocument.TOTALTAXABLE = cTr.TOTALTAXABLE;
                        curDocument.TOTALEXEMPT = cTr.TOTALEXEMPT;
                        curDocument.TOTALCOSTEXCL = cTr.TOTALCOSTEXCL;
                        curDocument.TOTALCOSTINCL = cTr.TOTALCOSTINCL;
                        curDocument.PROFIT = cTr.PROFIT;
                        curDocument.WH = cTr.WH;
                        curDocument.DETAILS = cTr.DETAILS;
                        curDocument.NOTES = cTr.NOTES;
                        curDocument.DELIVERYMETHOD = cTr.DELIVERYMETHOD;
                        curDocument.DELIVERYDATE = cTr.DELIVERYDATE;
                        curDocument.DISPATCH = cTr.DISPATCH;
                        curDocument.UFIELD1 = cTr.UFIELD1;
                        curDocument.UFIELD2 = cTr.UFIELD2;
                        curDocument.UFIELD3 = cTr.UFIELD3;
                        curDocument.UFIELD4 = cTr.UFIELD4;
                        curDocument.UNALLOCATED = "N";
                        curDocument.DocDiscVAT = cTr.DocDiscVAT;
                        curDocument.WEIGHT = cTr.WEIGHT;
                        curDocument.CASES = cTr.CASES;
                        curDocument.PALLETS = cTr.PALLETS;
                        curDocument.DIMENSIONS = cTr.DIMENSIONS;
                        curDocument.DRCR = cTr.DRCR;
                        curDocument.DETAILLINES = cTr.DETAILLINES;
                    }

                    //Save the lines in local DB. (TrolleyItem objects)
                    for (DOCDetails doc : docDetails) {
                        //Do not add free combos as they are automatically added
                        if (!doc.PROMOTIONCODE.equalsIgnoreCase("FREEC")) {
                            // FREEC free combo lines are skipped. Each other line takes the
                            // current warehouse when blank and the account or fallback price code,
                            // is priced from its Excl or Incl by VATIND, and is stored.
                            TrolleyItem item = Utils.GetTrolleyItem(doc);

                            if (item.getWH().isEmpty()) item.setWH(curWH.WH);
                            item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                            //Calculate Item price based on the VAT indicator and calculate line totals
                            if (VATIND.equalsIgnoreCase("E")) item.setPrice(item.getExcl());
                            else item.setPrice(item.getIncl());

                            LocalUtility.CalculatePrice(item);
                            LocalUtility.CalculateLineTotal_LITE(item);
                            sDB.updateTrolleyItem(item, true, true);
                        }
                    }
                    // Recurring lines are stored the same way, without the free-combo filter.
                    for (DEBRecureDetl line : recureDetails) {
                        TrolleyItem item = Utils.GetTrolleyItem(line);
                        if (item.getWH().isEmpty()) item.setWH(curWH.WH);
                        item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                        //Calculate Item price based on the VAT indicator and calculate line totals
                        if (VATIND.equalsIgnoreCase("E")) item.setPrice(item.getExcl());
                        else item.setPrice(item.getIncl());

                        LocalUtility.CalculatePrice(item);
                        LocalUtility.CalculateLineTotal_LITE(item);
                        sDB.updateTrolleyItem(item, true, true);
                    }

                    // An import record of the requested type and number is stored, with the
                    // original type, account and till when a header is known; SaveDocument later
                    // sends these records to SaveSale.
                    if (isSupported) {
                        TrolleyImports cTrolley = new TrolleyImports();
                        cTrolley.TxTp = DocTxTp;
                        cTrolley.DocNo = DocNo;

                        if (cTr != null) {
                            cTrolley.DocTxTp = cTr.TXTP;
                            cTrolley.Account = cTr.ACCOUNT;
                            cTrolley.TillNo = cTr.TILLNO;
                        }

                        sDB.updateTrolleyImport(cTrolley);
                        sResult.put(0, "0");
                        sResult.put(1, "Done");
                    }
                } else {
                    //No Network connection
                    sResult.put(0, "E-0006");
                    sResult.put(1, "No Network Connection Found");
                }
            } catch (Exception ex) {
                sResult.put(0, "E-0006");
                sResult.put(1, ex.getMessage());
            }
            return sResult;
        });

        //Create the relationship between the Thread (Observable) and UI (Observer)
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> arrVal) {
                        //State: Importing Completed
                        StatusView(false, "");

                        try {
                            String ErrNo = Utils.Number_Map_String(arrVal, 0);
                            String ErrDET = Utils.Number_Map_String(arrVal, 1);

                            if (!ErrNo.isEmpty()) {
                                if (ErrNo.equalsIgnoreCase("0")) {
                                    RefreshMethod();
                                } else {
                                    ErrorDialog(ErrDET, new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            Intent iRet = new Intent();
                                            iRet.putExtra("Status", "1");
                                            iRet.putExtra("DEBMASTER", new DEBMaster());
                                            curActivity.setResult(RESULT_OK, iRet);
                                            curActivity.finish();
                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                        }
                                    });
                                }
                            } else {
                                ErrorDialog(ErrDET);
                            }
                        }
                        catch(Exception ex){
                            ErrorDialog(ex.getMessage());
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
     * Builds a parked copy of the sale and sends it through connection.ParkDocument. Trolley rows
     * are expanded as in PayDocument: stocked rows are kept, sub rows become lines, and free stock
     * is added. Any lookup problem is collected and stops the park with E-0006. On success the
     * returned header and lines are parsed and printed as a park slip. The header's number is put
     * back on any failure.
     */
    private void ParkDocument(DOCHeader parkedDoc) {

        StatusView(true,"Please Wait...");
        // Run operation in a background thread
       Observable< SparseArray<String>> docParkObservabl =  Observable.fromCallable(() -> {

            // RETURN PARAMS
            SparseArray<String> retData = new SparseArray<String>();

            // PACK THE DOCUMENT ( Clean Up )
            List<TrolleyItem> curCartDetails = new ArrayList<TrolleyItem>();

            // Serials and payments are read under the number the document had on entry.
            List<TempSerials> curTempSerials = new ArrayList<TempSerials>();
            List<TempPayments> curTempPayments = new ArrayList<TempPayments>();

            // PACK THE HEADER
            DOCHeader myDoc = parkedDoc;
            String vDocNo = myDoc.DOCNO;

            try
            {
                String curVersionCode = Utils.getMyVersion(curActivity);
                // PACK THE HEADER
                Date docDate = new Date();
                String sPDeliverDate = Utils.dateFormat.format(docDate);
                // A blank or negative number is sent blank: "-15" becomes "".
                if (myDoc.DOCNO.isEmpty() || myDoc.DOCNO.startsWith("-")) {
                    myDoc.DOCNO = "";
                }

                // TARGET
                myDoc.VERSION = curVersionCode;
                //CUSTOMER DETAILS
                myDoc.NAME = curDebtor.Name;
                myDoc.ADDRESS1 = curBranch.BRPostAddress1;
                myDoc.ADDRESS2 = curBranch.BRPostAddress2;
                myDoc.ADDRESS3 = curBranch.BRPostAddress3;
                myDoc.ADDRESS4 = curBranch.BRPostAddress4;

                myDoc.CONTACT = curDebtor.Contact;
                myDoc.TELEPHONE = curDebtor.Telephone;

                myDoc.CellPhone = curDebtor.CellPhone;
                myDoc.FAX = curDebtor.Fax;

                myDoc.VATNUMBER = curDebtor.VATNumber;
                //SALES INFO
                myDoc.SALESREP = curRep.RepCode;
                myDoc.WH = curWH.WH;
                myDoc.REFERENCE = curRef;
                //DELIVERY INFO
                myDoc.DELIVERYDATE = sPDeliverDate;
                myDoc.DELIVERYADDRESS1 = curDebtor.BusAddress1;
                myDoc.DELIVERYADDRESS2 = curDebtor.BusAddress2;
                myDoc.DELIVERYADDRESS3 = curDebtor.BusAddress3;
                myDoc.DELIVERYADDRESS4 = curDebtor.BusAddress4;
                //DOCUMENT DETAILS
                myDoc.DRCR = curTxTp.DrCr;
                //HEADER DETAILS
                myDoc.DEPOSIT = 0;
                myDoc.PAID = 0;
                //OTHER INFOMATION
                myDoc.STATUS = "A";
                myDoc.SERVERSTATUS = "N";
                myDoc.InUse = "N";
                myDoc.SERVERDATE = "";
                myDoc.SERVERTIME = "";
                myDoc.SUPERVISOR = gHSupervisor;

                // CLEAN BASKET ROWS
                List<TrolleyItem> myTrolleyRows = sDB.getTrolleyItems("ASC", true);
                // Serials and payments for the old number travel with the parked document.
                curTempSerials = GLOBAL_SESSION.myDB.getDOCSerials(myDoc.CO, myDoc.BRANCH, myDoc.TXTP, vDocNo);
                curTempPayments = GLOBAL_SESSION.myDB.getTempPayment(myDoc.CO, myDoc.BRANCH, myDoc.TXTP, vDocNo);
                curCartDetails.clear();

                String filterError = "";
                StringBuilder sb = new StringBuilder();
                for (TrolleyItem cartItem : myTrolleyRows) {
                    // PICK
                    if (!cartItem.getStockCode().isEmpty()) curCartDetails.add(cartItem);
                    // PACK
                    List<TrolleyItemSubs> myCartItemSubs = sDB.getTrolleyItemSubs(cartItem.getRecID());
                    // lineNo counts the sub rows of this trolley row, including ones whose lookup
                    // fails, and becomes a combo part's split units: the third sub row gets 3.
                    int lineNo = 0;
                    for (TrolleyItemSubs itemSub : myCartItemSubs) {
                        // Update Line Number
                        lineNo = lineNo + 1;
                        // ==============================================================
                        String parkStockCode = itemSub.STOCKCODE;
                        String parkLinkCode = itemSub.LINKCODE;
                        // ==============================================================
                        if (parkStockCode.isEmpty() && parkLinkCode.isEmpty()) {
                            // A variant sub row with no codes is resolved from the trolley's sub
                            // rows; failing that, the error is noted.
                            TrolleyItemSubs myVarItemSub = sDB.getTrolleyItemSub(cartItem.getRecID(), itemSub.VARIANTCODE);
                            if (myVarItemSub != null) {
                                parkStockCode = myVarItemSub.STOCKCODE;
                                parkLinkCode = myVarItemSub.LINKCODE;
                            } else {
                                filterError = "Failed To Find Variant Item: <b>" + itemSub.VARIANTCODE + " On " + itemSub.COMBONO + " </b><br>";
                                sb.append(filterError);
                            }
                        }
                        // Now Find SubItem
                        StkMaster myStockItem = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, parkStockCode, parkLinkCode);
                        if (myStockItem != null) {
                            TrolleyItem curTrolleyItem = Utils.GetTrolleyItem(myStockItem, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), VATIND, myDoc.TXTP, itemSub.QUANTITY);
                            curTrolleyItem.setStockType(itemSub.STOCKTYPE);
                            curTrolleyItem.setStockCode(parkStockCode);
                            curTrolleyItem.setLinkCode(parkLinkCode);

                            curTrolleyItem.setSplitCode(Utils.String2Int(itemSub.SPLITCODE));
                            curTrolleyItem.setVariant(itemSub.VARIANTCODE);
                            curTrolleyItem.setDescription1(itemSub.DESCRIPTION1);
                            curTrolleyItem.setDescription2(itemSub.DESCRIPTION2);
                            curTrolleyItem.setBarcode(itemSub.BARCODE);
                            curTrolleyItem.setPriceCode(itemSub.PRICECODE);
                            curTrolleyItem.setCASES(itemSub.CASES);
                            curTrolleyItem.setPALETTES(itemSub.PALETTES);
                            curTrolleyItem.setWEIGHT(itemSub.WEIGHT);
                            curTrolleyItem.setUnits(itemSub.UNITS);
                            curTrolleyItem.setQuantity(itemSub.QUANTITY);
                            curTrolleyItem.setIncl(itemSub.INCL);
                            curTrolleyItem.setExcl(itemSub.EXCL);
                            curTrolleyItem.setCostIncl(itemSub.COSTINCL);
                            curTrolleyItem.setCostExcl(itemSub.COSTEXCL);
                            curTrolleyItem.setVATRate(itemSub.VATRATE);
                            curTrolleyItem.setSQMBOX(itemSub.SQMBOX);
                            curTrolleyItem.setVATCode(itemSub.VATCODE);
                            curTrolleyItem.setTILESIZE(itemSub.TILESIZE);
                            curTrolleyItem.setTILEGRADE(itemSub.TILEGRADE);
                            curTrolleyItem.setNOOFBOX(itemSub.NOOFBOX);
                            // ================================================================================================
                            // Synchronized Cart Promotion
                            // ================================================================================================
                            curTrolleyItem.setPromotionCode(cartItem.getPromotionCode());
                            curTrolleyItem.setPromotionNo(cartItem.getPromotionNo());
                            curTrolleyItem.setPromotion(cartItem.getPromotion());
                            // -------------------------------------------------------------------------
                            if (cartItem.getPromotionType().equalsIgnoreCase("COMBO") == true) {
                                // -------------------------------------------------------------------------
                                curTrolleyItem.setPromotionType("G");
                                // Combo parts take type G. Their prices and costs come from the
                                // combo price row, looked up by stock and link code and then by
                                // variant code.
                                curTrolleyItem.setSplitUnits(lineNo);
                                // -------------------------------------------------------------------------
                                PROMO_COMBO_PRICE promoComboPrice = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(cartItem.getPromotionNo(), itemSub.STOCKCODE, itemSub.LINKCODE);
                                if (promoComboPrice == null)
                                    promoComboPrice = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(cartItem.getPromotionNo(), itemSub.VARIANTCODE);
                                // -------------------------------------------------------------------------
                                if (promoComboPrice != null) {
                                    curTrolleyItem.setSplitPriceExcl(promoComboPrice.SELLEXCL);
                                    curTrolleyItem.setSplitPriceIncl(promoComboPrice.SELLINCL);
                                    // ----------------------------------------------------------------------------------
                                    curTrolleyItem.setIncl(promoComboPrice.SELLINCL);
                                    curTrolleyItem.setExcl(promoComboPrice.SELLEXCL);
                                    // ----------------------------------------------------------------------------------
                                    curTrolleyItem.setCostIncl(promoComboPrice.COSTINCL);
                                    curTrolleyItem.setCostExcl(promoComboPrice.COSTEXCL);
                                }
                            } else curTrolleyItem.setPromotionType(cartItem.getPromotionType());
                            // ================================================================================================
                            // ================================================================================================
                            if (VATIND.equalsIgnoreCase("E") == true)
                                curTrolleyItem.setPrice(curTrolleyItem.getExcl());
                            else curTrolleyItem.setPrice(curTrolleyItem.getIncl());
                            // ================================================================================================
                            LocalUtility.CalculatePrice(curTrolleyItem);
                            LocalUtility.CalculateLineTotal(curTrolleyItem);
                            // ================================================================================================
                            curCartDetails.add(curTrolleyItem);
                        } else {
                            filterError = "Failed To Find Stock Item: <b>" + itemSub.DESCRIPTION1 + " </b><br>";
                            sb.append(filterError);
                        }
                    }

                        // Handle Free Stock, once per basket row after its sub rows
                        if (!cartItem.getFreeDescription01().isEmpty()) {
                            // Free stock per row is FreeStockQty times the whole number of
                            // FreePerQty lots bought: 7 bought with one free per 3 and a free
                            // quantity of 1 gives 2. A result of zero is reported as an error.
                            int freeUnits = (int) Math.floor(cartItem.getQuantity() / cartItem.getFreePerQty());
                            float stkQty = (cartItem.getFreeStockQty() * freeUnits);
                            // There Must Be Some Stock
                            if (stkQty > 0) {
                                StkMaster freeStockItem = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, cartItem.getFreeStockCode(), cartItem.getFreeLinkCode());
                                if (freeStockItem != null) {
                                    String sWH = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                    TrolleyItem curTrolleyItem = Utils.GetTrolleyItem(freeStockItem, sWH, VATIND, myDoc.TXTP, stkQty);

                                    // Free lines sell at zero but keep their cost, with the
                                    // average cost taken from the master.
                                    curTrolleyItem.setAvgCostIncl(freeStockItem.AvgCostIncl);
                                    curTrolleyItem.FreeItem = "Y";
                                    curTrolleyItem.setPrice(0);
                                    curTrolleyItem.setIncl(0);
                                    curTrolleyItem.setExcl(0);
                                    curTrolleyItem.setLineTotalCostExcl(curTrolleyItem.getCostExcl() * curTrolleyItem.getQuantity());
                                    curTrolleyItem.setLineTotalCostIncl(curTrolleyItem.getCostIncl() * curTrolleyItem.getQuantity());
                                    if (curTrolleyItem.getStockCode() != null && curTrolleyItem.getStockCode().isEmpty() == false) {
                                        LocalUtility.CalculatePrice(curTrolleyItem);
                                        LocalUtility.CalculateLineTotal(curTrolleyItem);
                                        // ================================================================================================
                                        curCartDetails.add(curTrolleyItem);
                                    }
                                } else {
                                    filterError = "Failed To Find Stock Item: <b>" + cartItem.getFreeDescription01() + " </b><br>";
                                    sb.append(filterError);
                                }
                            } else {
                                filterError = "Free Stock Item: <b>" + cartItem.getFreeDescription01() + " </b>'s Quantity Can Not Be ZERO<br>";
                                sb.append(filterError);
                            }
                        }
                }

                // =================================================
                // PACK-UP
                // =================================================
                float myRebate = 0;
                // Totals cover only lines with a stock code. Zero-VAT lines add to exempt and the
                // rest to taxable, both by inclusive line total.
                float myVAT = 0;
                float totIncl = 0;
                float totExcl = 0;
                float totExempt = 0;
                float totTaxable = 0;
                float totalCostExcl = 0;
                float totalCostIncl = 0;
                float prof = 0;
                float totalWeight = 0;
                for (TrolleyItem CR : curCartDetails) {
                    if (!CR.getStockCode().isEmpty()) {
                        myRebate += (CR.getRebAvgAmnt() * CR.getQuantity());
                        myVAT += CR.getLineVAT();

                        totExcl += CR.getLineTotalExcl();
                        totIncl += CR.getLineTotalIncl();

                        totalCostExcl += CR.getLineTotalCostExcl();
                        totalCostIncl += CR.getLineTotalCostIncl();
                        prof += CR.getProfit();
                        totalWeight += CR.getWEIGHT();

                        if (CR.getVATRate() == 0)
                            totExempt += CR.getLineTotalIncl();
                        else
                            totTaxable += CR.getLineTotalIncl();
                    }
                }

                // CHECK FOR FAILED MESSAGES
                if (sb.toString().isEmpty()) {
                    // DOCUMENT LINES
                    myDoc.DETAILLINES = curCartDetails.size();
                    // DOCUMENT TOTALS
                    myDoc.TOTALINCL = Utils.sg_RoundTo(totIncl, 2);
                    // Money totals are rounded to 2 places and weight to 3, and only when no
                    // errors were collected.
                    myDoc.TOTALEXCL = Utils.sg_RoundTo(totExcl, 2);

                    myDoc.TOTALCOSTEXCL = Utils.sg_RoundTo(totalCostExcl, 2);
                    myDoc.TOTALCOSTINCL = Utils.sg_RoundTo(totalCostIncl, 2);

                    myDoc.PROFIT = Utils.sg_RoundTo(prof, 2);
                    myDoc.MANPROFIT = Utils.sg_RoundTo(prof, 2);

                    // TAX OR VAT
                    myDoc.TOTALVAT = Utils.sg_RoundTo(myVAT, 2);
                    myDoc.TOTALEXEMPT = Utils.sg_RoundTo(totExempt, 2);
                    myDoc.TOTALTAXABLE = Utils.sg_RoundTo(totTaxable, 2);

                    myDoc.WEIGHT = Utils.sg_RoundTo(totalWeight, 3);
                    myDoc.TOTALREBAMNT = Utils.sg_RoundTo(myRebate, 2);

                    // =======================================================
                    // Fix This Here For Balances
                    // =======================================================
                    if (myDoc.TXTP.equalsIgnoreCase("POSCSH") == true) {
                        // Cash sales count as fully paid, account sales as fully owed, and POSLBS
                        // pays tendered minus change: 100 tendered with 12 change on 88 leaves 0
                        // owed.
                        myDoc.PAID = myDoc.TOTALINCL;
                        myDoc.BALANCE = 0;
                    } else if (myDoc.TXTP.equalsIgnoreCase("POSASL") == true) {
                        myDoc.PAID = 0;
                        myDoc.BALANCE = myDoc.TOTALINCL;
                    } else if (myDoc.TXTP.equalsIgnoreCase("POSLBS") == true) {
                        myDoc.PAID = myDoc.TENDERED - myDoc.TENDERCHANGE;
                        myDoc.BALANCE = myDoc.TOTALINCL - myDoc.PAID;
                    }
                    // =======================================================
                    if (myDoc.TXTP.equalsIgnoreCase("POSASL") == true || myDoc.TXTP.equalsIgnoreCase("POSART") == true) {
                        // Account types carry no tender amounts.
                        myDoc.CASH = 0;
                        myDoc.CHEQUES = 0;
                        myDoc.CREDITCARDS = 0;
                        myDoc.VOUCHERS = 0;
                        myDoc.TRANSFERS = 0;
                    }
                    // =======================================================

                    // =======================================================
                    // PARK THE DOCUMENT
                    // =======================================================
                    retData = GLOBAL_SESSION.connection.ParkDocument(APPID, MODULE, myDoc, curCartDetails, curTempPayments, curTempSerials, curVersionCode, session.USERCODE);
                    // =======================================================
                    if (Utils.Number_Map_String(retData, 0).equalsIgnoreCase("0") == false)
                        myDoc.DOCNO = vDocNo;
                    // =======================================================
                } else {
                    // Collected lookup errors become the result, and the original number is
                    // restored.
                    retData.put(0, "E-0006");
                    retData.put(1, sb.toString());
                    myDoc.DOCNO = vDocNo;
                }
            }
            catch(Exception B)
            {
                retData.put(0, "E-0006");
                retData.put(1, B.getMessage());
                myDoc.DOCNO = vDocNo;
            }
            return retData;
        });
        docParkObservabl.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> retData) {
                // Handle the result here
                // This will be called when the long-running task completes
                StatusView(false,"");
                StringBuilder sMsg = new StringBuilder();

                try
                {
                    String retError = Utils.Number_Map_String(retData, 0);
                    String retMsg = Utils.Number_Map_String(retData, 1);
                    if (!retError.isEmpty())
                    {
                        if (retError.equalsIgnoreCase("0"))
                        {
                            sMsg.append(retMsg);
                            // Now Update Document
                            // =================================================================================
                            DOCHeader parkedDoc = JSONObjectConvert.JSON2DOCUMENT(new JSONObject(Utils.Number_Map_String(retData, 2)));
                            List curCartDetails = new ArrayList<>();
                            try
                            {
                                JSONArray jsonArray = new JSONArray(Utils.Number_Map_String(retData, 3));
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo_inside = jsonArray.getJSONObject(i);
                                    if (jo_inside != null) curCartDetails.add(JSONObjectConvert.JSON2DETAILS(jo_inside));
                                }
                            }
                            catch(Exception B)
                            {
                                sMsg.append("<br/><font color='#ff0000'><b>").append(B.getMessage()).append("<b></font><br/>");
                            }
                            // =================================================================================
                            PrintingPark("N",sMsg.toString(),parkedDoc,curCartDetails,"3");
                        }
                        else ErrorDialog(retMsg);
                    }
                    else ErrorDialog(retMsg);
                }
                catch(Exception B)
                {
                    ErrorDialog(B.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                // Handle any errors that occurred during the task execution
                // This will be called if an exception is thrown during the task
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
                // Optional: Will be called when the task completes successfully

            }
        });

        // =========================================
    }
    //===================================================================================================================================
    //===================================================================================================================================

    /*
     * Fills in the current document from the session state, expands the trolley
     * lines into the final document lines and totals, then routes the user onward
     * on the result.
     */
    private void PayDocument() {
        // Nothing is saved here. On success, account types go on to SaveDocument, cash sales and
        // returns open PayTerminalActivity with the header, and any other type is refused. Lookup
        // problems return E-0006 with the collected text.
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> resultMap = new SparseArray<>();
            List<TrolleyItem> myFinalitems;
            List<TrolleyItem> dbTempItems;
            float gHWeight = 0;
            float gHTotalZeroRatedSales = 0, gHTotalTaxableSales = 0, gHTotalRebAmnt = 0;
            float gHTotalVATSales = 0, gHTotalExclSales = 0, gHTotalInclSales = 0, gHTotalCostExcl = 0, gHTotalCostIncl = 0, gHTotalProfit = 0;
            StringBuilder missingSubBarcodesMsg = new StringBuilder();

            try {
                String curVersion = Utils.getMyVersion(curActivity);
                StkMaster curStkMaster;

                Date ddd = new Date();
                String ttxnno = "";
                // A blank or negative number is replaced by one generated for the company, branch,
                // type, till, debtor group and CASH; an empty result keeps the old number.
                if (curDocument.DOCNO.isEmpty() || curDocument.DOCNO.startsWith("-")) {
                    String getDocNo = GLOBAL_SESSION.myDB.GenerateDocNo(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.TILLNO, curDebtor.GroupCode, curDocument.CASH);
                    if (!getDocNo.isEmpty())
                        ttxnno = getDocNo;
                }
                if (!ttxnno.isEmpty())
                    curDocument.DOCNO = ttxnno;

                curDocument.TILLNO = curPOSTill.TILLNO;
                curDocument.ACCOUNT = curDebtor.Account;
                curDocument.CASHUPNUMBER = curPOSTill.CASHUPNO;
                curDocument.VERSION = curVersion;
                curDocument.NAME = curDebtor.Name;
                curDocument.ADDRESS1 = curBranch.BRPostAddress1;
                curDocument.ADDRESS2 = curBranch.BRPostAddress2;
                curDocument.ADDRESS3 = curBranch.BRPostAddress3;
                curDocument.ADDRESS4 = curBranch.BRPostAddress4;
                curDocument.CONTACT = curDebtor.Contact;
                curDocument.TELEPHONE = curDebtor.Telephone;
                curDocument.CellPhone = curDebtor.CellPhone;
                curDocument.FAX = curDebtor.Fax;
                curDocument.VATNUMBER = curDebtor.VATNumber;
                curDocument.SALESREP = curRep.RepCode;
                curDocument.WH = curWH.WH;
                curDocument.REFERENCE = curRef;
                curDocument.DELIVERYDATE = Utils.dateFormat.format(ddd);
                curDocument.DELIVERYADDRESS1 = curDebtor.BusAddress1;
                curDocument.DELIVERYADDRESS2 = curDebtor.BusAddress2;
                curDocument.DELIVERYADDRESS3 = curDebtor.BusAddress3;
                curDocument.DELIVERYADDRESS4 = curDebtor.BusAddress4;
                curDocument.DRCR = curTxTp.DrCr;
                curDocument.DEPOSIT = 0;
                curDocument.PAID = 0;
                curDocument.STATUS = "0";
                curDocument.SERVERSTATUS = "N";
                curDocument.InUse = "N";
                curDocument.SERVERDATE = "";
                curDocument.SERVERTIME = "";
                // Notes from the OTP form go onto the header here.
                curDocument.NOTES = gHNotes;
                curDocument.SUPERVISOR = gHSupervisor;

                dbTempItems = sDB.getTrolleyItems("ASC", true);
                GLOBAL_SESSION.myDB.getDOCSerials(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);
                GLOBAL_SESSION.myDB.getTempPayment(curDocument.CO, curDocument.BRANCH, curDocument.TXTP, curDocument.DOCNO);

                myFinalitems = new ArrayList<>();
                for (TrolleyItem titem : dbTempItems) {
                    //Do Not Add Subs Items
                    if (!titem.getStockCode().isEmpty()) {
                        myFinalitems.add(titem);
                    }

                    int splitUnits = 0;
                    //Then process its Subs
                    List<TrolleyItemSubs> trolleySubItems = sDB.getTrolleyItemSubs(titem.getRecID());
                    // splitUnits counts every sub row of the trolley row, including ones that fail
                    // lookup, and becomes a combo part's split units.
                    for (TrolleyItemSubs subitem : trolleySubItems) {
                        splitUnits++;
                        String mySubStockCode = subitem.STOCKCODE;
                        String mySubLinkCode = subitem.LINKCODE;
                        if (mySubStockCode.isEmpty() && mySubLinkCode.isEmpty()) {
                            TrolleyItemSubs mySubItem = sDB.getTrolleyItemSub(titem.getRecID(), subitem.VARIANTCODE);
                            if (mySubItem != null) {
                                mySubStockCode = mySubItem.STOCKCODE;
                                mySubLinkCode = mySubItem.LINKCODE;
                            } else {
                                missingSubBarcodesMsg.append("Failed To Find Variant Item: <b>").append(subitem.VARIANTCODE).append(" On ").append(subitem.COMBONO).append(" </b><br>");
                            }
                        }

                        curStkMaster = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, mySubStockCode, mySubLinkCode);
                        if (curStkMaster != null) {
                            String myPriceCode = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                            TrolleyItem myTItem = Utils.GetTrolleyItem(curStkMaster, myPriceCode, VATIND, curDocument.TXTP, subitem.QUANTITY);
                            myTItem.setStockType(subitem.STOCKTYPE);
                            myTItem.setStockCode(mySubStockCode);
                            myTItem.setLinkCode(mySubLinkCode);
                            myTItem.setSplitCode(Utils.String2Int(subitem.SPLITCODE));
                            myTItem.setVariant(subitem.VARIANTCODE);
                            myTItem.setDescription1(subitem.DESCRIPTION1);
                            myTItem.setDescription2(subitem.DESCRIPTION2);
                            myTItem.setBarcode(subitem.BARCODE);
                            myTItem.setPriceCode(subitem.PRICECODE);
                            myTItem.setCASES(subitem.CASES);
                            myTItem.setPALETTES(subitem.PALETTES);
                            myTItem.setWEIGHT(subitem.WEIGHT);

                            myTItem.setUnits(subitem.UNITS);
                            myTItem.setQuantity(subitem.QUANTITY);
                            myTItem.setIncl(subitem.INCL);
                            myTItem.setExcl(subitem.EXCL);
                            myTItem.setCostIncl(subitem.COSTINCL);
                            myTItem.setCostExcl(subitem.COSTEXCL);
                            myTItem.setVATRate(subitem.VATRATE);
                            myTItem.setSQMBOX(subitem.SQMBOX);
                            myTItem.setVATCode(subitem.VATCODE);
                            myTItem.setTILESIZE(subitem.TILESIZE);
                            myTItem.setTILEGRADE(subitem.TILEGRADE);
                            myTItem.setNOOFBOX(subitem.NOOFBOX);

                            myTItem.setPromotionCode(titem.getPromotionCode());
                            myTItem.setPromotionNo(titem.getPromotionNo());
                            myTItem.setPromotion(titem.getPromotion());
                            // Combo parts take type G and the combo row's prices and costs; other
                            // parts copy the parent's promotion type.
                            if (titem.getPromotionType().equalsIgnoreCase("COMBO")) {
                                myTItem.setPromotionType("G");
                                myTItem.setSplitUnits(splitUnits);// Store the counter as the package unit
                                PROMO_COMBO_PRICE myComboPrice = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(titem.getPromotionNo(), subitem.STOCKCODE, subitem.LINKCODE);
                                if (myComboPrice == null)
                                    myComboPrice = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(titem.getPromotionNo(), subitem.VARIANTCODE);

                                if (myComboPrice != null) {
                                    myTItem.setSplitPriceExcl(myComboPrice.SELLEXCL);
                                    myTItem.setSplitPriceIncl(myComboPrice.SELLINCL);
                                    myTItem.setIncl(myComboPrice.SELLINCL);
                                    myTItem.setExcl(myComboPrice.SELLEXCL);
                                    myTItem.setCostIncl(myComboPrice.COSTINCL);
                                    myTItem.setCostExcl(myComboPrice.COSTEXCL);
                                }
                            } else
                                myTItem.setPromotionType(titem.getPromotionType());

                            // Line price follows VATIND before the line total is worked out.
                            if (VATIND.equalsIgnoreCase("E"))
                                myTItem.setPrice(myTItem.getExcl());
                            else
                                myTItem.setPrice(myTItem.getIncl());
                            LocalUtility.CalculatePrice(myTItem);
                            LocalUtility.CalculateLineTotal(myTItem);
                            myFinalitems.add(myTItem);
                        } else {
                            missingSubBarcodesMsg.append("Failed To Find Stock Item: <b>").append(subitem.DESCRIPTION1).append(" </b><br>");
                        }
                    }

                        // Free stock, once per trolley line after its sub lines
                        if (!titem.getFreeDescription01().isEmpty()) {
                            // Free stock follows the ParkDocument rule: whole lots of FreePerQty
                            // times FreeStockQty, with a zero result reported as an error.
                            int freeCount = (int) Math.floor(titem.getQuantity() / titem.getFreePerQty());
                            float freeQty = titem.getFreeStockQty() * freeCount;

                            if (freeQty > 0) {
                                curStkMaster = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, titem.getFreeStockCode(), titem.getFreeLinkCode());
                                if (curStkMaster != null) {
                                    String myPriceCode = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                    TrolleyItem myTItem = Utils.GetTrolleyItem(curStkMaster, myPriceCode, VATIND, curDocument.TXTP, freeQty);
                                    myTItem.setAvgCostIncl(curStkMaster.AvgCostIncl);
                                    myTItem.FreeItem = "Y";
                                    myTItem.setPrice(0f);
                                    myTItem.setIncl(0f);
                                    myTItem.setExcl(0f);
                                    myTItem.setLineTotalCostExcl(myTItem.getCostExcl() * myTItem.getQuantity());
                                    myTItem.setLineTotalCostIncl(myTItem.getCostIncl() * myTItem.getQuantity());
                                    if (myTItem.getStockCode() != null && !myTItem.getStockCode().isEmpty()) {
                                        LocalUtility.CalculatePrice(myTItem);
                                        LocalUtility.CalculateLineTotal(myTItem);
                                        myFinalitems.add(myTItem);
                                    }
                                } else {
                                    missingSubBarcodesMsg.append("Failed To Find Stock Item: <b>").append(titem.getFreeDescription01()).append(" </b><br>");
                                }
                            } else
                                missingSubBarcodesMsg.append("Free Stock Item: <b>").append(titem.getFreeDescription01()).append(" </b>'s Quantity Can Not Be ZERO<br>");
                        }
                }

                // Sum the document totals over the stocked lines
                for (TrolleyItem finalItem : myFinalitems) {
                    // Only lines with a stock code add to the totals.
                    if (!finalItem.getStockCode().isEmpty()) {
                        gHTotalRebAmnt += finalItem.getRebAvgAmnt() * finalItem.getQuantity();
                        gHTotalVATSales += finalItem.getLineVAT();
                        gHTotalExclSales += finalItem.getLineTotalExcl();
                        gHTotalInclSales += finalItem.getLineTotalIncl();
                        gHTotalCostExcl += finalItem.getLineTotalCostExcl();
                        gHTotalCostIncl += finalItem.getLineTotalCostIncl();
                        gHTotalProfit += finalItem.getProfit();
                        gHWeight += finalItem.getWEIGHT();
                        if (finalItem.getVATRate() == 0f)
                            gHTotalZeroRatedSales += finalItem.getLineTotalIncl();
                        else
                            gHTotalTaxableSales += finalItem.getLineTotalIncl();
                    }
                }

                // Header totals are set only when every sub row and free item resolved; otherwise
                // the collected text is returned as E-0006.
                if (missingSubBarcodesMsg.toString().isEmpty()) {
                    curDocument.DETAILLINES = myFinalitems.size();

                    gHTotalInclSales = Utils.sg_RoundTo(gHTotalInclSales, 2);
                    gHTotalExclSales = Utils.sg_RoundTo(gHTotalExclSales, 2);
                    gHTotalCostExcl = Utils.sg_RoundTo(gHTotalCostExcl, 2);
                    gHTotalCostIncl = Utils.sg_RoundTo(gHTotalCostIncl, 2);
                    gHTotalProfit = Utils.sg_RoundTo(gHTotalProfit, 2);
                    curDocument.TOTALINCL = gHTotalInclSales;
                    curDocument.TOTALEXCL = gHTotalExclSales;
                    curDocument.TOTALCOSTEXCL = gHTotalCostExcl;
                    curDocument.TOTALCOSTINCL = gHTotalCostIncl;
                    curDocument.PROFIT = gHTotalProfit;
                    curDocument.MANPROFIT = gHTotalProfit;
                    curDocument.TOTALVAT = Utils.sg_RoundTo(gHTotalVATSales, 2);
                    curDocument.TOTALEXEMPT = Utils.sg_RoundTo(gHTotalZeroRatedSales, 2);
                    curDocument.TOTALTAXABLE = Utils.sg_RoundTo(gHTotalTaxableSales, 2);
                    curDocument.WEIGHT = Utils.sg_RoundTo(gHWeight, 3);
                    curDocument.TOTALREBAMNT = Utils.sg_RoundTo(gHTotalRebAmnt, 2);

                    if (curDocument.TXTP.equalsIgnoreCase("POSCSH")) {
                        curDocument.PAID = curDocument.TOTALINCL;
                        curDocument.BALANCE = 0f;
                    }
                    if (curDocument.TXTP.equalsIgnoreCase("POSASL")) {
                        curDocument.PAID = 0f;
                        curDocument.BALANCE = curDocument.TOTALINCL;
                    }
                    if (curDocument.TXTP.equalsIgnoreCase("POSLBS")) {
                        curDocument.PAID = curDocument.TENDERED - curDocument.TENDERCHANGE;
                        curDocument.BALANCE = curDocument.TOTALINCL - curDocument.PAID;
                    }

                    // Account types also clear the four tender amounts.
                    if (curDocument.TXTP.equalsIgnoreCase("POSASL") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                        curDocument.CASH = 0;
                        curDocument.CHEQUES = 0;
                        curDocument.CREDITCARDS = 0;
                        curDocument.VOUCHERS = 0;
                        curDocument.TRANSFERS = 0;
                        curDocument.TENDERAMOUNT1 = 0;
                        curDocument.TENDERAMOUNT2 = 0;
                        curDocument.TENDERAMOUNT3 = 0;
                        curDocument.TENDERAMOUNT4 = 0;
                    }

                    resultMap.put(0, "0");
                    resultMap.put(1, "Ready");
                } else {
                    resultMap.put(0, "E-0006");
                    resultMap.put(1, missingSubBarcodesMsg.toString());
                }
            } catch (Exception ex) {
                resultMap.put(0, "E-0006");
                resultMap.put(1, ex.getMessage());
            }

            return resultMap;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> result) {
                StatusView(false, "");
                try {
                    String errCode = Utils.Number_Map_String(result, 0);
                    String errMsg = Utils.Number_Map_String(result, 1);
                    if (!errCode.isEmpty()) {
                        if (errCode.equalsIgnoreCase("0")) {
                            // POSASL and POSART save straight away. POSCSH and POSCSR open the pay
                            // screen, whose result returns to launchActivity. Other types are
                            // refused.
                            if (curDocument.TXTP.equalsIgnoreCase("POSASL") || curDocument.TXTP.equalsIgnoreCase("POSART"))
                                SaveDocument(curDocument);
                            else if (curDocument.TXTP.equalsIgnoreCase("POSCSH") || curDocument.TXTP.equalsIgnoreCase("POSCSR")) {
                                Intent bintent = new Intent(curActivity, PayTerminalActivity.class);
                                bintent.putExtra("POSTILL", curPOSTill);
                                bintent.putExtra("USERGROUP", curUserGroup);
                                bintent.putExtra("USER", curUser);
                                bintent.putExtra("ACCOUNT", curDebtor);
                                bintent.putExtra("REP", curRep);
                                bintent.putExtra("WH", curWH);
                                bintent.putExtra("VIP", curVIP);
                                bintent.putExtra("TXTP", curTxTp);
                                bintent.putExtra("DOCUMENT", curDocument);
                                bintent.putExtra("BRANCH", curBranch);
                                bintent.putExtra("COMPANY", curCompany);
                                bintent.putExtra("SUPERVISOR", gHSupervisor);
                                bintent.putExtra("TILLUSER", TillUser);
                                launchActivity.launch(bintent);
                            } else
                                ErrorDialog("Not Supported!");
                        } else {
                            ErrorDialog(errMsg);
                        }
                    } else {
                        ErrorDialog(errMsg);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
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

    // Builds the document header and totals from the trolley, checks the payment,
    // saves the sale on a background thread and prints it on success.
    private void SaveDocument(DOCHeader myDOC) {

        // The number on entry is kept, restored on every failure path, and used to look up serials
        // and payments. Lines are expanded as in PayDocument and totals rounded. FINALTOTAL is set
        // equal to TOTALINCL, and the sale goes to SaveSale only after the tender check passes.
        StatusView(true, "Saving To The Server...");
        Observable.fromCallable(() -> {
                            SparseArray<String> Result = new SparseArray<>();
                            String OldDocNo = myDOC.DOCNO;

                            try {

                                float myTotalIncl = 0, myTotalExcl = 0, myTotalVAT = 0, myTotalCostIncl = 0,
                                        myTotalCostExcl = 0, myTotalZeroITEMS = 0, myTotalTaxableITEMS = 0,
                                        myProfit = 0, myWeight = 0, myTotalRebAmnt = 0;

                                String Version = Utils.getMyVersion(curActivity);
                                Date aDate = new Date();
                                if ((myDOC.DOCNO.isEmpty()) || (myDOC.DOCNO.startsWith("-"))) {
                                    myDOC.DOCNO = "";
                                }

                                myDOC.TILLNO = curPOSTill.TILLNO;
                                myDOC.ACCOUNT = curDebtor.Account;
                                myDOC.CASHUPNUMBER = curPOSTill.CASHUPNO;
                                myDOC.VERSION = Version;
                                myDOC.NAME = curDebtor.Name;
                                myDOC.ADDRESS1 = curBranch.BRPostAddress1;
                                myDOC.ADDRESS2 = curBranch.BRPostAddress2;
                                myDOC.ADDRESS3 = curBranch.BRPostAddress3;
                                myDOC.ADDRESS4 = curBranch.BRPostAddress4;
                                myDOC.CONTACT = curDebtor.Contact;
                                myDOC.TELEPHONE = curDebtor.Telephone;
                                myDOC.CellPhone = curDebtor.CellPhone;
                                myDOC.FAX = curDebtor.Fax;
                                myDOC.VATNUMBER = curDebtor.VATNumber;
                                myDOC.SALESREP = curRep.RepCode;
                                myDOC.WH = curWH.WH;
                                myDOC.REFERENCE = curRef;
                                myDOC.DELIVERYDATE = Utils.dateFormat.format(aDate);
                                myDOC.DELIVERYADDRESS1 = curDebtor.BusAddress1;
                                myDOC.DELIVERYADDRESS2 = curDebtor.BusAddress2;
                                myDOC.DELIVERYADDRESS3 = curDebtor.BusAddress3;
                                myDOC.DELIVERYADDRESS4 = curDebtor.BusAddress4;
                                myDOC.DRCR = curTxTp.DrCr;
                                myDOC.DEPOSIT = 0F;
                                myDOC.PAID = 0F;
                                myDOC.STATUS = "0";
                                myDOC.SERVERSTATUS = "N";
                                myDOC.InUse = "N";
                                myDOC.SERVERDATE = "";
                                myDOC.SERVERTIME = "";
                                myDOC.SUPERVISOR = gHSupervisor;
                                // The source branch follows the header's branch.
                                myDOC.SourceBranch = myDOC.BRANCH;

                                // Import records of documents brought in are sent with the sale.
                                List<TrolleyItem> myTrolleyItems = sDB.getTrolleyItems("ASC", true);
                                List<TrolleyImports> myTrolleyImports = sDB.getTrolleyImports();

                                List<TempSerials> myDocSerials = GLOBAL_SESSION.myDB.getDOCSerials(myDOC.CO,
                                        myDOC.BRANCH, myDOC.TXTP, OldDocNo);

                                List<TempPayments> myTempPayments = GLOBAL_SESSION.myDB.getTempPayment(
                                        myDOC.CO, myDOC.BRANCH, myDOC.TXTP, OldDocNo);

                                List<TrolleyItem> myFinalTrolleyItems = new ArrayList<>();

                                StringBuilder Errors = new StringBuilder();
                                for (TrolleyItem myItem : myTrolleyItems) {
                                    if (!myItem.getStockCode().isEmpty()) {
                                        myFinalTrolleyItems.add(myItem);
                                    }

                                    //<editor-fold defaultstate="collapsed" desc="Get Variants">
                                    List<TrolleyItemSubs> myTrolleyItemSubs = sDB.getTrolleyItemSubs(myItem.getRecID());
                                    int i = 0;
                                    for (TrolleyItemSubs curItem : myTrolleyItemSubs) {
                                        i++;
                                        String stockCode = curItem.STOCKCODE, linkCode = curItem.LINKCODE;
                                        if ((stockCode.isEmpty()) && (linkCode.isEmpty())) {
                                            TrolleyItemSubs myTI = sDB.getTrolleyItemSub(myItem.getRecID(), curItem.VARIANTCODE);
                                            if (myTI != null) {
                                                stockCode = myTI.STOCKCODE;
                                                linkCode = myTI.LINKCODE;
                                            } else {
                                                Errors.append("Failed To Find Variant Item: <b>").append(curItem.VARIANTCODE).append(" On ").append(curItem.COMBONO).append(" </b><br>");
                                            }
                                        }

                                        String Version1 = Utils.getMyVersion(curActivity);
                                        StkMaster Item = GLOBAL_SESSION.connection.SearchStkMaster(
                                                APPID, MODULE, Version1, session.USERCODE, stockCode, linkCode);
                                        if (Item != null) {

                                            String TillNo = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                            TrolleyItem myNewRec = Utils.GetTrolleyItem(Item, TillNo, VATIND, myDOC.TXTP,
                                                    curItem.QUANTITY);
                                            myNewRec.setStockType(curItem.STOCKTYPE);
                                            // The codes resolved from the variant lookup above are
                                            // stored, so a resolved sub gets its stock code.
                                            myNewRec.setStockCode(stockCode);
                                            myNewRec.setLinkCode(linkCode);
                                            myNewRec.setSplitCode(Utils.String2Int(curItem.SPLITCODE));
                                            myNewRec.setVariant(curItem.VARIANTCODE);
                                            myNewRec.setDescription1(curItem.DESCRIPTION1);
                                            myNewRec.setDescription2(curItem.DESCRIPTION2);
                                            myNewRec.setBarcode(curItem.BARCODE);
                                            myNewRec.setPriceCode(curItem.PRICECODE);
                                            myNewRec.setCASES(curItem.CASES);
                                            myNewRec.setPALETTES(curItem.PALETTES);
                                            myNewRec.setWEIGHT(curItem.WEIGHT);
                                            myNewRec.setUnits(curItem.UNITS);
                                            myNewRec.setQuantity(curItem.QUANTITY);
                                            myNewRec.setIncl(curItem.INCL);
                                            myNewRec.setExcl(curItem.EXCL);
                                            myNewRec.setCostIncl(curItem.COSTINCL);
                                            myNewRec.setCostExcl(curItem.COSTEXCL);
                                            myNewRec.setVATRate(curItem.VATRATE);
                                            myNewRec.setSQMBOX(curItem.SQMBOX);
                                            myNewRec.setVATCode(curItem.VATCODE);
                                            myNewRec.setTILESIZE(curItem.TILESIZE);
                                            myNewRec.setTILEGRADE(curItem.TILEGRADE);
                                            myNewRec.setNOOFBOX(curItem.NOOFBOX);
                                            myNewRec.setPromotionCode(myItem.getPromotionCode());
                                            myNewRec.setPromotionNo(myItem.getPromotionNo());
                                            myNewRec.setPromotion(myItem.getPromotion());

                                            if (myItem.getPromotionType().equalsIgnoreCase("COMBO")) {
                                                myNewRec.setPromotionType("G");
                                                myNewRec.setSplitUnits(i);
                                                PROMO_COMBO_PRICE myPriceRec = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(
                                                        myItem.getPromotionNo(), curItem.STOCKCODE, curItem.LINKCODE);
                                                if (myPriceRec == null) {
                                                    myPriceRec = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(
                                                            myItem.getPromotionNo(), curItem.VARIANTCODE);
                                                }

                                                if (myPriceRec != null) {
                                                    myNewRec.setSplitPriceExcl(myPriceRec.SELLEXCL);
                                                    myNewRec.setSplitPriceIncl(myPriceRec.SELLINCL);
                                                    myNewRec.setIncl(myPriceRec.SELLINCL);
                                                    myNewRec.setExcl(myPriceRec.SELLEXCL);
                                                    myNewRec.setCostIncl(myPriceRec.COSTINCL);
                                                    myNewRec.setCostExcl(myPriceRec.COSTEXCL);
                                                }
                                            } else {
                                                myNewRec.setPromotionType(myItem.getPromotionType());
                                            }

                                            if (VATIND.equalsIgnoreCase("E")) {
                                                myNewRec.setPrice(myNewRec.getExcl());
                                            } else {
                                                myNewRec.setPrice(myNewRec.getIncl());
                                            }

                                            LocalUtility.CalculatePrice(myNewRec);
                                            LocalUtility.CalculateLineTotal(myNewRec);

                                            myFinalTrolleyItems.add(myNewRec);

                                        } else {
                                            Errors.append("Failed To Find Stock Item: <b>").append(curItem.DESCRIPTION1).append(" </b><br>");
                                        }
                                    }

                                        //<editor-fold defaultstate="collapsed" desc="Get Free Item (once per trolley line, after its sub lines)">
                                        if (!myItem.getFreeDescription01().isEmpty()) {

                                            // reps is the number of whole FreePerQty lots in the
                                            // line's quantity.
                                            int reps = (int) Math.floor(myItem.getQuantity() / myItem.getFreePerQty());

                                            float myQty = myItem.getFreeStockQty() * reps;

                                            if (myQty > 0) {
                                                String FreeVersion = Utils.getMyVersion(curActivity);
                                                StkMaster FreeStock = GLOBAL_SESSION.connection.SearchStkMaster(
                                                        APPID, MODULE, FreeVersion, session.USERCODE, myItem.getFreeStockCode(),
                                                        myItem.getFreeLinkCode());

                                                if (FreeStock != null) {

                                                    String TillNo = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                                    TrolleyItem myNewRec = Utils.GetTrolleyItem(FreeStock, TillNo, VATIND, myDOC.TXTP, myQty);
                                                    myNewRec.setAvgCostIncl(FreeStock.AvgCostIncl); // Set Free Cost To Avg Cost
                                                    myNewRec.FreeItem = "Y";
                                                    myNewRec.setPrice(0);
                                                    myNewRec.setIncl(0);
                                                    myNewRec.setExcl(0);
                                                    myNewRec.setLineTotalCostExcl(myNewRec.getCostExcl() * myNewRec.getQuantity());
                                                    myNewRec.setLineTotalCostIncl(myNewRec.getCostIncl() * myNewRec.getQuantity());

                                                    if (myNewRec.getStockCode() != null) {
                                                        if (!myNewRec.getStockCode().isEmpty()) {
                                                            LocalUtility.CalculatePrice(myNewRec);
                                                            LocalUtility.CalculateLineTotal(myNewRec);

                                                            myFinalTrolleyItems.add(myNewRec);
                                                        }
                                                    }
                                                } else {
                                                    Errors.append("Failed To Find Stock Item: <b>").append(myItem.getFreeDescription01()).append(" </b><br>");
                                                }
                                            } else {
                                                Errors.append("Free Stock Item: <b>").append(myItem.getFreeDescription01()).append(" </b>'s Quantity Can Not Be ZERO<br>");
                                            }
                                        }
                                        //</editor-fold>
                                    //</editor-fold>
                                }

                                for (TrolleyItem myItem : myFinalTrolleyItems) {
                                    if (!myItem.getStockCode().isEmpty()) {

                                        myTotalRebAmnt += myItem.getRebAvgAmnt() * myItem.getQuantity();

                                        myTotalVAT += myItem.getLineVAT();
                                        myTotalExcl += myItem.getLineTotalExcl();
                                        myTotalIncl += myItem.getLineTotalIncl();

                                        myTotalCostExcl += myItem.getLineTotalCostExcl();
                                        myTotalCostIncl += myItem.getLineTotalCostIncl();
                                        myProfit += myItem.getProfit();
                                        myWeight += myItem.getWEIGHT();
                                        // Get Taxables
                                        if (myItem.getVATRate() == 0.0f) {
                                            myTotalZeroITEMS += myItem.getLineTotalIncl();
                                        } else {
                                            myTotalTaxableITEMS += myItem.getLineTotalIncl();
                                        }
                                    }
                                }

                                // Totals are written only when no lookup problem was collected;
                                // otherwise E-0006 carries the text.
                                if (Errors.toString().isEmpty()) {
                                    myDOC.DETAILLINES = myFinalTrolleyItems.size();

                                    myDOC.TOTALINCL = Utils.sg_RoundTo(myTotalIncl, 2);
                                    myDOC.FINALTOTAL = Utils.sg_RoundTo(myTotalIncl, 2);
                                    myDOC.TOTALEXCL = Utils.sg_RoundTo(myTotalExcl, 2);
                                    myDOC.TOTALCOSTEXCL = Utils.sg_RoundTo(myTotalCostExcl, 2);
                                    myDOC.TOTALCOSTINCL = Utils.sg_RoundTo(myTotalCostIncl, 2);
                                    myDOC.PROFIT = Utils.sg_RoundTo(myProfit, 2);
                                    myDOC.MANPROFIT = Utils.sg_RoundTo(myProfit, 2);
                                    myDOC.TOTALVAT = Utils.sg_RoundTo(myTotalVAT, 2);
                                    myDOC.TOTALEXEMPT = Utils.sg_RoundTo(myTotalZeroITEMS, 2);
                                    myDOC.TOTALTAXABLE = Utils.sg_RoundTo(myTotalTaxableITEMS, 2);
                                    myDOC.WEIGHT = Utils.sg_RoundTo(myWeight, 3);
                                    myDOC.TOTALREBAMNT = Utils.sg_RoundTo(myTotalRebAmnt, 2);

                                    // Amount checked against the final total; account sales count as fully paid
                                    float myTendered = myDOC.TENDERED;

                                    //<editor-fold defaultstate="collapsed" desc="Checks">
                                    if (myDOC.TXTP.equalsIgnoreCase("POSCSH")) {
                                        myDOC.PAID = myDOC.TOTALINCL;
                                        myDOC.BALANCE = 0F;
                                    }
                                    if (myDOC.TXTP.equalsIgnoreCase("POSASL")) {
                                        myDOC.PAID = 0F;
                                        myDOC.BALANCE = myDOC.TOTALINCL;
                                    }
                                    if (myDOC.TXTP.equalsIgnoreCase("POSLBS")) {
                                        myDOC.PAID = myDOC.TENDERED - myDOC.TENDERCHANGE;
                                        myDOC.BALANCE = (myDOC.TOTALINCL - myDOC.PAID);
                                    }
                                    // Aged balances are copied only when SetupPage fetched them.
                                    if (curDEBBalance != null) {
                                        myDOC.DCURR = curDEBBalance.DCurr;
                                        myDOC.D030 = curDEBBalance.D030;
                                        myDOC.D060 = curDEBBalance.D060;
                                        myDOC.D090 = curDEBBalance.D090;
                                        myDOC.D120 = curDEBBalance.D120;
                                        myDOC.D150 = curDEBBalance.D150;
                                        myDOC.D180 = curDEBBalance.D180;
                                        myDOC.DOVER = curDEBBalance.DOver;
                                    }

                                    // Account types clear the tenders and count the full total as
                                    // tendered.
                                    if ((myDOC.TXTP.equalsIgnoreCase("POSASL")) ||
                                            (myDOC.TXTP.equalsIgnoreCase("POSART"))) {
                                        myDOC.CASH = 0.00f;
                                        myDOC.CHEQUES = 0.00f;
                                        myDOC.CREDITCARDS = 0.00f;
                                        myDOC.VOUCHERS = 0.00f;
                                        myDOC.TRANSFERS = 0.00f;
                                        myTendered = myDOC.TOTALINCL;
                                    }

                                    // After rounding both to 2 places, a tendered amount below the
                                    // final total stops the save with E-0001: 50.00 tendered on
                                    // 55.20 fails, and the message shows tendered minus change.
                                    // Otherwise the header, lines, payments, serials, imports,
                                    // debtor group, pre-authorisation id and empties flag go to
                                    // SaveSale.
                                    if (!(Utils.sg_RoundTo(myTendered, 2) >= Utils.sg_RoundTo(myDOC.FINALTOTAL, 2))) {
                                        Result.put(0, "E-0001");
                                        Result.put(1, "Sorry, Insufficient Payment["
                                                + Utils.formatDecimal(Utils.sg_RoundTo(myTendered - myDOC.TENDERCHANGE, 2)) + "]!!");

                                        myDOC.DOCNO = OldDocNo;

                                        return Result;
                                    }
                                    //</editor-fold>

                                    Result = GLOBAL_SESSION.mzansi.SaveSale(myDOC, myFinalTrolleyItems, myTempPayments,
                                            myDocSerials, myTrolleyImports, curDebtor.GroupCode, preauthrecid,
                                            gEmptiesTill ? "Y" : "N", Version, session.USERCODE);

                                } else {
                                    Result.put(0, "E-0006");
                                    Result.put(1, Errors.toString());

                                    myDOC.DOCNO = OldDocNo;
                                }

                            } catch (Exception ex) {
                                Result.put(0, "E-0006");
                                Result.put(1, ex.getMessage());

                                myDOC.DOCNO = OldDocNo;
                            }

                            // Any non-"0" result, from SaveSale too, restores the original number.
                            if (!Utils.Number_Map_String(Result, 0).equalsIgnoreCase("0")) {
                                myDOC.DOCNO = OldDocNo;
                            }

                            return Result;
                        }).subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(SparseArray<String> s) {

                                StatusView(false, "");

                                try {
                                    String errorCode = Utils.Number_Map_String(s, 0);
                                    final String message = Utils.Number_Map_String(s, 1);

                                    if (!errorCode.isEmpty()) {

                                        if (errorCode.equalsIgnoreCase("0")) {
                                            // The saved header, lines, payments, serials and
                                            // vouchers are reloaded locally by the header's keys
                                            // as they stand after SaveSale. Change above zero is
                                            // shown first in the print message.
                                            DOCHeader myDOC1 = GLOBAL_SESSION.myDB.getDOCHeader_DOCNO(
                                                    myDOC.CO, myDOC.BRANCH,
                                                    myDOC.DOCNO, myDOC.TXTP);

                                            StringBuilder aMessage = new StringBuilder();

                                            if (myDOC1.TENDERCHANGE > 0F) {
                                                aMessage.append("<h3>Change: ").append(Utils.formatDecimal(myDOC1.TENDERCHANGE)).append("</h3><br/>");
                                            }

                                            aMessage.append(message);

                                            List<DOCDetails> myDOCDetails = GLOBAL_SESSION.myDB.getDOCDetails(myDOC.CO, myDOC.BRANCH, myDOC.TXTP, myDOC.DOCNO);
                                            List<TempPayments> myTempPayments = GLOBAL_SESSION.myDB.getTempPayment(myDOC.CO, myDOC.BRANCH, myDOC.TXTP, myDOC.DOCNO);
                                            List<TempSerials> myDocSerials = GLOBAL_SESSION.myDB.getDOCSerials(myDOC.CO, myDOC.BRANCH, myDOC.TXTP, myDOC.DOCNO);
                                            List<POSVoucher> myPOSVouchers = GLOBAL_SESSION.myDB.getPOSVouchers(myDOC.CO, myDOC.BRANCH, myDOC.TXTP, myDOC.DOCNO);

                                            PrintingSale("N", aMessage.toString(), myDOC1, myDOCDetails, myTempPayments, myDocSerials, myPOSVouchers);

                                        } else {
                                            ErrorDialog(message);
                                        }

                                    } else {
                                        ErrorDialog(message);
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
     * Shows a loader that swallows the back key, builds the sale slip and one slip per voucher off
     * the main thread, then starts PrintLoop at the first slip. A build error is shown first and
     * then leads straight to the loop's closing step, so the screen still ends as a completed
     * sale.
     */
    private void PrintingSale(String printerName, String docStatus, DOCHeader myDOC, List<DOCDetails> details, List<TempPayments> payments, List<TempSerials> serials, List<POSVoucher> vouchers) {
        final BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        xDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        final TextView txtMessage = xDialog.findViewById(R.id.StatusMessage);

        ImageButton btnClose = xDialog.findViewById(R.id.btnClose);
        btnClose.setVisibility(View.GONE);

        txtMessage.setText(Html.fromHtml("Printing The Slip..."));
        xDialog.show();

        mySlips = new ArrayList<>();

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                if (myDOC != null) {
                    String btw_title = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 109);
                    // The slip title is entry 109 of BR_Param.
                    StringBuilder sbString = LitePrinter.Sale_Slip(1, myDOC.TOTALVAT, printerName, myDOC, details, curPOSTill, curBranch, curCompany, curRep, btw_title, GLOBAL_SESSION.PRINTER_DEVICE);
                    mySlips.add(sbString);
                    // The printer helper is created on first use with the activity's print service
                    // and callback.
                    if (myPrinter == null)
                        myPrinter = new MyPrinter(curActivity, woyouService, callback);

                    for (POSVoucher p : vouchers) {
                        StringBuilder sbString2 = myPrinter.MyVoucher(0, printerName, p, curPOSTill, curBranch, curCompany, curRep, GLOBAL_SESSION.PRINTER_DEVICE);
                        mySlips.add(sbString2);
                    }
                }
                result.put(0, "0");
                result.put(1, "Ready");
            } catch (Exception e) {
                e.printStackTrace();
                result.put(0, "E-PRINT");
                result.put(1, "Exception: " + e.getMessage());
            }

            return result;
        });
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> res) {
                        StatusView(false, "");
                        try {
                            // On success the loop starts at the first slip. On failure the error
                            // is shown and, once it is closed, the cursor is set to mySlips.size(),
                            // past the last built slip. For example, with 3 slips that is 3.
                            if (Utils.Number_Map_String(res, 0).equalsIgnoreCase("0")) {
                                print_line = 0;
                                PrintLoop(myDOC.DOCNO, docStatus);
                            } else {
                                ErrorDialog(Utils.Number_Map_String(res, 1), new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size();
                                        PrintLoop(myDOC.DOCNO, docStatus);
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        print_line = mySlips.size();
                                        PrintLoop(myDOC.DOCNO, docStatus);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();
                                    PrintLoop(myDOC.DOCNO, docStatus);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size();
                                    PrintLoop(myDOC.DOCNO, docStatus);
                                }
                            });
                        }
                        // The loader is dismissed at the end of this handler, after PrintLoop has
                        // been called.
                        xDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                print_line = mySlips.size();
                                PrintLoop(myDOC.DOCNO, docStatus);
                            }

                            @Override
                            public void onError(Throwable t) {
                                print_line = mySlips.size();
                                PrintLoop(myDOC.DOCNO, docStatus);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Same flow as PrintingSale with a single park slip. Tspeed is passed to the slip builder, and
     * message becomes the closing dialog's text.
     */
    private void PrintingPark(String printerName, String message, DOCHeader myDOC, List<DOCDetails> details, String Tspeed) {
        final BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        xDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        final TextView txtMessage = xDialog.findViewById(R.id.StatusMessage);

        ImageButton btnClose = xDialog.findViewById(R.id.btnClose);
        btnClose.setVisibility(View.GONE);

        txtMessage.setText(Html.fromHtml("Printing The Slip..."));
        xDialog.show();
        mySlips = new ArrayList<>();

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                if (myDOC != null) {
                    StringBuilder sbString = LitePrinter.Park_Slip(curBranch, curCompany, curPOSTill, curRep, myDOC, details, Tspeed);
                    mySlips.add(sbString);
                }
                result.put(0, "0");
                result.put(1, "Ready");
            } catch (Exception e) {
                e.printStackTrace();
                result.put(0, "E-PRINT");
                result.put(1, "Exception: " + e.getMessage());
            }
            return result;
        });

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> res) {
                        StatusView(false, "");
                        try {
                            // A cursor of 0 prints the single park slip. On failure the error is
                            // shown first, then a cursor of mySlips.size() starts past it.
                            if (Utils.Number_Map_String(res, 0).equalsIgnoreCase("0")) {
                                print_line = 0;
                                PrintLoop(myDOC.DOCNO, message);
                            } else {
                                ErrorDialog(Utils.Number_Map_String(res, 1), new DialogListenerCallback() {
                                    @Override
                                    public void onClose() {
                                        print_line = mySlips.size();
                                        PrintLoop(myDOC.DOCNO, message);
                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        print_line = mySlips.size();
                                        PrintLoop(myDOC.DOCNO, message);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    print_line = mySlips.size();
                                    PrintLoop(myDOC.DOCNO, message);
                                }

                                @Override
                                public void onError(Throwable t) {
                                    print_line = mySlips.size();
                                    PrintLoop(myDOC.DOCNO, message);
                                }
                            });
                        }
                        xDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage(), new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                print_line = mySlips.size();
                                PrintLoop(myDOC.DOCNO, message);
                            }

                            @Override
                            public void onError(Throwable t) {
                                print_line = mySlips.size();
                                PrintLoop(myDOC.DOCNO, message);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Prints mySlips from print_line onward, one slip per call, recursing with print_line
     * increased after each success. A failed slip sets print_line to mySlips.size(), which skips
     * the rest and goes to the closing branch. With ASK_TO_CUT_SLIP, the next slip waits until the
     * cut prompt is dismissed by close or OK. The closing branch runs once the index passes the
     * end, whether or not every slip printed.
     */
    private void PrintLoop(final String PT, final String message) {
        try {
            if (mySlips.size() > print_line) {
                final StringBuilder mySlip = mySlips.get(print_line);
                //PRINT DATA
                if (myPrinter == null) {
                    // Created on first use, as in PrintingSale.
                    myPrinter = new MyPrinter(curActivity, woyouService, callback);
                }

                // The device setting, upper-cased, picks the print path; an unknown value skips
                // printing.
                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()) {
                    case "NET":
                        // The first four device paths count a CODE of "0" in the returned map as
                        // success.
                        if (Utils.Map_String(myPrinter.Print_Raw_Slip(PT, mySlip, null), "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, message);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, message);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }
                        break;
                    case "BT":
                        // Bluetooth sends the slip text as bytes in the platform default charset.
                        final byte[] bytes = mySlip.toString().getBytes();
                        if (Utils.Map_String(myPrinter.BTPrintData(bytes), "CODE").equalsIgnoreCase("0")) {
                            //Success
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, message);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, message);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }
                        break;
                    case "SUNMI":
                        if (Utils.Map_String(myPrinter.Print_Woyou_Slip(PT, mySlip, null), "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, message);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, message);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }
                        break;
                    case "HK716":
                        if (Utils.Map_String(myPrinter.Print_HK716_Slip(PT, mySlip, null), "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);
                                final TextView exceptionMessage = dialog_view.findViewById(R.id.message);
                                final TextView exceptionCaption = dialog_view.findViewById(R.id.title);
                                final ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                final Button btnOK = dialog_view.findViewById(R.id.btnYes);
                                btnOK.setText("[OK]");
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        dialog_view.dismiss();
                                    }
                                });
                                exceptionCaption.setText(Html.fromHtml("Receipt!!"));
                                exceptionMessage.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        print_line++;
                                        PrintLoop(PT, message);
                                    }
                                });
                                dialog_view.show();
                            } else {//NO NEED TO CUT SLIP
                                print_line++;
                                PrintLoop(PT, message);
                            }

                        } else {
                            //EXCEPTION OCCURED
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }
                        break;
                    case "CPCL_BT":
                        // CPCL paths open the port first, 0 meaning open, then set the paper size,
                        // build the slip, feed, and print, where a result above zero counts as
                        // success. The port is closed after the attempt, and only on the paths
                        // where it opened.
                        Integer printer_response = PrinterHelper.portOpenBT(curActivity, GLOBAL_SESSION.PRINTER_CPCL_BT_ADDRESS);
                        if (printer_response == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            String print_result = Utils.Number_Map_String(LitePrinter.Print_CPCL(mySlip.toString()), 0);
                            if (print_result.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                printer_response = PrinterHelper.Print();
                                if (printer_response > 0) {
                                    print_line++;
                                    PrintLoop(PT, message);
                                } else {
                                    print_line = mySlips.size();
                                    PrintLoop(PT, message);
                                }

                            } else {
                                print_line = mySlips.size();
                                PrintLoop(PT, message);
                            }

                            PrinterHelper.portClose();

                        } else {
                            //ERROR OCCURED!!
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }
                        break;
                    case "CPCL_USB":
                        UsbDevice usb_NO = Utils.getUSB_Device(curActivity, GLOBAL_SESSION.PRINTER_CPCL_USB_PRODUCTID, GLOBAL_SESSION.PRINTER_CPCL_USB_VENDORID);
                        int response = PrinterHelper.portOpenUSB(curActivity, usb_NO);
                        if (response == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            String usb_result = Utils.Number_Map_String(LitePrinter.Print_CPCL(mySlip.toString()), 0);
                            if (usb_result.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                response = PrinterHelper.Print();
                                if (response > 0) {
                                    print_line++;
                                    PrintLoop(PT, message);
                                } else {
                                    print_line = mySlips.size();
                                    PrintLoop(PT, message);
                                }
                            } else {
                                print_line = mySlips.size();
                                PrintLoop(PT, message);
                            }
                            PrinterHelper.portClose();
                        } else {
                            //ERROR OCCURED!!
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }
                        break;
                    case "CPCL_WIFI":
                        Integer CPCL_RESPONSE = PrinterHelper.portOpenWIFI(curActivity, GLOBAL_SESSION.PRINTER_CPCL_WIFI_ADDRESS);
                        if (CPCL_RESPONSE == 0) {
                            curActivity.myPrinter.SetCPCL_PaperSize(GLOBAL_SESSION.PRINTER_CPCL_PAPER_TYPE, GLOBAL_SESSION.PRINTER_CPCL_PAPER_SIZE);
                            String PP_RESP = Utils.Number_Map_String(LitePrinter.Print_CPCL(mySlip.toString()), 0);
                            if (PP_RESP.equalsIgnoreCase("0")) {
                                PrinterHelper.Postfeed("1");
                                Integer P_RESP = PrinterHelper.Print();
                                if (P_RESP > 0) {
                                    print_line++;
                                    PrintLoop(PT, message);
                                } else {
                                    print_line = mySlips.size();
                                    PrintLoop(PT, message);
                                }
                            } else {
                                print_line = mySlips.size();
                                PrintLoop(PT, message);
                            }

                            PrinterHelper.portClose();
                        } else {
                            //ERROR OCCURED!!
                            print_line = mySlips.size();
                            PrintLoop(PT, message);
                        }

                        break;
                    default:
                        // Unknown device: nothing is printed and the loop goes to its closing
                        // step.
                        print_line = mySlips.size();
                        PrintLoop(PT, message);
                        break;
                }
            } else {
                //REMOVING TEMP_Account
                SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                // Work, temporary account and current document keys are blanked so the next Reset
                // starts a new document.
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("WORK_TYPE", "");
                edit.putString("WORK_DOCNO", "");
                edit.putString("WORK_TXTP", "");
                edit.putString("TEMP_Account", "");
                edit.putString("CURRENT_DOCNO", "");
                edit.putString("CURRENT_TXTP", "");
                edit.putString("ACCOUNT", "");
                edit.apply();

                // The session is rebuilt after the write, then the trolley, its sub rows and its
                // import records are cleared.
                session = new LOCAL_SESSION(curActivity, APPID);
                sDB.clearTrolley();
                sDB.clearTrolleySub();
                sDB.clearTrolleyImports();
                // Closing the message returns Status "0" and finishes the screen; a blank message
                // shows "Thanks For Shopping".
                SuccessDialog(message.isEmpty() ? "Thanks For Shopping" : message, new MyAppActivity.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "0");
                        setResult(RESULT_OK, returnIntent);
                        curActivity.finish();
                    }

                    @Override
                    public void onError(Throwable ex) {

                    }
                });
            }
        } catch (Exception ex) {
            ErrorDialog(ex.getMessage());
        }
    }

    protected void clickSave() {
    }

    /**
     * Fetches stock details for a trolley line and shows them with a picture, alternate barcodes
     * and warehouse balances. The request uses the current warehouse and the account or fallback
     * price code. Result key 2 holds the barcodes and key 3 the balances as JSON arrays, parsed in
     * the background. A non-"0" status, a null result or any error goes to FatalError.
     */
    private class StockInfo extends AsyncTask<String, String, SparseArray<String>> {
        TrolleyItem STK;
        List<STKAltBarcodes> barcodes = new ArrayList<>();
        List<STKBalance> balance = new ArrayList<>();

        public StockInfo(TrolleyItem STK) {
            this.STK = STK;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request and writes to the shared status text.
            MessageView.setText("Initializing...");
        }


        @Override
        protected SparseArray<String> doInBackground(String... params) {
            SparseArray<String> mySR = new SparseArray<>();
            try {
                if (Utils.isNetworkConnected(curActivity)) {
                    // Offline the task returns E-0006 without calling the service.
                    mySR = GLOBAL_SESSION.connection.GetStockDetails(APPID, MODULE, curWH.WH, session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE, false, STK, Utils.getMyVersion(curActivity), session.USERCODE);
                    if (Utils.Number_Map_String(mySR, 0).equalsIgnoreCase("0")) {

                        JSONObject myJSON;
                        //AltBarcodes
                        if (!Utils.Number_Map_String(mySR, 2).isEmpty()) {
                            // An empty string at a key skips its parsing, and null entries in
                            // either array are skipped.
                            JSONArray AltBarcodes = new JSONArray(Utils.Number_Map_String(mySR, 2));
                            // *** Parsing JSONObject
                            for (int z = 0; z < AltBarcodes.length(); z++) {
                                myJSON = AltBarcodes.getJSONObject(z);
                                if (myJSON != null) {
                                    barcodes.add(JSONObjectConvert.JSON2STOCKBARCODE(myJSON));
                                }
                            }

                        }
                        //BALANCES
                        if (!Utils.Number_Map_String(mySR, 3).isEmpty()) {
                            JSONArray myBALANCE = new JSONArray(Utils.Number_Map_String(mySR, 3));
                            // *** Parsing JSONObject
                            for (int z = 0; z < myBALANCE.length(); z++) {
                                myJSON = myBALANCE.getJSONObject(z);
                                if (myJSON != null) {
                                    balance.add(JSONObjectConvert.JSON2STOCKBALANCE(myJSON));
                                }
                            }
                        }

                    }
                } else {
                    mySR.put(0, "E-0006");
                    mySR.put(1, "No Network Connection Found");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                mySR.put(0, "E-0006");
                mySR.put(1, ex.getMessage());
            }
            return mySR;
        }

        @Override
        protected void onProgressUpdate(String... updated) {
            for (String update : updated) {
                MessageView.setText(update);
            }
        }


        @Override
        protected void onPostExecute(final SparseArray<String> mySR) {
            StatusView(false, "");
            try {
                if (mySR != null) {
                    if (Utils.Number_Map_String(mySR, 0).equalsIgnoreCase("0")) {
                        // The shared dialog is reused if PrintLoop or an earlier call made one,
                        // and its content view is replaced.
                        if (dialog_view == null) {
                            dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                        }
                        dialog_view.setContentView(R.layout.dialog_info_stock);
                        final TextView exceptionCaption = dialog_view.findViewById(R.id.title);
                        final TextView exceptionMessage = dialog_view.findViewById(R.id.message);
                        final TextView lblBalance = dialog_view.findViewById(R.id.lblBalance);
                        final View vwBalance = dialog_view.findViewById(R.id.vwBalance);
                        final ListView lstBalance = dialog_view.findViewById(R.id.lstBalance);
                        final ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                        final ImageView image = dialog_view.findViewById(R.id.picMain);
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                                dialog_view.dismiss();
                            }
                        });
                        // Tapping the picture opens the full image gallery for the same stock and
                        // link codes.
                        image.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View arg0) {
                                ViewStockImages(STK.getStockCode(), STK.getLinkCode());
                            }
                        });

                        // The picture URL follows the IMAGE path built in DB_INI but ends in STK
                        // with the stock and link codes.
                        String myHost = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" + APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/STK/" + STK.getStockCode() + "/" + STK.getLinkCode() + "?h=300";
                        myHost += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME;
                        Utils.DisplayImage(curActivity, myHost, image);
                        StringBuilder myBufferSlip = new StringBuilder();
                        myBufferSlip.append("Stock Code: <b>").append(STK.getStockCode()).append("</b><br>");
                        if (!STK.getLinkCode().isEmpty()) {
                            myBufferSlip.append("Link Code: <b>").append(STK.getLinkCode()).append("</b><br>");
                        }
                        if (!STK.getBarcode().isEmpty()) {
                            myBufferSlip.append("Barcode: <b>").append(STK.getBarcode()).append("</b><br>");
                        }
                        myBufferSlip.append("Description: <b>").append(STK.getDescription1()).append("</b><br/>");
                        myBufferSlip.append("Units: <b>").append(STK.getUnits()).append("</b><br/>");
                        //Alt Barcodes
                        if (!barcodes.isEmpty()) {
                            // Every alternate barcode is listed, each followed by a rule.
                            myBufferSlip.append("<h3>Barcodes:</h3>");
                            for (STKAltBarcodes bar : barcodes) {
                                myBufferSlip.append("Barcode*: <b>").append(bar.BARCODE).append("</b><br/><hr/>");
                            }
                        }
                        // The balances list shows only when some came back.
                        if (!balance.isEmpty()) {
                            vwBalance.setVisibility(View.VISIBLE);
                            lstBalance.setAdapter(new StockBalanceAdapter(curActivity, balance, STK));
                        } else {
                            vwBalance.setVisibility(View.GONE);
                        }

                        exceptionMessage.setText(Html.fromHtml(myBufferSlip.toString()));
                        exceptionCaption.setText(Html.fromHtml(curActivity.getResources().getString(R.string.app_name)));
                        dialog_view.show();


                    } else {
                        // A failure status passes its code and message to FatalError with the flag
                        // true.
                        FatalError(Utils.Number_Map_String(mySR, 0), Utils.Number_Map_String(mySR, 1), true);
                    }
                } else {
                    FatalError("Null Result!!", true);
                }


            } catch (Exception ex) {
                FatalError(ex.getMessage(), true);
            }

        }

        @Override
        protected void onCancelled() {
            // Cancelling hides the progress view and shows a toast.
            StatusView(false, "");
            Toast.makeText(curActivity, "Retrieving, Cancelled!!", Toast.LENGTH_LONG).show();
        }
    }

}
