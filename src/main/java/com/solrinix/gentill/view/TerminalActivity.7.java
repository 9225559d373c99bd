package com.solrinix.gentill.view;

import android.content.Intent;
import android.util.SparseArray;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PriceGrid;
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
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalActivity extends MyAppActivity {

    private String MODULE = "TIL";
    private String APPID = "genTill";

    private LOCAL_SESSION session;
    private SQLliteDB sDB;
    private MyAppActivity curActivity = null;
    private TextInputEditText edtStockcode;

    private SysUser curUser;
    private SysUserGroup curUserGroup;
    private SysTillReg curTill;
    private SysCompany curCompany;
    private SysBranch curBranch;
    private SysTxTp curTxTp;
    private POSTillMaster curPOSTill;
    private String TillUser;
    private SysSalesRep curRep;

    private SYSWH curWH;
    private VIPMembers curVIP;
    private DOCHeader curDocument;
    private DEBMaster curDebtor;

    private String PRICECODE = "01";
    private String VATIND = "I";

    private String gHUnAllocated = "N";
    private String gHReturnInvoice = "";
    private String gHReturnTxTp = "";
    private String gHSupervisor = "";

    private void ScanRecords(String s, String Word) {
        StatusView(true, "Please Wait...");
        long start_time = System.currentTimeMillis();
        Observable<List<StkMaster>> observable = Observable.fromCallable(() -> {
            List<StkMaster> list = new ArrayList<>();
            try {
                publishStatus("Searching '" + Word + "'...");
                list = GLOBAL_SESSION.myDB.getSTKMasters(Word, session.CO, session.BRANCH);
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
                                details.size();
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

                                    if (!"".equalsIgnoreCase(curUserGroup.AllowSaleGroup) && !curUserGroup.AllowSaleGroup.isEmpty()) {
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
                                    if ((curTill == null || !curTill.AttachScale.equalsIgnoreCase("Y")) && (stkm.ScaleItem.equalsIgnoreCase("Y")&& stkm.ScaleType.equalsIgnoreCase("P"))) {
                                        OK = false;
                                        edtStockcode.setText("");
                                        ErrorDialog("The Item is Marked As a SCALE Item, Please SCAN its Barcode!!");
                                    }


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
                                        if (!gHUnAllocated.equalsIgnoreCase("Y")) {
                                            DOCDetails detail = Observable.fromCallable(() -> {
                                                String APP_VERSION = Utils.getMyVersion(curActivity);
                                                publishStatus("Searching '" + Word + "'...");
                                                return GLOBAL_SESSION.connection.GetDocumentDetail(APPID, MODULE, session.USERCODE, APP_VERSION, gHReturnInvoice, gHReturnTxTp, stkm.LinkCode.isEmpty()?stkm.StockCode:stkm.LinkCode);
                                            }).subscribeOn(Schedulers.io()).blockingLast();


                                            if (detail == null) {
                                                OK = false;
                                                edtStockcode.setText("");
                                                ErrorDialog("Stock [" + stkm.StockCode + "/"+stkm.LinkCode+"] Not Found On Document[" + gHReturnInvoice + "/" + gHReturnTxTp + "]!!");

                                            }
                                        }
                                    }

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
    private void ValidateTrolleyStock(TrolleyItem temp_, PriceGrid grid, boolean EDITING) {
        StatusView(true, "Please Wait...");
        long start_time = System.currentTimeMillis();

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> array = new SparseArray<>();

            try {

                if (temp_.getStockType().equalsIgnoreCase("K")) {
                    if (Utils.isNetworkConnected(curActivity)) {
                        JSONObject ENQresult = GLOBAL_SESSION.connection.GetSQLResult(APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION,
                                "SELECT COUNT(*) AS [KitChildren] FROM [STKKitMaster]  WHERE " +
                                        "[CO] = '" + GLOBAL_SESSION.ACCOUNT_COMPANY + "' AND " +
                                        "[Branch] = '" + GLOBAL_SESSION.ACCOUNT_BRANCH + "' AND " +
                                        "[StockCode] = '" + String.valueOf(temp_.getStockCode()).replace("'", "''") + "' ");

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

                TrolleyItem up_item = LocalUtility.Revalue_MultiContractLines(sDB, temp_, "I");
                TrolleyItem up_item_ = LocalUtility.UpdatePricing(sDB, up_item, VATIND);

                boolean zblockNN = true;

                if (!curDocument.TXTP.equalsIgnoreCase("POSCSR") || !curDocument.TXTP.equalsIgnoreCase("POSART") || !curDocument.TXTP.equalsIgnoreCase("DEBQOT") || !curDocument.TXTP.equalsIgnoreCase("DEBSOR")) {
                    zblockNN = Utils.Number_Map_String(GLOBAL_SESSION.USER_Param, 13).equalsIgnoreCase("N");
                    if (!zblockNN) {
                        zblockNN = Utils.Number_Map_String(GLOBAL_SESSION.USER_Param_Super, 13).equalsIgnoreCase("N");
                    }
                }

                if (zblockNN && up_item_.getNegativeQty().equalsIgnoreCase("N")) {
                    if (up_item_.getOnHand() - (up_item_.getQuantity() * up_item_.getUnits()) < 0) {

                        array.put(0, "E-0006");
                        array.put(1, "The Net Result of the Quantity is not Allowed to be Negative.");
                        return array;
                    }
                }

                LocalUtility.CalculatePrice(up_item_);
                LocalUtility.CalculateLineTotal_LITE(up_item_);

                array.put(0, "0");
                array.put(1, "Done!!");
                up_item_.setSalesRep(curRep.RepCode);
                if (up_item_.getPromoMaxQuantity() > 0 && (up_item_.getPromoMaxQuantity() < 999999) && (up_item_.getQuantity() >= up_item_.getPromoMaxQuantity())) {
                    up_item_.setEditable("N");
                }
                if (EDITING) {
                    sDB.updateTrolleyItem_Editable(up_item_);
                } else {
                    sDB.updateTrolleyItem(up_item_, true, true);
                }


                if (!(up_item_.getVariant().isEmpty())) {
                    if (!(up_item_.getPromotionCode().equalsIgnoreCase("DDEAL")) && (!(up_item_.getPriceChange().equalsIgnoreCase("Y")))) {
                        LocalUtility.svp_Process_VariantPromo("PLUS", up_item_, sDB, VATIND);
                    }
                }

                LocalUtility.Process_ComboLines(sDB, VATIND);


            } catch (Exception e) {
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
                                if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) {
                                    StatusView(false, "");

                                    RefreshMethod();
                                } else {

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
}
