package com.solrinix.gentill.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysNumbers;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.LocalUtility;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This activity builds the POS till's working document header for the current debtor, till, branch
 * and transaction type. It gates the sale on the debtor's status and loads promotions.
 */
public class TerminalActivity extends MyAppActivity {
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private LOCAL_SESSION session;
    private DEBMaster curDebtor;
    private int preauthrecid;
    /**
     * This is set only from a successful OTP result in Reset.
     */
    private float OPEN_TO_BUY = 0.0F;
    private String gHSupervisor = "";

    private String gHNotes = "";
    private MyAppActivity curActivity = null;
    /**
     * While this is "N", return types (POSCSR, POSART) import gHReturnInvoice after the refresh.
     */
    private String gHUnAllocated = "N";
    private String gHReturnInvoice = "";
    private String gHReturnTxTp = "";
    private String curRef = "";

    private POSTillMaster curPOSTill;
    private SysBranch curBranch;
    private SysTxTp curTxTp;
    private SysSalesRep curRep;
    private SYSWH curWH;

    private VIPMembers curVIP;
    private float MaxQty = 0;
    private String TillUser;
    private String VATIND = "I";
    private String TODAY = "";
    Date TODAY_DATE = new Date();

    private List<TrolleyItem> resultItems = new ArrayList<>();
    private DOCHeader curDocument;

    TextView txtLogo;

