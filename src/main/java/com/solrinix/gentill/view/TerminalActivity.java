package com.solrinix.gentill.view;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.solrinix.genesis_core.model.DEBBalance;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DEBRecureHdr;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTillReg;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.SQLliteDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class TerminalActivity extends MyAppActivity {

    private TextView  MessageEmpty;
    TextView txtLogo;

    private String   TillUser;
    private int      preauthrecid ;
    private SQLliteDB sDB;

    private DOCHeader curDocument        ;
    private SysUser curUser            ;
    private SysCompany curCompany         ;
    private SysBranch curBranch          ;
    private SysUserGroup curUserGroup       ;
    private DEBMaster   curDebtor           ;
    private DEBBalance curDEBBalance          ;
    private POSTillMaster curPOSTill             ;
    private SysSalesRep curRep                ;
    private SYSWH       curWH                 ;
    private VIPMembers   curVIP                ;
    private SysTxTp     curTxTp               ;
    private SysTillReg  curTill               ;
    private DEBMaster  curDebtorDefault      ;

    private String  DEFACCOUNT = "";
    private boolean gEmptiesTill = false;
    private String Full_IMAGE_URL = "";
    private boolean gPickingSlip = false;

    BoldDialog dialog_browser;

    private LOCAL_SESSION session;

    private RecyclerView listDoc;
    private SwipeRefreshLayout swipeRefreshLayout;

    private TextInputEditText edtStockcode;
    private TextView txtTotal;
    private View HeaderView   ;
    private View EmptyView;
    private BoldDialog dialog_view;

    void loadHeader_Controls(){
        this.HeaderView  = findViewById(R.id.pageTop);
        this.txtLogo = (TextView)findViewById(R.id.txtHeader);
        txtLogo.setText(Html.fromHtml(curRep.RepName + " - " + this.curTxTp.TxTpDesc));
        if(this.curTxTp.TxTpDesc.toUpperCase().contains("RETURN")){
            this.gHReturnTxTp = "POSCSR";
        }
        findViewById(R.id.btnDone).setOnClickListener(view -> DocDone());
        findViewById(R.id.btnBack).setOnClickListener(view -> Out());
    }

    void loadEmpty_Controls(){
        this.EmptyView  = findViewById(R.id.EmptyForm);
        this.MessageEmpty     = (TextView)findViewById(R.id.txtEmpty);
        ImageView imgEmpty     = (ImageView)findViewById(R.id.imgEmpty);

        Utils.DisplayImage(this.curActivity,Full_IMAGE_URL,imgEmpty);
    }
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
    void loadMain_Controls(){
       this.edtStockcode  = (TextInputEditText) findViewById(R.id.edtStockcode);
       this.listDoc  = (RecyclerView) findViewById(R.id.lstEvents);

       this.txtTotal  = (TextView) findViewById(R.id.txtTotal);

       Button btnEdit = (Button)findViewById(R.id.btnEdit);

       swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
       listDoc.setLayoutManager(new LinearLayoutManager(this));
       listDoc.setItemAnimator(new DefaultItemAnimator());

       btnEdit.setOnClickListener(view -> {
           DocMenu();
       });

        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        edtStockcode.setOnKeyListener((view, i, keyEvent) -> {
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                    (i == KeyEvent.KEYCODE_ENTER || i == KeyEvent.KEYCODE_SEARCH)) {

                query = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                edtStockcode.setText("");

                if (curWH != null) {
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
                        StatusView(true, "Getting Stock Details..");
                        ScanRecords(curWH.WH, query);
                    }
                }else{

                    ErrorDialog("Please Select valid Warehouse!");
                }
                return true;
            }
            return false;
        });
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
    void Out(){
        BoldDialog dialog = new BoldDialog(this.curActivity, 17);
        dialog.setContentView(R.layout.dialog_query);

        TextView header = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        ImageButton btnClose = (ImageButton)dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            dialog.dismiss();
        });

        Button btnProcess = (Button)dialog.findViewById(R.id.btnYes);
        Button btnCancel = (Button)dialog.findViewById(R.id.btnNo);
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            this.curActivity.finish();
        });

        btnProcess.setOnClickListener(v -> {
            try {
                // Clear the active document session
                SharedPreferences preferences = this.getSharedPreferences(this.curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CURRENT_DOCNO", ""); // close the session
                editor.putString("CURRENT_TXTP", "");
                editor.putString("ACCOUNT", "");
                editor.apply();

                session = new LOCAL_SESSION(this.curActivity,this.APPID);
                // clear trolley
                this.sDB.clearTrolley();
                this.curActivity.finish();
            } catch (Exception e) {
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
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private String PRICECODE = "01";
    private String VATIND = "I";

    private String STOCK_BRANCH = "";
    private String gDSupervisor2 = "";
    private String TODAY = "";

    private String  is_VIPMEMBER = "";
    private String  VIPNO = "";

    private String gHNotes = "";
    private String gHOTP = "";
    private MyAppActivity curActivity = null;
    private String query = "";
    private String gDDispatchItem = "N";
    private String gHUnAllocated = "N";
    private String gHReturnInvoice = "";
    private String gHReturnTxTp = "";
    private String curRef = "";

    void DB_INI(){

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
        if (GLOBAL_SESSION.SETTINGS.size() == 0) {
            GLOBAL_SESSION.ini(this.curActivity, this.APPID);
            GLOBAL_SESSION.LoadLocalParameters(this.curActivity, this.APPID, this.MODULE, session.USERCODE, Utils.getMyVersion(curActivity));
        }
        // Get the Sales Price Code
        this.PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 6);
        if (this.PRICECODE.isEmpty()) {
            this.PRICECODE = "01";
        }

        this.Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "IMAGE/" +  this.APPID.toUpperCase() + "/" + GLOBAL_SESSION.CUSTOMER_ID + "/" + GLOBAL_SESSION.ACCOUNT_COMPANY + "/" + GLOBAL_SESSION.ACCOUNT_BRANCH + "/IMAGESMALL?h=300";
        this.Full_IMAGE_URL += "&db_host=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_HOST + "&db_port=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PORT + "&db_name=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME + "&db_user=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_USER + "&db_pwd=" + GLOBAL_SESSION.CurrentProfile.Primary_DB_PWD;

    }
    private int print_line = 0;
    private List<StringBuilder> mySlips = new ArrayList<>();

    private float MaxQty = 0f;
    private float OPEN_TO_BUY = 0f;

    private boolean UPDATEORDER = false;
    private boolean IMPORTCSV = false;

    private String gHSupervisor = "";
    private List<TrolleyItem> resultItems = new ArrayList<>();

    private final List<String> transSales = new ArrayList<>();
    private final List<String> transReturns = new ArrayList<>();

    Date TODAY_DATE = new Date();

    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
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

                                    TrolleyItem stk_temp = Utils.GetTrolleyItem(stkItem, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), VATIND, curTxTp.TxTp, qty);
                                    // Set Warehouse
                                    if (stk_temp.getWH().isEmpty()) {
                                        stk_temp.setWH(curWH.WH);
                                    }
                                    if (curItem != null && curItem.getRecID() > 0) {
                                        stk_temp.setEditable(curItem.getEditable());
                                    }

                                    stk_temp.setQuantity(qty); // update quantity

                                    stk_temp.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                    stk_temp.setOldIncl(stkItem.Incl);
                                    stk_temp.setOldExcl(stkItem.Excl);
                                    stk_temp.setIncl01(stkItem.Incl);
                                    stk_temp.setExcl01(stkItem.Excl);

                                    // Open the item for editing
                                    EditItem(stk_temp, false);
                                }
                            }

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

                            if (intent.containsKey("CODE") && intent.containsKey("DOCHEADER")) { // Saves Document Header and Display Trolley Items
                                curDocument = (DOCHeader) intent.get("DOCHEADER");
                                if(curDocument != null){
                                    SaveDocument(curDocument);
                                }
                            }

                            if(!gMessage.isEmpty()){
                                SuccessDialog(gMessage);
                            }

                            // Refresh trolley
                            RefreshMethod();

                            break;
                        case "PAID": // Refresh Trolley.

                            if(!gMessage.isEmpty()){
                                ErrorDialog(gMessage);
                            }
                            // Refresh trolley
                            RefreshMethod();
                            break;

                        case "1": // Display Error Message

                            if(!gMessage.isEmpty()){
                                ErrorDialog(gMessage);
                            }

                            break;
                        case "x": // Close Page

                            curActivity.finish();

                            break;
                        case "xx": // Reload session settings

                            DB_INI();

                            break;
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

}
