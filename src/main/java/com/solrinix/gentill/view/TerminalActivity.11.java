package com.solrinix.gentill.view;

import android.content.Intent;
import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.SysUser;
import com.solrinix.genesis_core.model.SysUserGroup;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.genesis_core.model.VIPMembers;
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

public class TerminalActivity extends MyAppActivity {
    private SQLliteDB sDB;
    /**
     * With VATIND "I", line prices are taken from the inclusive amount; "E" would take the
     * exclusive one.
     */
    private String MODULE = "TIL", APPID = "genTill", PRICECODE = "01", VATIND = "I";
    private LOCAL_SESSION session;
    private String TillUser;
    private POSTillMaster curPOSTill;
    private SysUserGroup curUserGroup;
    private SysUser curUser;
    private SysBranch curBranch;
    private SysCompany curCompany;
    private SysSalesRep curRep;
    private SYSWH curWH;
    private VIPMembers curVIP;
    private SysTxTp curTxTp;
    private DOCHeader curDocument;
    private String gHNotes = "";
    private MyAppActivity curActivity = null;
    private DEBMaster curDebtor;
    private String curRef = "";
    private String gHSupervisor = "";

    /*
     * Fills in the current document from the session state, expands the trolley
     * lines into the final document lines and totals, then routes the user onward
     * on the result.
     */
    private void PayDocument() {
        StatusView(true, "Please Wait...");
        // The callable runs on an io thread and changes curDocument there. onNext reads it on the
        // main thread only after the callable has returned.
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
                // A new number is generated only when DOCNO is empty or starts with "-". An
                // existing number is kept, and if generation returns an empty string, DOCNO stays
                // as it was.
                if (curDocument.DOCNO.isEmpty() || curDocument.DOCNO.startsWith("-")) {
                    // This runs before TILLNO is overwritten below, so it receives the document's
                    // existing till number, not curPOSTill's.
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
                curDocument.NOTES = gHNotes;
                curDocument.SUPERVISOR = gHSupervisor;

                dbTempItems = sDB.getTrolleyItems("ASC", true);
                // Both lookups key on DOCNO, so they must run after numbering has settled it.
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
                    for (TrolleyItemSubs subitem : trolleySubItems) {
                        splitUnits++;
                        String mySubStockCode = subitem.STOCKCODE;
                        String mySubLinkCode = subitem.LINKCODE;
                        // A sub with neither stock nor link code is resolved through its variant
                        // code. If that fails, the message is recorded but the stock search below
                        // still runs with empty codes.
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
                            // The price code comes from company parameter 3, but the value from
                            // the sub replaces it further down.
                            String myPriceCode = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                            TrolleyItem myTItem = Utils.GetTrolleyItem(curStkMaster, myPriceCode, VATIND, curDocument.TXTP, subitem.QUANTITY);
                            myTItem.setStockType(subitem.STOCKTYPE);
                            myTItem.setStockCode(subitem.STOCKCODE);
                            myTItem.setLinkCode(subitem.LINKCODE);
                            myTItem.setSplitCode(Utils.String2Int(subitem.SPLITCODE));
                            myTItem.setVariant(subitem.VARIANTCODE);
                            myTItem.setDescription1(subitem.DESCRIPTION1);
                            myTItem.setDescription2(subitem.DESCRIPTION2);
                            myTItem.setBarcode(subitem.BARCODE);
                            myTItem.setPriceCode(subitem.PRICECODE);
                            myTItem.setCASES(subitem.CASES);
                            myTItem.setPALETTES(subitem.PALETTES);
                            myTItem.setWEIGHT(subitem.WEIGHT);

                            // These sub values overwrite what GetTrolleyItem derived from the
                            // stock master, so the prices and costs stored on the trolley sub are
                            // the ones that reach the document.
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
                            // Combo lines are stored with promotion type "G". A combo price found
                            // by stock and link code, or else by variant code, replaces the sub's
                            // selling and cost prices. If none is found, the sub's own prices
                            // remain.
                            if (titem.getPromotionType().equalsIgnoreCase("COMBO")) {
                                myTItem.setPromotionType("G");
                                // The counter is 1-based per trolley line, so a combo with three
                                // subs stores 1, 2 and 3 on its lines.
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

                            // The price must be chosen before the two calculations below run on
                            // the line.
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

                        if (!titem.getFreeDescription01().isEmpty()) {
                            // Free units come from whole multiples of the qualifying quantity.
                            // With quantity 7, one free per 3 and free stock quantity 2, freeCount
                            // is 2 and freeQty is 4. A quantity below the threshold gives zero and
                            // adds an error message, which blocks the payment.
                            int freeCount = (int) Math.floor(titem.getQuantity() / titem.getFreePerQty());
                            float freeQty = titem.getFreeStockQty() * freeCount;

                            if (freeQty > 0) {
                                curStkMaster = GLOBAL_SESSION.connection.SearchStkMaster(APPID, MODULE, Utils.getMyVersion(curActivity), session.USERCODE, titem.getFreeStockCode(), titem.getFreeLinkCode());
                                if (curStkMaster != null) {
                                    String myPriceCode = Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3);
                                    TrolleyItem myTItem = Utils.GetTrolleyItem(curStkMaster, myPriceCode, VATIND, curDocument.TXTP, freeQty);
                                    myTItem.setAvgCostIncl(curStkMaster.AvgCostIncl);
                                    myTItem.FreeItem = "Y";
                                    // A free item carries no selling price, but its cost is kept
                                    // as cost times quantity so the line still counts toward total
                                    // cost.
                                    myTItem.setPrice(0f);
                                    myTItem.setIncl(0f);
                                    myTItem.setExcl(0f);
                                    myTItem.setLineTotalCostExcl(myTItem.getCostExcl() * myTItem.getQuantity());
                                    myTItem.setLineTotalCostIncl(myTItem.getCostIncl() * myTItem.getQuantity());
                                    // The free line is added only when the stock master yields a
                                    // non-empty stock code.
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
                }

                // Sum the document totals over the stocked lines
                for (TrolleyItem finalItem : myFinalitems) {
                    // Only lines with a stock code count toward totals. A VAT rate of exactly 0
                    // puts the inclusive line total under exempt sales; any other rate puts it
                    // under taxable sales.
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

                // Any collected message blocks the whole document: no totals, line count or
                // payment split are written, but the header fields and any newly generated DOCNO
                // above have already been set on curDocument.
                if (missingSubBarcodesMsg.toString().isEmpty()) {
                    curDocument.DETAILLINES = myFinalitems.size();

                    // Totals are summed unrounded and rounded once here, to 2 decimals for money
                    // and 3 for weight, so per-line rounding errors do not accumulate.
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
                    // Manual profit starts equal to the computed profit.
                    curDocument.MANPROFIT = gHTotalProfit;
                    curDocument.TOTALVAT = Utils.sg_RoundTo(gHTotalVATSales, 2);
                    curDocument.TOTALEXEMPT = Utils.sg_RoundTo(gHTotalZeroRatedSales, 2);
                    curDocument.TOTALTAXABLE = Utils.sg_RoundTo(gHTotalTaxableSales, 2);
                    curDocument.WEIGHT = Utils.sg_RoundTo(gHWeight, 3);
                    curDocument.TOTALREBAMNT = Utils.sg_RoundTo(gHTotalRebAmnt, 2);

                    // POSCSH is paid in full, and POSASL leaves the whole amount as balance. For
                    // POSLBS, paid is tendered less change: a total of 100 with 50 tendered and no
                    // change gives paid 50 and balance 50. Other types keep PAID at 0 from above
                    // and leave BALANCE as it was.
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

                    // Account sale and return types carry no tender, so every tender bucket is
                    // cleared.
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

                    // Key 0 holds "0" on success or an error code, and key 1 holds the message
                    // shown to the user.
                    resultMap.put(0, "0");
                    resultMap.put(1, "Ready");
                } else {
                    resultMap.put(0, "E-0006");
                    resultMap.put(1, missingSubBarcodesMsg.toString());
                }
            } catch (Exception ex) {
                // Exceptions inside the callable become an "E-0006" result, so failures here
                // arrive through onNext rather than onError.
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
                // The wait status is cleared before any dialog or navigation.
                StatusView(false, "");
                try {
                    String errCode = Utils.Number_Map_String(result, 0);
                    String errMsg = Utils.Number_Map_String(result, 1);
                    // An empty code is treated as an error, the same as a non-"0" code.
                    if (!errCode.isEmpty()) {
                        if (errCode.equalsIgnoreCase("0")) {
                            // Account types are saved straight away. POSCSH and POSCSR go on to
                            // the payment screen with the full session state. Any other type,
                            // POSLBS included, ends in "Not Supported!" after its totals have been
                            // built.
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
}
