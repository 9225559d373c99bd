package com.solrinix.gentill.view;

import android.content.Intent;
import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DEBRecureDetl;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.TrolleyImports;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TerminalActivity extends MyAppActivity {

    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    private SQLliteDB sDB;
    private SYSWH curWH;
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private String PRICECODE = "01";
    private String VATIND = "I";
    private DOCHeader curDocument ;

    /**
     * Fetches a document of the given type in the background, saves its lines to the local trolley
     * and records the import. The result map holds the code at key 0 and the message at key 1.
     * Code "0" resets the screen; any other code shows an error and then closes the activity.
     */
    private void ImportDocument(DOCHeader Transaction, String DocNo, String DocTxTp) {
        StatusView(true, "Please Wait...");

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> sResult = new SparseArray<>();
            // Starts as the caller's header. Only the POSASL/POSCSR/POSCSH/POSART branch replaces
            // it with the fetched header, so the other types copy and record the caller's header
            // values.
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

                        publishStatus("Getting Header...");
                        cTr = GLOBAL_SESSION.connection.GetDocHeader(APPID, MODULE, session.USERCODE, sAPKVersion, DocTxTp, DocNo);

                        publishStatus("Getting Lines...");
                        docDetails = GLOBAL_SESSION.connection.GetDocumentDetails(APPID, MODULE, session.USERCODE, sAPKVersion, DocTxTp, DocNo);

                    } else if (DocTxTp.trim().equalsIgnoreCase("POSPRK") || DocTxTp.trim().equalsIgnoreCase("ICOCRN")) {
                        // Parked sales take the type and number from the passed header, not from
                        // DocTxTp/DocNo. A null Transaction here throws and ends as E-0006.
                        docDetails = GLOBAL_SESSION.connection.GetParkSaleDetails(APPID, MODULE, session.USERCODE, sAPKVersion, Transaction.TXTP, Transaction.DOCNO);
                    } else if (DocTxTp.trim().equalsIgnoreCase("DEBRIN")) {
                        publishStatus("Getting Lines...");
                        recureDetails = GLOBAL_SESSION.connection.GetRecureLines(APPID, MODULE, session.USERCODE, sAPKVersion, DocNo);
                    } else {
                        isSupported = false;
                        sResult.put(0, "E-0004");
                        sResult.put(1, "Document Not Supported!!");
                    }

                    //Copy the header values onto the current document
                    if (cTr != null) {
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
                        // Imported documents are always marked as allocated, whatever the source
                        // header says.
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
                            // A null PROMOTIONCODE on a line throws and aborts the import with
                            // E-0006. Lines already saved stay in the local DB.
                            TrolleyItem item = Utils.GetTrolleyItem(doc);

                            // Lines with no warehouse fall back to the till's current warehouse.
                            if (item.getWH().isEmpty()) item.setWH(curWH.WH);
                            // The account price code takes precedence. The default "01" is used
                            // only when the account has none.
                            item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                            //Calculate Item price based on the VAT indicator and calculate line totals
                            if (VATIND.equalsIgnoreCase("E")) item.setPrice(item.getExcl());
                            else item.setPrice(item.getIncl());

                            // The price is calculated first, then the line total is worked out
                            // after it.
                            LocalUtility.CalculatePrice(item);
                            LocalUtility.CalculateLineTotal_LITE(item);
                            sDB.updateTrolleyItem(item, true, true);
                        }
                    }
                    // Recurring invoice lines have no FREEC filter, so every line is saved.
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

                    // The import record is written only for supported types, and only after every
                    // line has been saved. A failure partway through leaves saved lines but no
                    // import record.
                    if (isSupported) {
                        TrolleyImports cTrolley = new TrolleyImports();
                        cTrolley.TxTp = DocTxTp;
                        cTrolley.DocNo = DocNo;

                        // For parked and recurring types this records the caller's header fields,
                        // because cTr was never replaced.
                        if (cTr != null) {
                            cTrolley.DocTxTp = cTr.TXTP;
                            cTrolley.Account = cTr.ACCOUNT;
                            cTrolley.TillNo = cTr.TILLNO;
                        }

                        sDB.updateTrolleyImport(cTrolley);
                        // "0" is the only code that onNext treats as success.
                        sResult.put(0, "0");
                        sResult.put(1, "Done");
                    }
                } else {
                    //No Network connection
                    sResult.put(0, "E-0006");
                    sResult.put(1, "No Network Connection Found");
                }
            } catch (Exception ex) {
                // Any failure reuses the no-network code E-0006. The message may be null if the
                // exception carries none.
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

                            // An empty code falls through to a plain error dialog, and the
                            // activity stays open.
                            if (!ErrNo.isEmpty()) {
                                if (ErrNo.equalsIgnoreCase("0")) {
                                    Reset();
                                } else {
                                    ErrorDialog(ErrDET, new DialogListenerCallback() {
                                        @Override
                                        public void onClose() {
                                            // On failure the caller receives Status "1" with an
                                            // empty DEBMaster, and the activity closes.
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
                        // Reached only by throwables the callable does not catch, since every
                        // Exception is turned into an E-0006 result.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
