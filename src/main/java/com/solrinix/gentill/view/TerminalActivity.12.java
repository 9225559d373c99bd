package com.solrinix.gentill.view;

import android.util.SparseArray;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBBalance;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyImports;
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
import java.util.Iterator;
import java.util.List;

public class TerminalActivity extends MyAppActivity {

    private LOCAL_SESSION session;
    private SQLliteDB sDB;
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private SysTxTp curTxTp;
    private SysSalesRep curRep;
    private DEBBalance curDEBBalance;
    private SYSWH curWH;
    private SysBranch curBranch;
    private DEBMaster curDebtor;
    private POSTillMaster curPOSTill;
    private String PRICECODE = "01", VATIND = "I";
    private boolean gEmptiesTill = false;
    private int preauthrecid;
    private MyAppActivity curActivity = null;
    private String curRef = "";
    private String gHSupervisor = "";

    // Builds the document header and totals from the trolley, checks the payment,
    // saves the sale on a background thread and prints it on success.
    private void SaveDocument(DOCHeader myDOC) {

        StatusView(true, "Saving To The Server...");
        // Everything in the callable, including the per-item stock searches and the save, runs on
        // an io thread. The single result is handled on the main thread, so dialogs and printing
        // touch the UI there.
        Observable.fromCallable(() -> {
                            SparseArray<String> Result = new SparseArray<>();
                            // The incoming number is kept because DOCNO may be blanked below.
                            // Serials and payments are looked up under it, and every failure path
                            // puts it back so the caller's header keeps the number it came in
                            // with.
                            String OldDocNo = myDOC.DOCNO;

                            try {

                                float myTotalIncl = 0, myTotalExcl = 0, myTotalVAT = 0, myTotalCostIncl = 0,
                                        myTotalCostExcl = 0, myTotalZeroITEMS = 0, myTotalTaxableITEMS = 0,
                                        myProfit = 0, myWeight = 0, myTotalRebAmnt = 0;

                                String Version = Utils.getMyVersion(curActivity);
                                Date aDate = new Date();
                                // An empty number, or one starting with "-", is cleared before
                                // saving. The original value is still held in OldDocNo.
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
                                // The source branch is always the document's own branch.
                                myDOC.SourceBranch = myDOC.BRANCH;

                                // Lines are read in ascending order, and that order carries
                                // through to the final detail lines.
                                List<TrolleyItem> myTrolleyItems = sDB.getTrolleyItems("ASC", true);
                                List<TrolleyImports> myTrolleyImports = sDB.getTrolleyImports();

                                List<TempSerials> myDocSerials = GLOBAL_SESSION.myDB.getDOCSerials(myDOC.CO,
                                        myDOC.BRANCH, myDOC.TXTP, OldDocNo);

                                List<TempPayments> myTempPayments = GLOBAL_SESSION.myDB.getTempPayment(
                                        myDOC.CO, myDOC.BRANCH, myDOC.TXTP, OldDocNo);

                                List<TrolleyItem> myFinalTrolleyItems = new ArrayList<>();

                                StringBuilder Errors = new StringBuilder();
                                // A line with an empty stock code is not saved itself, but its
                                // sub-items are still expanded below, so a blank parent line can
                                // still add its variants.
                                for (TrolleyItem myItem : myTrolleyItems) {
                                    if (!myItem.getStockCode().isEmpty()) {
                                        myFinalTrolleyItems.add(myItem);
                                    }

                                    //<editor-fold defaultstate="collapsed" desc="Get Variants">
                                    List<TrolleyItemSubs> myTrolleyItemSubs = sDB.getTrolleyItemSubs(myItem.getRecID());
                                    // This is the 1-based position of the sub within its parent.
                                    // Combo lines store it as their split units, so the second sub
                                    // gets 2.
                                    int i = 0;
                                    for (TrolleyItemSubs curItem : myTrolleyItemSubs) {
                                        i++;
                                        String stockCode = curItem.STOCKCODE, linkCode = curItem.LINKCODE;
                                        // A sub with neither code is resolved through its variant
                                        // code. A miss is recorded as an error, which later stops
                                        // the save, but the stock search below still runs with the
                                        // empty codes.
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
                                        // There is one server search per sub-item, so a combo with
                                        // several subs costs several round trips within this save.
                                        StkMaster Item = GLOBAL_SESSION.connection.SearchStkMaster(
                                                APPID, MODULE, Version1, session.USERCODE, stockCode, linkCode);
                                        if (Item != null) {

                                            String TillNo = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                            TrolleyItem myNewRec = Utils.GetTrolleyItem(Item, TillNo, VATIND, myDOC.TXTP,
                                                    curItem.QUANTITY);
                                            myNewRec.setStockType(curItem.STOCKTYPE);
                                            // The sub's own codes are stored, not the ones
                                            // resolved from the variant lookup above, so a
                                            // resolved sub can keep an empty stock code.
                                            myNewRec.setStockCode(curItem.STOCKCODE);
                                            myNewRec.setLinkCode(curItem.LINKCODE);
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

                                            // Combo lines are stored as type "G". Their price
                                            // comes from the combo price table, matched on stock
                                            // and link code first and on variant code only when
                                            // that finds nothing. Without a match the sub's own
                                            // prices stay.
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

                                            // VATIND decides which side feeds the unit price. It
                                            // starts as "I", so the inclusive price is used unless
                                            // it is set to "E".
                                            if (VATIND.equalsIgnoreCase("E")) {
                                                myNewRec.setPrice(myNewRec.getExcl());
                                            } else {
                                                myNewRec.setPrice(myNewRec.getIncl());
                                            }

                                            // The price is worked out before the line total, which
                                            // is built from it.
                                            LocalUtility.CalculatePrice(myNewRec);
                                            LocalUtility.CalculateLineTotal(myNewRec);

                                            myFinalTrolleyItems.add(myNewRec);

                                        } else {
                                            Errors.append("Failed To Find Stock Item: <b>").append(curItem.DESCRIPTION1).append(" </b><br>");
                                        }

                                        //<editor-fold defaultstate="collapsed" desc="Get Free Item">
                                        if (!myItem.getFreeDescription01().isEmpty()) {

                                            // Only whole free batches count. Example: quantity 7
                                            // with one free per 3 gives floor(7 / 3) = 2 batches,
                                            // and with a free stock quantity of 1 that is 2 free
                                            // units.
                                            int reps = (int) Math.floor(myItem.getQuantity() / myItem.getFreePerQty());

                                            float myQty = myItem.getFreeStockQty() * reps;

                                            // A zero free quantity, for example quantity 2 with
                                            // one free per 3, is an error that blocks the whole
                                            // save rather than being skipped.
                                            if (myQty > 0) {
                                                String FreeVersion = Utils.getMyVersion(curActivity);
                                                StkMaster FreeStock = GLOBAL_SESSION.connection.SearchStkMaster(
                                                        APPID, MODULE, FreeVersion, session.USERCODE, myItem.getFreeStockCode(),
                                                        myItem.getFreeLinkCode());

                                                if (FreeStock != null) {

                                                    String TillNo = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                                    TrolleyItem myNewRec = Utils.GetTrolleyItem(FreeStock, TillNo, VATIND, myDOC.TXTP, myQty);
                                                    // Free lines carry a zero price but keep their cost,
                                                    // so the giveaway shows against profit.
                                                    myNewRec.setAvgCostIncl(FreeStock.AvgCostIncl); // Set Free Cost To Avg Cost
                                                    myNewRec.FreeItem = "Y";
                                                    myNewRec.setPrice(0);
                                                    myNewRec.setIncl(0);
                                                    myNewRec.setExcl(0);
                                                    myNewRec.setLineTotalCostExcl(myNewRec.getCostExcl() * myNewRec.getQuantity());
                                                    myNewRec.setLineTotalCostIncl(myNewRec.getCostIncl() * myNewRec.getQuantity());

                                                    // A free line is added only when the stock record
                                                    // yields a non-empty stock code.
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
                                    }
                                    //</editor-fold>
                                }

                                // Only lines with a stock code are totalled. The detail line count
                                // below still counts every final line, including any left with an
                                // empty code.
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

                                // Any lookup error stops the sale before saving, and the collected
                                // HTML list is returned as E-0006.
                                if (Errors.toString().isEmpty()) {
                                    myDOC.DETAILLINES = myFinalTrolleyItems.size();

                                    // FINALTOTAL starts equal to the inclusive total and is the
                                    // figure the tendered amount is checked against.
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
                                    // Weight keeps three decimals, while the money fields keep
                                    // two.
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
                                    // Ageing buckets are copied only when a debtor balance is
                                    // loaded. Otherwise the header keeps whatever values it
                                    // already held.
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

                                    // Account sales and POSART take no tender. The payment buckets
                                    // are zeroed and the tendered amount is set to the total, so
                                    // the check below always passes for them.
                                    if ((myDOC.TXTP.equalsIgnoreCase("POSASL")) ||
                                            (myDOC.TXTP.equalsIgnoreCase("POSART"))) {
                                        myDOC.CASH = 0.00f;
                                        myDOC.CHEQUES = 0.00f;
                                        myDOC.CREDITCARDS = 0.00f;
                                        myDOC.VOUCHERS = 0.00f;
                                        myDOC.TRANSFERS = 0.00f;
                                        myTendered = myDOC.TOTALINCL;
                                    }

                                    // Both sides are rounded to 2 decimals first, so float drift
                                    // in the summed totals cannot fail an exact payment. The test
                                    // is a negated >=, so a NaN on either side also counts as
                                    // insufficient. Example: tendered 20.00 against a total of
                                    // 25.50 returns E-0001.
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
                                // Any exception while building or saving becomes E-0006 carrying
                                // its message, so onError is reached only by failures outside this
                                // block.
                                Result.put(0, "E-0006");
                                Result.put(1, ex.getMessage());

                                myDOC.DOCNO = OldDocNo;
                            }

                            // This also covers non-success codes returned by SaveSale, so DOCNO
                            // keeps a new value only when the result code is exactly "0".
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

                                // The saving status is cleared before the result is read, whatever
                                // the outcome.
                                StatusView(false, "");

                                try {
                                    String errorCode = Utils.Number_Map_String(s, 0);
                                    final String message = Utils.Number_Map_String(s, 1);

                                    // An empty code is treated as a failure, the same as any code
                                    // other than "0".
                                    if (!errorCode.isEmpty()) {

                                        if (errorCode.equalsIgnoreCase("0")) {
                                            // On success the header is read back from the local
                                            // database under myDOC.DOCNO. The change shown comes
                                            // from that stored copy, not from myDOC.
                                            DOCHeader myDOC1 = GLOBAL_SESSION.myDB.getDOCHeader_DOCNO(
                                                    myDOC.CO, myDOC.BRANCH,
                                                    myDOC.DOCNO, myDOC.TXTP);

                                            StringBuilder aMessage = new StringBuilder();

                                            // Change is shown only when it is positive.
                                            if (myDOC1.TENDERCHANGE > 0F) {
                                                aMessage.append("<h3>Change: ").append(Utils.formatDecimal(myDOC1.TENDERCHANGE)).append("</h3><br/>");
                                            }

                                            aMessage.append(message);

                                            // Lines, payments, serials and vouchers are re-read
                                            // under the saved number, so the slip prints what was
                                            // stored.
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
}
