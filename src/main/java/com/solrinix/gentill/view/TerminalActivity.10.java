package com.solrinix.gentill.view;
import android.util.SparseArray;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalActivity  extends MyAppActivity {

    private String MODULE = "TIL";
    private String APPID = "genTill";

    private SQLliteDB sDB;

    private LOCAL_SESSION session;
    private String PRICECODE = "01";
    private String VATIND = "I";

    private MyAppActivity curActivity = null;
    // =========================================
    private String curRef = "";
    private String gHSupervisor = "";

    // =========================================
    private SYSWH curWH;
    private SysBranch curBranch;
    private SysSalesRep curRep;
    private DEBMaster curDebtor;
    private SysTxTp curTxTp;

    /**
     * Builds a parked document from the current basket and sends it to the server on an io thread.
     * Lookup failures are collected as HTML lines, and any failure stops the send. The result is
     * shown on the main thread, and a successful park is passed on to printing.
     */
    private void ParkDocument(DOCHeader parkedDoc) {

        StatusView(true,"Please Wait...");
        // Run operation in a background thread
       Observable< SparseArray<String>> docParkObservabl =  Observable.fromCallable(() -> {

            // RETURN PARAMS
            SparseArray<String> retData = new SparseArray<String>();

            // PACK THE DOCUMENT ( Clean Up )
            List<TrolleyItem> curCartDetails = new ArrayList<TrolleyItem>();

            List<TempSerials> curTempSerials = new ArrayList<TempSerials>();
            List<TempPayments> curTempPayments = new ArrayList<TempPayments>();

            // PACK THE HEADER
            DOCHeader myDoc = parkedDoc;
            // Keep the incoming document number. DOCNO may be blanked below, and this value is
            // what serials and payments are looked up by. It is also written back whenever the
            // park does not return code "0".
            String vDocNo = myDoc.DOCNO;

            try
            {
                String curVersionCode = Utils.getMyVersion(curActivity);
                // PACK THE HEADER
                Date docDate = new Date();
                String sPDeliverDate = Utils.dateFormat.format(docDate);
                // An empty number, or one starting with "-", is sent as "" rather than as it
                // stands.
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
                // These lookups use vDocNo, because myDoc.DOCNO may already have been cleared.
                curTempSerials = GLOBAL_SESSION.myDB.getDOCSerials(myDoc.CO, myDoc.BRANCH, myDoc.TXTP, vDocNo);
                curTempPayments = GLOBAL_SESSION.myDB.getTempPayment(myDoc.CO, myDoc.BRANCH, myDoc.TXTP, vDocNo);
                curCartDetails.clear();

                String filterError = "";
                StringBuilder sb = new StringBuilder();
                // A basket row with a stock code becomes a detail line as it is. Each of its sub
                // rows is then also expanded into its own detail line.
                for (TrolleyItem cartItem : myTrolleyRows) {
                    // PICK
                    if (!cartItem.getStockCode().isEmpty()) curCartDetails.add(cartItem);
                    // PACK
                    List<TrolleyItemSubs> myCartItemSubs = sDB.getTrolleyItemSubs(cartItem.getRecID());
                    // Numbering restarts at 1 for each basket row. For combo lines this position
                    // is stored as the split units.
                    int lineNo = 0;
                    for (TrolleyItemSubs itemSub : myCartItemSubs) {
                        // Update Line Number
                        lineNo = lineNo + 1;
                        // ==============================================================
                        String parkStockCode = itemSub.STOCKCODE;
                        String parkLinkCode = itemSub.LINKCODE;
                        // ==============================================================
                        if (parkStockCode.isEmpty() && parkLinkCode.isEmpty()) {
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
                            // The second argument is CO_Param entry 3, the same value used as sWH
                            // for free stock, not curWH.
                            TrolleyItem curTrolleyItem = Utils.GetTrolleyItem(myStockItem, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3), VATIND, myDoc.TXTP, itemSub.QUANTITY);
                            curTrolleyItem.setStockType(itemSub.STOCKTYPE);
                            curTrolleyItem.setStockCode(itemSub.STOCKCODE);
                            curTrolleyItem.setLinkCode(itemSub.LINKCODE);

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

                        // Handle Free Stock
                        if (!cartItem.getFreeDescription01().isEmpty()) {
                            // Whole free lots only, e.g. quantity 7, one free per 3 gives
                            // floor(7/3) = 2, and a free stock quantity of 1 gives stkQty 2.
                            int freeUnits = (int) Math.floor(cartItem.getQuantity() / cartItem.getFreePerQty());
                            float stkQty = (cartItem.getFreeStockQty() * freeUnits);
                            // There Must Be Some Stock
                            if (stkQty > 0) {
                                StkMaster freeStockItem = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, cartItem.getFreeStockCode(), cartItem.getFreeLinkCode());
                                if (freeStockItem != null) {
                                    String sWH = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                    TrolleyItem curTrolleyItem = Utils.GetTrolleyItem(freeStockItem, sWH, VATIND, myDoc.TXTP, stkQty);

                                    // The free line has zero price but keeps its cost, so its line
                                    // cost totals still count towards the document cost and
                                    // profit.
                                    curTrolleyItem.setAvgCostIncl(freeStockItem.AvgCostIncl);
                                    curTrolleyItem.FreeItem = "Y";
                                    curTrolleyItem.setPrice(0);
                                    curTrolleyItem.setIncl(0);
                                    curTrolleyItem.setExcl(0);
                                    curTrolleyItem.setLineTotalCostExcl(curTrolleyItem.getCostExcl() * curTrolleyItem.getQuantity());
                                    curTrolleyItem.setLineTotalCostIncl(curTrolleyItem.getCostIncl() * curTrolleyItem.getQuantity());
                                    // The free line is added only when the built item carries a
                                    // stock code.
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
                }

                // =================================================
                // PACK-UP
                // =================================================
                float myRebate = 0;
                float myVAT = 0;
                float totIncl = 0;
                float totExcl = 0;
                float totExempt = 0;
                float totTaxable = 0;
                float totalCostExcl = 0;
                float totalCostIncl = 0;
                float prof = 0;
                float totalWeight = 0;
                // Lines without a stock code add nothing to any total.
                for (TrolleyItem CR : curCartDetails) {
                    if (!CR.getStockCode().isEmpty()) {
                        // The rebate is an average amount per unit, e.g. 0.50 × 4 units = 2.00.
                        myRebate += (CR.getRebAvgAmnt() * CR.getQuantity());
                        myVAT += CR.getLineVAT();

                        totExcl += CR.getLineTotalExcl();
                        totIncl += CR.getLineTotalIncl();

                        totalCostExcl += CR.getLineTotalCostExcl();
                        totalCostIncl += CR.getLineTotalCostIncl();
                        prof += CR.getProfit();
                        totalWeight += CR.getWEIGHT();

                        // The exempt and taxable totals both use inclusive line totals, and the
                        // VAT rate decides which one a line goes to.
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
                    myDoc.TOTALEXCL = Utils.sg_RoundTo(totExcl, 2);

                    myDoc.TOTALCOSTEXCL = Utils.sg_RoundTo(totalCostExcl, 2);
                    myDoc.TOTALCOSTINCL = Utils.sg_RoundTo(totalCostIncl, 2);

                    myDoc.PROFIT = Utils.sg_RoundTo(prof, 2);
                    myDoc.MANPROFIT = Utils.sg_RoundTo(prof, 2);

                    // TAX OR VAT
                    myDoc.TOTALVAT = Utils.sg_RoundTo(myVAT, 2);
                    myDoc.TOTALEXEMPT = Utils.sg_RoundTo(totExempt, 2);
                    myDoc.TOTALTAXABLE = Utils.sg_RoundTo(totTaxable, 2);

                    // Weight is kept to 3 decimals, and the money totals to 2.
                    myDoc.WEIGHT = Utils.sg_RoundTo(totalWeight, 3);
                    myDoc.TOTALREBAMNT = Utils.sg_RoundTo(myRebate, 2);

                    // =======================================================
                    // Fix This Here For Balances
                    // =======================================================
                    if (myDoc.TXTP.equalsIgnoreCase("POSCSH") == true) {
                        // A cash sale is treated as fully paid with no balance.
                        myDoc.PAID = myDoc.TOTALINCL;
                        myDoc.BALANCE = 0;
                    } else if (myDoc.TXTP.equalsIgnoreCase("POSASL") == true) {
                        // An account sale is treated as fully owing.
                        myDoc.PAID = 0;
                        myDoc.BALANCE = myDoc.TOTALINCL;
                    } else if (myDoc.TXTP.equalsIgnoreCase("POSLBS") == true) {
                        // Paid is the tendered amount less change, and the balance is the rest.
                        // Example: total 100, tendered 60, change 0 gives paid 60 and balance 40.
                        // Any other TXTP keeps PAID at 0 and its existing BALANCE.
                        myDoc.PAID = myDoc.TENDERED - myDoc.TENDERCHANGE;
                        myDoc.BALANCE = myDoc.TOTALINCL - myDoc.PAID;
                    }
                    // =======================================================
                    if (myDoc.TXTP.equalsIgnoreCase("POSASL") == true || myDoc.TXTP.equalsIgnoreCase("POSART") == true) {
                        // POSASL and POSART documents carry no tender amounts.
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
                    // Collected lookup errors are returned in the same form as a server error, so
                    // nothing is sent to the server.
                    retData.put(0, "E-0006");
                    retData.put(1, sb.toString());
                    myDoc.DOCNO = vDocNo;
                }
            }
            catch(Exception B)
            {
                // Any exception is reported as the same error code with its message, and the
                // original number is restored.
                retData.put(0, "E-0006");
                retData.put(1, B.getMessage());
                myDoc.DOCNO = vDocNo;
            }
            return retData;
        });
        // The work runs on the io scheduler, and results come back on the main thread, where
        // StatusView and the dialogs are called. The callable catches Exception itself, so onError
        // sees only throwables that catch does not take.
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
                    // Result slots: 0 is the return code, 1 is the message, 2 is the parked header
                    // as JSON, and 3 is the parked lines as a JSON array.
                    String retError = Utils.Number_Map_String(retData, 0);
                    String retMsg = Utils.Number_Map_String(retData, 1);
                    if (!retError.isEmpty())
                    {
                        // An empty code is handled as an error, the same as any code other than
                        // "0".
                        if (retError.equalsIgnoreCase("0"))
                        {
                            sMsg.append(retMsg);
                            // Now Update Document
                            // =================================================================================
                            DOCHeader parkedDoc = JSONObjectConvert.JSON2DOCUMENT(new JSONObject(Utils.Number_Map_String(retData, 2)));
                            // A failure while reading the lines is appended to the message in red.
                            // Printing still goes ahead with the lines read before the failure.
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
}