    protected void Reset() {

        // The body is posted to the main looper, so Reset returns before any of it runs. Every
        // field it reads is taken at run time, not at call time.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                session = new LOCAL_SESSION(curActivity, APPID);
                // Validation checks
                boolean status_to_continue = true;
                // CASH accounts skip the status check entirely. For other accounts, T, I, H, C and
                // X stop the sale. O and any unlisted status carry on. A null curDebtor throws
                // here and ends in the error dialog.
                if (!curDebtor.Account.equalsIgnoreCase("CASH")) {
                    if (curDebtor.Status.equalsIgnoreCase("O")) {
                        // Open accounts continue without a stop
                    }
                    if (curDebtor.Status.equalsIgnoreCase("T")) {
                        // Each blocked status returns Status "1", PATH MENU and an empty DEBMaster
                        // to the caller, then finishes the activity.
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

                    // Mode 0 is MODE_PRIVATE.
                    SharedPreferences sp = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), 0);
                    SharedPreferences.Editor editor = sp.edit();

                    // TIL parameter 59 caps the quantity. Zero or negative means effectively no
                    // cap, so 9999999 is used instead.
                    MaxQty = Utils.String2Float(Utils.Number_Map_String(GLOBAL_SESSION.USER_TIL_Param, 59));
                    if (MaxQty <= 0) MaxQty = 9999999f;

                    curDocument = new DOCHeader();
                    curDocument.TILLNO = curPOSTill.TILLNO;

                    // A new local document number is generated when there is no current document,
                    // no current type, or the type is BLUE. Otherwise the stored header is
                    // reloaded, and a new number is used only if the lookup returns null.
                    if (session.CURRENT_DOCNO.isEmpty() || session.CURRENT_TXTP.isEmpty() || session.CURRENT_TXTP.equalsIgnoreCase("BLUE")) {
                        SysNumbers num2 = GLOBAL_SESSION.myDB.GenerateLocalDocNo("POS", "POSTIL", GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                        curDocument.TXTP = curTxTp.TxTp;
                        curDocument.DOCNO = String.valueOf(num2.Number);
                        // CleanTransaction only starts the promotions load on an io thread and
                        // returns. Its onNext calls RefreshMethod again later, so a new document
                        // can be refreshed twice: once below and once when promotions arrive.
                        CleanTransaction();
                    } else {
                        DOCHeader data = GLOBAL_SESSION.myDB.getDOCHeader_DOCNO(session.CO, session.BRANCH, session.CURRENT_DOCNO, session.CURRENT_TXTP);
                        if (data == null) {
                            SysNumbers num2 = GLOBAL_SESSION.myDB.GenerateLocalDocNo("POS", "POSTIL", GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                            curDocument.TXTP = curTxTp.TxTp;
                            curDocument.DOCNO = String.valueOf(num2.Number);
                            CleanTransaction();
                        } else {
                            // Later edits in this method go to the clone, not to the instance
                            // getDOCHeader_DOCNO returned.
                            curDocument = (DOCHeader) data.clone();
                        }
                    }
                    // From here on, every header field is overwritten for new and reloaded
                    // documents alike. A resumed document therefore gets today's dates, STATUS
                    // "0", zero PAID and DEPOSIT, and the current till, branch and rep.
                    curDocument.ACCOUNT = curDebtor.Account;
                    curDocument.BRANCH = curBranch.Branch;
                    curDocument.SourceBranch = curBranch.Branch;
                    curDocument.DispatchBranch = "";
                    curDocument.CO = curBranch.CO;
                    curDocument.CASHUPNUMBER = curPOSTill.CASHUPNO;

                    // Transaction

                    try {
                        // If formatting fails here, the date fields are left as they were, and the
                        // header carries on.
                        curDocument.AP = Utils.String2Int(Utils.APFormat.format(TODAY_DATE));
                        curDocument.PAYMENTDATE = Utils.dateFormat.format(TODAY_DATE);
                        curDocument.TRANDATE = Utils.dateFormat.format(TODAY_DATE);
                        curDocument.TRANTIME = Utils.timeFormat.format(TODAY_DATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If the debtor has no VAT indicator, the default VATIND "I" is used.
                    if (curDebtor.VATIndicator.isEmpty()) {
                        curDocument.VATINDICATOR = VATIND;
                    } else {
                        curDocument.VATINDICATOR = curDebtor.VATIndicator;
                    }

                    // Print / Address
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
                    // This counts resultItems as they stand now, before any promotions load
                    // finishes.
                    curDocument.DETAILLINES = resultItems.size();

                    curDocument.CASHUPNUMBER = curPOSTill.CASHUPNO;
                    curDocument.CASHUPDATE = "";
                    curDocument.CASHUPTIME = "";

                    curDocument.UFIELD1 = "";
                    curDocument.UFIELD2 = "";
                    curDocument.UFIELD3 = "";
                    curDocument.UFIELD4 = "";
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

                    // apply() writes in the background. Nothing later in this method reads these
                    // values back.
                    editor.putString("CURRENT_DOCNO", curDocument.DOCNO);
                    editor.putString("CURRENT_TXTP", curDocument.TXTP);
                    editor.putString("ACCOUNT", curDocument.ACCOUNT);
                    editor.apply();

                    curActivity.setTitle(curTxTp.TxTpDesc);
                    txtLogo.setText(curTxTp.TxTpDesc);

                    // New documents already have TXTP set, so only a reloaded header with an empty
                    // TXTP can reach this fallback.
                    if (curDocument.TXTP.isEmpty()) {
                        curDocument.TXTP = curTxTp.TxTp;
                    }

                    // The description is upper-cased before the check, so any case of "return"
                    // matches. gHReturnTxTp is never cleared here, so it keeps its value from an
                    // earlier return.
                    if (curTxTp.TxTpDesc.toUpperCase().contains("RETURN")) {
                        // Returns
                        gHReturnTxTp = "POSCSR";
                    }

                    // The OTP form opens only when all of these hold: SYS param 102 is Y, the type
                    // is POSASL or POSART, CO param 21 is Y, the debtor's PreAuthInd is Y, and CO
                    // param 74 is B. Every other combination runs the same refresh-then-import
                    // sequence without it.
                    if (Utils.Number_Map_String(GLOBAL_SESSION.SYS_Param, 102).equalsIgnoreCase("Y")) {
                        if (curDocument.TXTP.equalsIgnoreCase("POSASL") || curDocument.TXTP.equalsIgnoreCase("POSART")) {
                            if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 21).equalsIgnoreCase("Y")) {
                                if (curDebtor.PreAuthInd.equalsIgnoreCase("Y")) {
                                    if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 74).equalsIgnoreCase("B")) {
                                        LocalUtility.Show_OTPForm(curActivity, curDocument, APPID, MODULE, session.USERCODE, new ActionListenerCallback() {
                                            @Override
                                            public void onActionComplete(SparseArray<String> _ret) {
                                                // Slot 0 of the result is "0" on success. Slot 2
                                                // holds the open-to-buy amount, slot 3 the pre-auth
                                                // record id and slot 4 the notes. Any other status
                                                // closes the activity with the message from slot 1.
                                                if (Utils.Number_Map_String(_ret, 0).equalsIgnoreCase("0")) {
                                                    OPEN_TO_BUY = Utils.String2Float(Utils.Number_Map_String(_ret, 2));
                                                    preauthrecid = Utils.String2Int(Utils.Number_Map_String(_ret, 3));
                                                    gHNotes = Utils.Number_Map_String(_ret, 4);
                                                    RefreshMethod();
                                                    // Inside the OTP path the type is POSASL or POSART,
                                                    // so only POSART reaches the import here.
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
                                                // A null throwable is returned with an empty
                                                // message.
                                                intent.putExtra("MSG", t != null ? t.getMessage() : "");
                                                curActivity.setResult(RESULT_OK, intent);
                                                curActivity.finish();
                                            }
                                        });
                                    } else {
                                        RefreshMethod();
                                        // Import runs only for POSCSR or POSART while
                                        // gHUnAllocated is "N". It uses gHReturnInvoice and
                                        // gHReturnTxTp.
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
            // This save sits outside the try, so it runs even after an exception or a blocked
            // debtor status. In those cases curDocument holds whatever an earlier Reset left in
            // it, or is null, in which case nothing is saved.
            if (curDocument != null) {
                GLOBAL_SESSION.myDB.updateDOCHeader(curDocument);
            }
        });
    }

    protected void CleanTransaction() {
        // TODAY is refreshed on every call and sent as the promotions date.
        TODAY = Utils.dateFormat.format(new Date());
        StatusView(true, "Please Wait...");
        Observable<SparseArray<String>> myObservable = Observable.fromCallable(() -> {
            SparseArray<String> _ret = new SparseArray<>();
            try {
                String myVersion = Utils.getMyVersion(curActivity);
                if (Utils.isNetworkConnected(curActivity)) {
                    publishStatus("Loading Promotions...");
                    // This passes session.CURRENT_TXTP as the session held it. The new document
                    // number and type written to preferences further down are not reflected in
                    // this session object.
                    _ret = GLOBAL_SESSION.connection.GetAllPromotions(APPID, MODULE, myVersion, session.USERCODE, TODAY, session.ACCOUNT, curVIP != null ? "Y" : "N", curVIP != null ? curVIP.VIPNo : "", session.CURRENT_TXTP, curDebtor.Account);
                } else {
                    // Device is offline, handle accordingly
                    _ret.put(0, "0");
                    _ret.put(1, "Ready");
                }
            } catch (Exception e) {
                // Any exception inside the callable becomes an E-0006 result rather than an error
                // signal.
                e.printStackTrace();
                _ret.put(0, "E-0006");
                _ret.put(1, e.getMessage());
            }
            return _ret;
        });

        // The callable runs on the io scheduler and its result arrives on the main thread, so
        // StatusView and the dialogs below run on the UI thread.
        myObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> _ret) {
                        // The wait view is hidden before the result is checked, so it closes on
                        // success and failure alike.
                        StatusView(false, "");
                        try {
                            String ary_Status = Utils.Number_Map_String(_ret, 0);
                            String ary_Msg = Utils.Number_Map_String(_ret, 1);
                            // An empty status is treated like a failure and shows slot 1 as the
                            // message.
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
                        // onError is reached only by failures outside the callable's try. One
                        // example is GetAllPromotions returning null, which fromCallable rejects.
                        FatalError("EX", e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // Handle completion
                    }
                });
    }
}
