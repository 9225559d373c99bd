package com.solrinix.gentill.view;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBBalance;
import com.solrinix.genesis_core.model.DEBMaster;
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
import com.solrinix.genesis_core.view.StockItemAdapter2;
import com.solrinix.gentill.R;
import com.solrinix.gentill.SplashActivity;
import com.solrinix.gentill.control.SQLliteDB;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class TerminalActivity extends MyAppActivity {

    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private String PRICECODE = "01";
    private String VATIND = "I";
    private String TODAY = "";
    private String is_VIPMEMBER = "";
    private String VIPNO = "";

    private String TillUser;

    private String gHUnAllocated = "N";
    private String gHReturnTxTp = "";
    private String gHSupervisor = "";

    private float OPEN_TO_BUY = 0.0F;
    Date TODAY_DATE = new Date();

    private TextInputEditText edtStockcode;

    private SysBranch curBranch;
    private SysCompany curCompany;
    private SysTxTp curTxTp;
    private POSTillMaster curPOSTill;
    private SysUserGroup curUserGroup;
    private SysUser curUser;
    private SysSalesRep curRep;
    private DEBMaster curDebtor;
    private DEBBalance curDEBBalance;
    private SYSWH curWH;
    private VIPMembers curVIP;
    private SysTillReg curTill;



    private SQLliteDB sDB;

    BoldDialog dialog_browser;

    protected void StockBrowser(List<StkMaster> passed_items, String searchTXT){
        try {
            edtStockcode.setText("");
            // Browsing needs user parameter 40 set to "Y", supervisor parameter 40 set to "Y", or
            // the super card. Otherwise the search stops here with an error.
            if(!Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param,40).equalsIgnoreCase("Y") && !Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param_Super,40).equalsIgnoreCase("Y") && !curUser.SUPERCARDNO.equalsIgnoreCase("&&SUPER&&")){
                ErrorDialog("Multiple Result Found With '" + searchTXT + "', Please enter full stock/link code, you are not allowed to browse Stock.");
                return;
            }

            // One dialog is reused across searches. Its content view and listeners are rebuilt on
            // every call so that they point at the current result list.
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

            adapter.setOnBtnClickListener((v, position) -> {
                try {


                    StkMaster curItem = passed_items.get(position);
                    // The checks do not return early. Every failing rule shows its own error, and
                    // any single failure stops the sale.
                    Boolean canSell = true;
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
                        if (!"".equalsIgnoreCase(curUserGroup.AllowSaleGroup) && !curUserGroup.AllowSaleGroup.isEmpty()) {
                            edtStockcode.setText("");
                            ErrorDialog("Sales to this Sale Group is BLOCKED'+#13+'Allowed Sales Only to Group : " + curUserGroup.AllowSaleGroup + "!!");
                            canSell = false;
                        }
                        // When branch parameter 101 is "Y", the stock code held in branch
                        // parameter 107 can only be sold as airtime.
                        if(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,101).equalsIgnoreCase("Y") && Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,107).equalsIgnoreCase(curItem.StockCode)){
                            edtStockcode.setText("");
                            ErrorDialog("This Item Code is reserved for AIRTIME Sales ONLY");
                            canSell = false;
                        }

                        // A price-embedded scale item must be scanned when there is no till record
                        // or the till has no attached scale.
                        if ((curTill == null || !curTill.AttachScale.equalsIgnoreCase("Y")) && curItem.ScaleItem.equalsIgnoreCase("Y") && curItem.ScaleType.equalsIgnoreCase("P")) {
                            edtStockcode.setText("");
                            ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                            canSell = false;
                        }

                        // With an attached scale, scale items are handed to the scale screen
                        // instead of being added here. The browser dialog stays open.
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

                        if (canSell) {
                            float curQty = 0;
                            TrolleyItem curItemT = null;
                            // Scale items never continue an existing trolley line, so their
                            // starting quantity stays 0.
                            if(!curItem.ScaleItem.equalsIgnoreCase("Y")){
                                curItemT = sDB.getTrolleyItemEditable(curItem.StockCode, curItem.LinkCode, curItem.Barcode,0,"");
                                // A record id above 0 means an editable line already exists for
                                // this item. Its quantity and editable flag carry over to the new
                                // line.
                                if (curItemT != null && curItemT.getRecID() > 0) curQty = curItemT.getQuantity();
                            }

                            TrolleyItem item = Utils.GetTrolleyItem(curItem,Utils.Number_Map_String(GLOBAL_SESSION.CO_Param,3), VATIND,curTxTp.TxTp,curQty);

                            if(curItemT != null && curItemT.getRecID() > 0) item.setEditable(curItemT.getEditable());

                            // The quantity is set to the existing line's quantity, or 0 for a new
                            // line, whatever GetTrolleyItem produced.
                            item.setQuantity(curQty);

                            // The account's price code wins when present. Otherwise PRICECODE is
                            // used, which setup may have taken from the user's parameters.
                            item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE:session.ACCOUNT_PRICECODE);

                            item.setOldIncl(curItem.Incl);
                            item.setOldExcl(curItem.Excl);

                            // Both the old prices and price set 01 start from the stock master's
                            // current incl and excl values.
                            item.setIncl01(curItem.Incl);
                            item.setExcl01(curItem.Excl);

                            dialog_browser.dismiss();
                            EditItem(item,false);
                        }
                    }
                }catch (Exception ex){
                    // A failure here is only logged. The browser stays open, and no error is
                    // shown.
                    ex.printStackTrace();
                }
            });


            title.setText(Html.fromHtml("Stocks: <b>" + searchTXT + "</b>"));

            // The progress view is stopped before the dialog is shown, so both are never on screen
            // at once.
            StatusView(false,""); //Stop Progress Dialog
            dialog_browser.show();
        } catch (Exception ex) {
            ErrorDialog(ex.getMessage());
            StatusView(false,""); //Stop Progress Dialog
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        // Back does not close the screen directly but goes through Out().
        Out();
    }

    private void SetupPage(){
        StatusView(true,"Please Wait...");
        // The lookups run on the io scheduler and the result is handled on the main thread. The
        // cur* fields are therefore assigned off the main thread before Reset() reads them.
        Observable.fromCallable((Callable<SparseArray<String>>) () -> {
            SparseArray<String> arf = new SparseArray<>();
            try
            {
                publishStatus("Getting Parameters...");
                // Index 0 of the returned array is the status code, and only "0" lets the rest of
                // setup run. Any other value goes straight to onNext, which reports it.
                arf = GLOBAL_SESSION.LoadLocalParameters(curActivity,APPID,MODULE,session.USERCODE,GLOBAL_SESSION.APP_VERSION);


                if(Utils.Number_Map_String(arf,0).equalsIgnoreCase("0")) {

                    // Each lookup runs only while its field is still null, so values already held
                    // are kept. The till master comes from the server when online, otherwise from
                    // the local database.
                    if (curPOSTill == null) {
                        publishStatus("Getting Till Master...");
                        if (Utils.isNetworkConnected(curActivity)) {
                            curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION, session.TILLNO);
                        } else {
                            curPOSTill = GLOBAL_SESSION.myDB.getPOSTILL(session.CO, session.BRANCH, session.TILLNO);
                        }
                    }

                    if (curUserGroup == null) {
                        publishStatus("Getting User Group...");
                        // The user group and the user are read from the local database first, and
                        // the server is asked only when they are not found there.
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
                    // TillUser must be non-null at this point. A user code shorter than two
                    // characters gets the till number appended, for example user "A" on till "03"
                    // becomes "A03".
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
                        curRep = GLOBAL_SESSION.myDB.getSalesReps(curUser.DEFSALESREP);
                    }

                    if (curWH == null && curUser != null) {
                        publishStatus("Getting Warehouse...");
                        String whCODE = curUser.DEFWH;
                        // A user with no default warehouse falls back to the warehouse code in
                        // branch parameter 1.
                        if (whCODE.isEmpty()) whCODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,1);
                        curWH = GLOBAL_SESSION.myDB.getWH(whCODE);
                    }

                    // For cash sales, user parameter 1 set to "N" marks the sale unallocated with
                    // return type MODUNA. POSCSR is always unallocated.
                    if (curTxTp.TxTp.equalsIgnoreCase("POSCSH") || curTxTp.TxTp.equalsIgnoreCase("POSCSR")) {
                        if(Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,1).equalsIgnoreCase("N")) {
                            gHUnAllocated = "Y";
                            gHReturnTxTp = "MODUNA";
                        }
                        if (curTxTp.TxTp.equalsIgnoreCase("POSCSR")) {
                            gHUnAllocated = "Y";
                        }
                    }
                    // The user's own price code (parameter 28) replaces the default "01" only when
                    // parameter 27 is "Y" and 28 is neither empty nor "N".
                    if(Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,27).equalsIgnoreCase("Y") && !Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,28).equalsIgnoreCase("N") && !Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,28).isEmpty()){
                        PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.USER_Param,28);
                    }
                    // Account sales and returns refresh the balance from the server on every
                    // setup. If no balance comes back, setup ends with E-0006 and the activity
                    // finishes.
                    if (curTxTp.TxTp.equalsIgnoreCase("POSASL") || curTxTp.TxTp.equalsIgnoreCase("POSART")) {
                        publishStatus("Getting Balance...");
                        curDEBBalance = GLOBAL_SESSION.connection.GetDEBBalance(APPID, MODULE, session.USERCODE, curDebtor.Account, Utils.APFormat.format(TODAY_DATE));

                        if (curDEBBalance == null) {
                            arf.put(0,"E-0006");
                            arf.put(1,"FAILED TO GET ACCOUNT BALANCE");
                            return arf;
                        }

                        // The balance is the sum of every ageing bucket from current to over. For
                        // example, DCurr 100 plus D030 50 with all other buckets 0 gives 150.
                        curDebtor.Balance = curDEBBalance.DCurr + curDEBBalance.D030 + curDEBBalance.D060 + curDEBBalance.D090 + curDEBBalance.D120 + curDEBBalance.D150 + curDEBBalance.D180 + curDEBBalance.DOver;
                    }

                    // Open-to-buy is the credit limit minus the balance, worked out for every
                    // transaction type, so curDebtor must be set even for cash sales. For example,
                    // a limit of 1000 and a balance of 1150 gives -150.
                    OPEN_TO_BUY = curDebtor.CreditLimit - curDebtor.Balance;

                    //credit limit
                    if (curTxTp.TxTp.equalsIgnoreCase("POSASL")) {
                        // The credit limit is enforced only when the debtor's LimitChk is "Y". An
                        // open-to-buy of exactly zero also stops the sale.
                        if (curDebtor.LimitChk.equalsIgnoreCase("Y") && OPEN_TO_BUY <= 0) {
                            arf.put(0,"E-0006");
                            arf.put(1,"CREDIT LIMIT EXCEEDED\nTHIS TRANSACTION WILL BE STOPPED");
                            return arf;
                        }
                    }

                    is_VIPMEMBER = (curVIP != null ? "Y": "N");
                    VIPNO = (curVIP == null ? "":curVIP.VIPNo);

                    TODAY = Utils.dateFormat.format(new Date());


                    publishStatus("Loading Promotions...");
                    if (Utils.isNetworkConnected(curActivity)){

                        // When online, arf is replaced by the promotions response, so its status
                        // code decides the outcome of the whole setup. When offline, promotions
                        // are skipped and setup reports ready.
                        arf = GLOBAL_SESSION.connection.GetAllPromotions(APPID,MODULE,GLOBAL_SESSION.APP_VERSION,session.USERCODE,TODAY,session.ACCOUNT,is_VIPMEMBER,VIPNO,curTxTp.TxTp,curDebtor.Account);

                    } else{
                        arf.put(0,"0");
                        arf.put(1,"Ready");
                    }
                }
            }
            catch (Exception e){
                // Any exception during setup becomes an E-0006 status carrying the exception
                // message. This way the main thread always receives a result.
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
                    // An empty status only shows the message and leaves the activity open. "0"
                    // resets the screen. Any other status shows the error and then closes the
                    // activity.
                    if(!Status.isEmpty()){
                        if (Status.equalsIgnoreCase("0")) {
                            Reset();
                        }else {
                            ErrorDialog(Message, new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    Intent iR = new Intent();
                                    iR.putExtra("Status", "1");
                                    iR.putExtra("DEBMASTER", new DEBMaster());
                                    // The result is RESULT_OK even on failure, so the caller has
                                    // to read the "Status" extra ("1" here) to tell that setup
                                    // failed.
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

}
