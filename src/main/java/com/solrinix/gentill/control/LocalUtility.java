/*
 * Static helpers for a point-of-sale trolley. They clear the trolley tables, run an OTP check
 * against a DEBPREAUTH pre-authorisation in a dialog, and send a cash-drawer command to whichever
 * printer the session names. They also reprice trolley lines for variant quantity promotions,
 * combo bundles and price-grid contracts. State is shared through GLOBAL_SESSION (the promotion
 * database myDB, the PRICEGRID list, the company and branch parameter maps, the server connection)
 * and through the SQLliteDB trolley that callers pass in. Variant pricing starts in
 * svp_Process_VariantPromo, whose promotion rows carry STATUS and TOTAL_BUY_QTY between steps and
 * between calls. Contract pricing chains spg_PickLowestPrice, UpdatePricing, CalculatePrice and
 * CalculateLineTotal_LITE, while Process_ComboLines folds matching lines into combo lines built by
 * GetTrolleyItem.
 */
package com.solrinix.gentill.control;

import android.content.DialogInterface;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.PrinterCommands;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBPREAUTH;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.PROMO_COMBO_HDR;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.model.TrolleyItemSubs;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Holds only static methods and no fields. Every piece of state they touch lives in GLOBAL_SESSION
 * or in the SQLliteDB instance handed in, so two calls can see each other's effects only through
 * those stores.
 */
public class LocalUtility {
    /**
     * Empties the trolley in three steps: imported lines, trolley lines, then trolley sub-lines
     * (the per-component rows Process_ComboLines writes under a combo line). No result is checked
     * and nothing is returned.
     */
    public static void ResetTrolley(SQLliteDB _myDBTrolley) {
        _myDBTrolley.clearTrolleyImports();
        _myDBTrolley.clearTrolley();
        _myDBTrolley.clearTrolleySub();
    }

    /**
     * Shows a modal OTP dialog for the document header's account. The generate button asks the
     * server to send an OTP. The send button, or a keyboard action, fetches the pre-auth record
     * and compares the typed value with it. A match stores "0"/"OK" and closes the dialog.
     * Whatever way the dialog closes, including the close button, the dismiss listener passes
     * final_result to listenerCallback.onActionComplete, so callers must check key 0 for "0"
     * before treating the OTP as accepted. An exception while building the dialog goes to
     * onActionError instead.
     */
    public static void Show_OTPForm(final MyAppActivity curActivity, final DOCHeader inputHDR, final String CO, final String BR, final String TILLNO, final MyAppActivity.ActionListenerCallback listenerCallback) {
        try {
            // Result keys: 0 holds the code, 1 the message, 2 the remaining open-to-buy amount, 3
            // the record's RecID and 4 an "Auth.No : " label. Keys 2 to 4 are written as soon as a
            // record arrives, before the OTP is compared. So a wrong OTP followed by closing hands
            // the callback keys 2 to 4 without keys 0 and 1.
            final SparseArray<String> final_result = new SparseArray<String>();
            final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_otp);
            TextView title = dialog.findViewById(R.id.title);
            ImageButton btnClose = dialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog.dismiss());
            Button btnSend = dialog.findViewById(R.id.button);
            Button btnGenerateOTP = dialog.findViewById(R.id.btnGenerateOTP);
            final TextInputEditText teDialog = dialog.findViewById(R.id.txtOTP);
            // Both buttons appear only when the company parameter at key 74 equals "B", ignoring
            // case. Each click handler and the keyboard handler test the same value again. With
            // any other value nothing can change final_result, and closing the dialog returns it
            // empty.
            if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 74).equalsIgnoreCase("B")) {
                btnSend.setVisibility(View.VISIBLE);
                btnGenerateOTP.setVisibility(View.VISIBLE);
            } else {
                btnSend.setVisibility(View.GONE);
                btnGenerateOTP.setVisibility(View.GONE);
            }
            btnGenerateOTP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 74).equalsIgnoreCase("B")) {
                            try {
                                // The status view opens before the background call and is closed
                                // in both onNext and onError, so each outcome clears it.
                                curActivity.StatusView(true, "Validating...");
                                // The server call runs on the io scheduler and the reply is
                                // handled on the main thread. An exception inside is printed and
                                // null is returned. RxJava's fromCallable turns a null return into
                                // a NullPointerException error, so that case reaches onError
                                // rather than onNext.
                                Observable.fromCallable(() -> {
                                            SparseArray<String> rtn_result = null;
                                            try {
                                                // Sends the caller's CO, BR and TILLNO, followed by
                                                // the header's ACCOUNT, TXTP, TRANDATE and TILLNO
                                                // and the branch parameter at key 13.
                                                rtn_result = GLOBAL_SESSION.connection.sendDEB_OTP(CO, BR, TILLNO, inputHDR.ACCOUNT, inputHDR.TXTP, inputHDR.TRANDATE,
                                                        inputHDR.TILLNO, Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 13));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return rtn_result;
                                        })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                                    @Override
                                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                                    }

                                    @Override
                                    public void onNext(@androidx.annotation.NonNull SparseArray<String> rtnResults) {
                                        curActivity.StatusView(false, "");
                                        // The reply map is read at key 0 for a code and key 1 for
                                        // a message. Code "0" shows the message as a success and
                                        // any other code shows it as an error. final_result is not
                                        // touched here, so sending an OTP never completes the form
                                        // by itself.
                                        String Code = Utils.Number_Map_String(rtnResults, 0);
                                        String Message = Utils.Number_Map_String(rtnResults, 1);
                                        if (Code.equalsIgnoreCase("0")) {
                                            curActivity.SuccessDialog(Message);
                                        } else {
                                            curActivity.ErrorDialog(Message);
                                        }
                                    }

                                    @Override
                                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                                        curActivity.StatusView(false, "");
                                        curActivity.ErrorDialog(e.getMessage());
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                            } catch (Exception pe) {
                                curActivity.ErrorDialog(pe.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        curActivity.ErrorDialog(e.getMessage());
                    }
                }
            });
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 74).equalsIgnoreCase("B")) {
                            // requireNonNull throws a NullPointerException if the field returns no
                            // text. The outer catch turns that into an error dialog instead of a
                            // crash.
                            String otp = Objects.requireNonNull(teDialog.getText()).toString();
                            // An empty entry marks the field and returns focus without any server
                            // call.
                            if (otp.isEmpty()) {
                                teDialog.setError("Please Enter OTP!");
                                teDialog.requestFocus();
                            } else {
                                try {
                                    curActivity.StatusView(true, "Validating...");
                                    Observable.fromCallable(() -> {
                                                DEBPREAUTH rtn_result = null;
                                                try {
                                                    // Fetches the pre-auth record for the header's
                                                    // account, type and date, with the fixed flag "O" as
                                                    // the last argument. The record is read fresh on
                                                    // each attempt, so a retry after a wrong entry sees
                                                    // any change made on the server meanwhile.
                                                    rtn_result = GLOBAL_SESSION.connection.GetDEBPreAuth(CO, BR, TILLNO, inputHDR.ACCOUNT, inputHDR.TXTP, inputHDR.TRANDATE, "O");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return rtn_result;
                                            })
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DEBPREAUTH>() {
                                        @Override
                                        public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                                        }

                                        @Override
                                        public void onNext(@androidx.annotation.NonNull DEBPREAUTH rtnResults) {
                                            curActivity.StatusView(false, "");
                                            try {
                                                DEBPREAUTH getAuth = rtnResults;
                                                // The remaining amount is OPENTOBUY minus TOTALUSED;
                                                // for example, 500 and 120 store the string form of
                                                // 380 at key 2.
                                                if (getAuth != null) {
                                                    //Found Return Pre-Auth
                                                    final_result.put(2, String.valueOf(getAuth.OPENTOBUY - getAuth.TOTALUSED));
                                                    final_result.put(3, String.valueOf(getAuth.RecID));
                                                    final_result.put(4, "Auth.No : " + getAuth.AUTHNO);
                                                    // Picks the value the typed OTP must equal, testing
                                                    // AUTHNO after upper-casing and trimming. If it
                                                    // starts with "TILLOTP", the OTP field is used, or
                                                    // AUTHNO itself when OTP is empty. If it starts with
                                                    // "HQ AUTH", HQAUTHNO is used. Otherwise the same
                                                    // OTP-then-AUTHNO rule applies. For example, AUTHNO
                                                    // "tillotp 7" with an empty OTP makes "TILLOTP 7" a
                                                    // valid entry, because the comparison ignores case.
                                                    String authVal;
                                                    if (getAuth.AUTHNO.toUpperCase().trim().startsWith("TILLOTP")) {
                                                        if (!getAuth.OTP.isEmpty()) {
                                                            authVal = getAuth.OTP;
                                                        } else {
                                                            authVal = getAuth.AUTHNO;
                                                        }
                                                    } else if (getAuth.AUTHNO.toUpperCase().trim().startsWith("HQ AUTH")) {
                                                        authVal = getAuth.HQAUTHNO;
                                                    } else {
                                                        if (!getAuth.OTP.isEmpty()) {
                                                            authVal = getAuth.OTP;
                                                        } else {
                                                            authVal = getAuth.AUTHNO;
                                                        }
                                                    }
                                                    // This is the only place keys 0 and 1 are written
                                                    // and the dialog is closed. A mismatch leaves the
                                                    // dialog open for another try and keeps keys 2 to 4
                                                    // from this attempt.
                                                    if (otp.equalsIgnoreCase(authVal)) {
                                                        final_result.put(0, "0");
                                                        final_result.put(1, "OK");
                                                        dialog.dismiss();
                                                    } else {
                                                        curActivity.ErrorDialog("Authorisation No./ PIN is INVALID");
                                                    }
                                                } else {
                                                    //NOT FOUND
                                                    curActivity.ErrorDialog("System Error : Pre-Auth NOT Written");
                                                }
                                            } catch (Exception pe) {
                                                curActivity.ErrorDialog(pe.getMessage());
                                            }
                                        }

                                        @Override
                                        public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                                            // Any failure, including the null return described
                                            // above, shows the same fixed text, and the
                                            // exception's own message is dropped.
                                            curActivity.StatusView(false, "");
                                            curActivity.ErrorDialog("System Error : Pre-Auth NOT Written");
                                        }

                                        @Override
                                        public void onComplete() {
                                        }
                                    });
                                } catch (Exception pe) {
                                    curActivity.ErrorDialog(pe.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        curActivity.ErrorDialog(e.getMessage());
                    }
                }
            });
            // Lets the keyboard's done, go, next, send and search actions submit the form, using
            // the same steps as the send button. Any change to the OTP check has to be made in
            // both places, and in the pre-auth value selection in both.
            teDialog.setOnEditorActionListener(new TextInputEditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        try {
                            if (Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 74).equalsIgnoreCase("B")) {
                                String otp = Objects.requireNonNull(teDialog.getText()).toString();
                                if (otp.isEmpty()) {
                                    teDialog.setError("Please Enter OTP!");
                                    teDialog.requestFocus();
                                } else {
                                    try {
                                        curActivity.StatusView(true, "Validating...");
                                        Observable.fromCallable(() -> {
                                                    DEBPREAUTH rtn_result = null;
                                                    try {
                                                        rtn_result = GLOBAL_SESSION.connection.GetDEBPreAuth(CO, BR, TILLNO, inputHDR.ACCOUNT, inputHDR.TXTP, inputHDR.TRANDATE, "O");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    return rtn_result;
                                                })
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DEBPREAUTH>() {
                                            @Override
                                            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                                            }

                                            @Override
                                            public void onNext(@androidx.annotation.NonNull DEBPREAUTH rtnResults) {
                                                curActivity.StatusView(false, "");
                                                try {
                                                    DEBPREAUTH getAuth = rtnResults;
                                                    // Same value selection and comparison as the send
                                                    // button handler: keys 2 to 4 first, then keys 0 and
                                                    // 1 and the dismiss only on a match.
                                                    if (getAuth != null) {
                                                        //Found Return Pre-Auth
                                                        final_result.put(2, String.valueOf(getAuth.OPENTOBUY - getAuth.TOTALUSED));
                                                        final_result.put(3, String.valueOf(getAuth.RecID));
                                                        final_result.put(4, "Auth.No : " + getAuth.AUTHNO);
                                                        String authVal;
                                                        if (getAuth.AUTHNO.toUpperCase().trim().startsWith("TILLOTP")) {
                                                            if (!getAuth.OTP.isEmpty()) {
                                                                authVal = getAuth.OTP;
                                                            } else {
                                                                authVal = getAuth.AUTHNO;
                                                            }
                                                        } else if (getAuth.AUTHNO.toUpperCase().trim().startsWith("HQ AUTH")) {
                                                            authVal = getAuth.HQAUTHNO;
                                                        } else {
                                                            if (!getAuth.OTP.isEmpty()) {
                                                                authVal = getAuth.OTP;
                                                            } else {
                                                                authVal = getAuth.AUTHNO;
                                                            }
                                                        }
                                                        if (otp.equalsIgnoreCase(authVal)) {
                                                            final_result.put(0, "0");
                                                            final_result.put(1, "OK");
                                                            dialog.dismiss();
                                                        } else {
                                                            curActivity.ErrorDialog("Authorisation No./ PIN is INVALID");
                                                        }
                                                    } else {
                                                        //NOT FOUND
                                                        curActivity.ErrorDialog("System Error : Pre-Auth NOT Written");
                                                    }
                                                } catch (Exception pe) {
                                                    curActivity.ErrorDialog(pe.getMessage());
                                                }
                                            }

                                            @Override
                                            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                                                curActivity.StatusView(false, "");
                                                curActivity.ErrorDialog("System Error : Pre-Auth NOT Written");
                                            }

                                            @Override
                                            public void onComplete() {
                                            }
                                        });
                                    } catch (Exception pe) {
                                        curActivity.ErrorDialog(pe.getMessage());
                                    }
                                }
                            }
                            // The five listed actions are reported as handled even when the
                            // parameter is not "B" or the entry is empty, so the keyboard does not
                            // act on them itself. Other action IDs return false.
                            return true;
                        } catch (Exception e) {
                            curActivity.ErrorDialog(e.getMessage());
                            return true;
                        }
                    }
                    return false;
                }
            });
            // Html.fromHtml parses the title as HTML; this text has no tags, so it shows as
            // written.
            title.setText(Html.fromHtml("OTP Form:"));
            // Moves focus to the OTP field once the dialog is on screen, so typing can start
            // without a tap.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    teDialog.requestFocus();
                }
            });
            // Fires for every dismissal (close button, successful match, or the system closing the
            // dialog), and each one delivers the same final_result object.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    listenerCallback.onActionComplete(final_result);
                }
            });
            dialog.show();
        } catch (Exception e) {
            listenerCallback.onActionError(e);
        }
    }

    /**
     * Sends a cash-drawer open to the printer type named by GLOBAL_SESSION.PRINTER_DEVICE.
     * Failures are shown as error dialogs on the activity and are not returned to the caller.
     */
    public static void OpenDrawer_ACTION(MyAppActivity curActivity) {
        // ESC-style byte sequence: reset, open drawer, reset. Only the HK716 slip, BT and NET
        // paths send it. The cash-box path and the SUNMI path use their own calls.
        StringBuilder data_OPEN = new StringBuilder();
        data_OPEN.append(PrinterCommands.RESET());
        data_OPEN.append(PrinterCommands.OPEN_CASHDRAWER());
        data_OPEN.append(PrinterCommands.RESET());
        // The printer object is created on first use and kept on the activity, so later calls
        // reuse the same connection objects.
        if (curActivity.myPrinter == null) curActivity.myPrinter = new MyPrinter(curActivity, curActivity.woyouService, curActivity.callback);
        // A switch on a null String throws NullPointerException, so PRINTER_DEVICE must be set
        // before this runs. Values not listed, and the USB and A4 cases, do nothing and show no
        // error.
        switch (GLOBAL_SESSION.PRINTER_DEVICE) {
            case "HK716":
                try {
                    // A device with a cashBox handle opens drawer 1 directly, and any result other
                    // than 0 is reported. Without a handle, the byte sequence goes out as a
                    // "DRAWER" slip, and the result map's CODE must be "0", otherwise its MSG is
                    // shown.
                    if (curActivity.myPrinter.cashBox != null) {
                        int res = curActivity.myPrinter.cashBox.openCashBox(1);
                        if (res != 0) {
                            curActivity.ErrorDialog("Failed To Open Drawer...");
                        }
                    } else {
                        HashMap<String, String> Result = curActivity.myPrinter.Print_HK716_Slip("DRAWER", data_OPEN, null);
                        if (!Utils.Map_String(Result, "CODE").equalsIgnoreCase("0")) {
                            curActivity.ErrorDialog(Utils.Map_String(Result, "MSG"));
                        }
                    }
                } catch (Exception e) {
                    curActivity.ErrorDialog(e.getMessage());
                }
                break;
            case "BT":
                byte[] byteData = data_OPEN.toString().getBytes();
                // Sends the bytes over Bluetooth and checks the returned map the same way: CODE
                // "0" means success, otherwise MSG is shown.
                HashMap<String, String> Result_BT = curActivity.myPrinter.BTPrintData(byteData);
                if (!Utils.Map_String(Result_BT, "CODE").equalsIgnoreCase("0")) {
                    curActivity.ErrorDialog(Utils.Map_String(Result_BT, "MSG"));
                }
                //----OPEN CASH DRAWER (only for this printer address)
                if (GLOBAL_SESSION.PRINTER_MACID.equalsIgnoreCase("00:11:22:33:44:55")) {
                    curActivity.OpenDrawer();
                }
                break;
            case "NET":
                // Network printers receive the same byte sequence as a raw "DRAWER" slip, with the
                // same CODE/MSG check.
                HashMap<String, String> Result_NET = curActivity.myPrinter.Print_Raw_Slip("DRAWER", data_OPEN, null);
                if (!Utils.Map_String(Result_NET, "CODE").equalsIgnoreCase("0")) {
                    curActivity.ErrorDialog(Utils.Map_String(Result_NET, "MSG"));
                }
                break;
            case "USB":
                break;
            case "SUNMI":
                //----OPEN CASH DRAWER
                if (!curActivity.OpenDrawer()) {
                    curActivity.ErrorDialog("Failed To Open Drawer...");
                }
                break;
            case "A4":
                break;
        }
    }

    /**
     * Reprices every trolley line of the item's variant after a quantity change. operator "PLUS"
     * or "MINUS" selects which stored prices start the calculation. A first pass records each
     * promotion row's qualifying quantity, a second pass writes one price to all variant lines,
     * and a third pass splits lines for rows whose PERQTY is not 1. The rows are saved between
     * passes because later steps read them back from GLOBAL_SESSION.myDB. The method returns true
     * on every path that does not throw.
     */
    public static boolean svp_Process_VariantPromo(final String operator, TrolleyItem inputTrySub,
                                                   final SQLliteDB myDB_Trolley, final String SALEMODE) {
        // The start prices are the item's old prices. The change fields stay empty until a
        // promotion row or a price-grid entry sets them, and while they are empty later steps
        // write no promotion markers.
        float changeExcl = inputTrySub.getOldExcl();
        float changeIncl = inputTrySub.getOldIncl();
        String changePromo = "";
        String changePromoCode = "";
        String changePromoNumber = "";
        String changePromoType = "";
        // On removal the item's current prices are used instead of its old ones, so lines reset
        // below keep the price the item has now.
        if (operator.equalsIgnoreCase("MINUS")) {
            changeExcl = inputTrySub.getExcl();
            changeIncl = inputTrySub.getIncl();
        }
        boolean Found_VARIANTPromo=false;
        // Promotion rows for the item's variant. Each row carries FROMQTY/TOQTY bounds, a PERQTY
        // group size and prices.
        List<PROMO_VARIANT_PRICE> LIST_PROMO_VARIANT_PRICE = GLOBAL_SESSION.myDB.getPROMO_VARIANT_PRICE(inputTrySub.getVariant());
        for (PROMO_VARIANT_PRICE SingleVariantPromo : LIST_PROMO_VARIANT_PRICE) {
            if (operator.equalsIgnoreCase("PLUS")){
                // On an addition each row records the item's old selling prices as
                // ORIGSELLEXCL/INCL. The second pass falls back to these when no promotion
                // applies.
                SingleVariantPromo.ORIGSELLEXCL=inputTrySub.getOldExcl();
                SingleVariantPromo.ORIGSELLINCL=inputTrySub.getOldIncl();
            }
            // The variant's total quantity in the trolley for this sale mode. It is the same for
            // every row but is read from the trolley on each iteration.
            float totalBuyQty=myDB_Trolley.svp_Sum_Variant_Quantity(inputTrySub, SALEMODE);
            // TOTAL_BUY_QTY is cleared, then set only when the row applies. For a row with PERQTY
            // above 1, the total must reach TOQTY, which also sets the multi-buy flag; for
            // example, TOQTY 3 with 4 bought records 4. For other rows the total must lie within
            // FROMQTY..TOQTY; for example, bounds 1..5 with 7 bought leave 0.
            SingleVariantPromo.TOTAL_BUY_QTY=0;
            if (SingleVariantPromo.PERQTY > 1){
                if (totalBuyQty>=SingleVariantPromo.TOQTY){
                    SingleVariantPromo.TOTAL_BUY_QTY=totalBuyQty;
                    Found_VARIANTPromo=true;
                }
            }
            else{
                if (totalBuyQty>=SingleVariantPromo.FROMQTY){
                    if (totalBuyQty<=SingleVariantPromo.TOQTY){
                        SingleVariantPromo.TOTAL_BUY_QTY=totalBuyQty;
                    }
                }
            }
            // Saved at once, because the second pass reloads the rows and reads TOTAL_BUY_QTY from
            // the database rather than from these objects.
            GLOBAL_SESSION.myDB.updatePROMO_VARIANT_PRICE(SingleVariantPromo);
        }
        /********************************************************************
         RE-VALUE HERE
         ********************************************************************/
        if (Found_VARIANTPromo){
            // On a removal that still meets a multi-buy row, all variant lines are first put back
            // to the item's current prices with empty promotion fields. The change fields are
            // still empty at this point, so the split lines from an earlier pass lose their
            // promotion markers before the rows are applied again.
            if (operator.equalsIgnoreCase("MINUS")) {
                svp_Reset_MultiLines(myDB_Trolley, inputTrySub, SALEMODE, changePromoNumber, changePromo, changePromoType, changePromoCode);
            }
        }
        // Reloads the rows so the loop sees the TOTAL_BUY_QTY and ORIGSELL values just saved.
        LIST_PROMO_VARIANT_PRICE = GLOBAL_SESSION.myDB.getPROMO_VARIANT_PRICE(inputTrySub.getVariant());
        for (PROMO_VARIANT_PRICE SingleVariantPromo : LIST_PROMO_VARIANT_PRICE) {
            String tmpVariantCode = SingleVariantPromo.VARIANTCODE;
            float tmpQtyFrom = SingleVariantPromo.FROMQTY;
            float tmpQtyTo = SingleVariantPromo.TOQTY;
            float tmpTOTQTY = SingleVariantPromo.TOTAL_BUY_QTY;
            // A row whose recorded quantity has reached TOQTY ends the pass before anything is
            // written for it or for later rows. With bounds 1..5 and 5 bought the loop stops here,
            // while 3 bought takes the VARPR price below. Multi-buy rows that qualified always
            // stop here, because their recorded quantity is at least TOQTY; the third pass handles
            // them.
            if (tmpTOTQTY>=tmpQtyTo){
                break;
            }
            else{
                // A row whose bracket holds the recorded quantity sets type "V", code "VARPR" and
                // its own prices. These change fields are not cleared per row, so once set they
                // carry into every later row in the loop.
                if (tmpTOTQTY>=tmpQtyFrom){
                    if (tmpTOTQTY<=tmpQtyTo){
                        changePromoType = "V";
                        changePromoCode = "VARPR";
                        changePromo = "Y";
                        changeExcl = SingleVariantPromo.PRICEEXCL;
                        changeIncl = SingleVariantPromo.PRICEINCL;
                        changePromoNumber = String.valueOf(SingleVariantPromo.VARIANTPROMO);
                    }
                }
            }
            float fTmpExcl = SingleVariantPromo.ORIGSELLEXCL;
            float fTmpIncl = SingleVariantPromo.ORIGSELLINCL;
            if (changePromo.equalsIgnoreCase("Y")) {
                fTmpExcl = changeExcl;
                fTmpIncl = changeIncl;
            }
            // With no promotion chosen so far, the price grid is asked for the lowest price for
            // the item's quantity and this row's recorded quantity. A grid hit also becomes the
            // item's old prices. The promotion flag turns "Y" only when the grid entry has a
            // non-empty code; otherwise the next row consults the grid again.
            if (changePromo.isEmpty()){
                //Check PriceGrid
                PriceGrid LowestPriceGrid = spg_PickLowestPrice(inputTrySub.getQuantity(), tmpTOTQTY);
                if (LowestPriceGrid != null) {
                    changePromoCode = LowestPriceGrid.PromoCode;
                    fTmpExcl = LowestPriceGrid.PriceExcl;
                    fTmpIncl = LowestPriceGrid.PriceIncl;
                    inputTrySub.setOldExcl(LowestPriceGrid.PriceExcl);
                    inputTrySub.setOldIncl(LowestPriceGrid.PriceIncl);
                    if (!changePromoCode.isEmpty()) changePromo = "Y";
                }
            }
            float OrigExcl = fTmpExcl;
            float OrigIncl = fTmpIncl;
            String edit = "Y";
            // Writes the chosen prices to every variant line (DDEAL lines aside) as editable. This
            // runs once per row visited, so the values of the last row reached before any break
            // are the ones left on the lines.
            svp_ReValueVariantLines(myDB_Trolley, inputTrySub, SALEMODE, changePromoNumber,
                    changePromo, changePromoType, changePromoCode, OrigExcl, OrigIncl, edit);
        }
        //Brake Xtras
        for (PROMO_VARIANT_PRICE SingleVariantPromo : LIST_PROMO_VARIANT_PRICE) {
            // Third pass, over the list loaded before the second pass, so STATUS is as it was
            // stored before this call split any lines. A qualifying row with PERQTY other than 1
            // and a recorded quantity of at least PERQTY gets its lines split. If a previous call
            // already marked it "X", the lines are reset first.
            if (SingleVariantPromo.PERQTY != 1) {
                float tmpTOTQTY = SingleVariantPromo.TOTAL_BUY_QTY;
                if ((tmpTOTQTY>0) && (tmpTOTQTY>=SingleVariantPromo.PERQTY)){
                    if (SingleVariantPromo.STATUS.equalsIgnoreCase("X")){
                        svp_Reset_MultiLines(myDB_Trolley, inputTrySub, SALEMODE, changePromoNumber, changePromo, changePromoType, changePromoCode);
                    }
                    svp_ReValue_MultiLines(myDB_Trolley, SALEMODE, SingleVariantPromo, null);
                }
            }
        }
        return true;
    }

    /**
     * Puts every line of the item's variant back to the item's current Excl/Incl with the
     * promotion fields supplied and editable "Y". An item with an empty variant leaves the trolley
     * untouched. Returns true in both cases.
     */
    public static boolean svp_Reset_MultiLines(SQLliteDB myDB_Trolley, TrolleyItem inputTrySub, String SALEMODE,
                                               String changePromoNumber, String changePromo,
                                               String changePromoType, String changePromoCode) {
        if (!inputTrySub.getVariant().isEmpty()) {
            svp_ReValueVariantLines(myDB_Trolley, inputTrySub, SALEMODE, changePromoNumber, changePromo,
                    changePromoType, changePromoCode, inputTrySub.getExcl(), inputTrySub.getIncl(),"Y");
        }
        return true;
    }

    /**
     * Writes one unit price and matching totals to every trolley line of the variant. DDEAL lines
     * are passed by and keep their values.
     */
    public static boolean svp_ReValueVariantLines(SQLliteDB myDB_Trolley, TrolleyItem inputTrySub, String SALEMODE, final String changePromoNumber, final String changePromo,
                                                  final String changePromoType, final String changePromoCode, float Excl, float Incl, String Editable) {
        if (!inputTrySub.getVariant().isEmpty()) {
            List<TrolleyItem> VariantLines = myDB_Trolley.getVariantTrolleyItems(inputTrySub.getVariant());
            for (final TrolleyItem item : VariantLines) {
                if (item.getPromotionCode().equalsIgnoreCase("DDEAL")) {
                    continue;
                }
                // The unit price follows the sale mode: excl for "E" and incl for any other mode.
                float price = 0.0f;
                if (SALEMODE.equalsIgnoreCase("E")) {
                    price = Excl;
                } else {
                    price = Incl;
                }
                // Both totals come from quantity times the unit prices passed in. VAT is their
                // difference and profit is the excl total minus the line's stored cost total. For
                // example, qty 3 at 10.00 excl and 11.50 incl gives 30.00 and 34.50, and VAT 4.50.
                // The line total takes the incl figure only for mode "I"; every other mode,
                // including "N", keeps the excl figure.
                float lineTotal01 = item.getQuantity() * Excl;
                float lineTotal02 = item.getQuantity() * Incl;
                float lineTotalINEX = lineTotal01;
                if (SALEMODE.equalsIgnoreCase("I")) {
                    lineTotalINEX = lineTotal02;
                }
                if (SALEMODE.equalsIgnoreCase("E")) {
                    lineTotalINEX = lineTotal01;
                }
                float tmp_Vat = (lineTotal02 - lineTotal01);
                float tmp_profit = (lineTotal01 - item.getLineTotalCostExcl());
                item.setPrice(price);
                item.setIncl(Incl);
                item.setExcl(Excl);
                item.setLineVAT(tmp_Vat);
                item.setLineTotal(lineTotalINEX);
                item.setLineTotalExcl(lineTotal01);
                item.setLineTotalIncl(lineTotal02);
                item.setProfit(tmp_profit);
                item.setPromotion(changePromo);
                item.setEditable(Editable); //Y
                item.setPromotionCode(changePromoCode);
                item.setPromotionType(changePromoType);
                item.setPromotionNo(changePromoNumber);
                myDB_Trolley.updateTrolleyItem_ID(item);
            }
        }
        return true;
    }

    /**
     * Rewrites one trolley line as a VARPX variant promotion line at the row's prices,
     * non-editable, and saves it. Process "Y" sets the quantity to OldQty and records newQty as
     * SplitRemQty, for the promo half of a split. Any other Process keeps the line's quantity.
     * Exceptions are printed and swallowed, so callers get no signal that a save failed.
     */
    private static void svp_Update_MultiLine(SQLliteDB myDB,TrolleyItem itemin, String saleMode,
                                             PROMO_VARIANT_PRICE item, String Process, float OldQty, float newQty) {
        try {
            float OldQuantity =itemin.getQuantity();
            itemin.setEditable("N");
            // OldQuantity is read before any change so that the non-split path writes the same
            // quantity back.
            if (Process.equalsIgnoreCase("Y")){
                itemin.setQuantity(OldQty);
            }
            else{
                itemin.setQuantity(OldQuantity);
            }
            itemin.setPromotionNo(String.valueOf(item.VARIANTPROMO));
            itemin.setIncl(item.PRICEINCL);
            itemin.setExcl(item.PRICEEXCL);
            itemin.setPromotion("Y");
            itemin.setPromotionType("V");
            itemin.setPromotionCode("VARPX");
            itemin.setSplitRemQty(newQty);
            itemin.setLineTotalIncl(itemin.getIncl()*itemin.getQuantity());
            itemin.setLineTotalExcl(itemin.getQuantity()*itemin.getExcl());
            // Modes "I" and "N" take the incl price and total and mode "E" takes excl. Any other
            // mode leaves Price and LineTotal as they were, even though the unit prices and
            // incl/excl totals changed.
            if (saleMode.equalsIgnoreCase("I")) {
                itemin.setLineTotal(itemin.getLineTotalIncl());
                itemin.setPrice(item.PRICEINCL);
            }
            else if (saleMode.equalsIgnoreCase("E")) {
                itemin.setPrice(item.PRICEEXCL);
                itemin.setLineTotal(itemin.getLineTotalExcl());
            }
            else if (saleMode.equalsIgnoreCase("N")){
                itemin.setLineTotal(itemin.getLineTotalIncl());
                itemin.setPrice(item.PRICEINCL);
            }
            itemin.setLineVAT(itemin.getLineTotalIncl() - itemin.getLineTotalExcl());
            itemin.setProfit(itemin.getLineTotalExcl() - itemin.getLineTotalCostExcl());
            // A split with units left over is saved through updateTrolleyItem with both flags
            // true. A split with nothing left, and the non-split path, write back by record ID.
            if (Process.equalsIgnoreCase("Y")){
                if (newQty > 0){
                    myDB.updateTrolleyItem(itemin, true, true);
                }else{
                    myDB.updateTrolleyItem_ID(itemin);
                }
            }else{
                myDB.updateTrolleyItem_ID(itemin);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits the trolley lines of one multi-buy variant row into promotion groups and plain lines.
     * tmpToQty is the number of units the promotion may still cover. VariantTotal starts as the
     * variant's trolley quantity and is lowered as groups are taken. VariantRunning counts units
     * gathered toward a group that spans lines. Lines are deleted and re-created as chunks, so
     * record IDs change. When it finishes, the row is stamped "X" and saved, which
     * svp_Process_VariantPromo reads on its next call. Exceptions are printed and swallowed.
     */
    private static void svp_ReValue_MultiLines(SQLliteDB myDB, String MODE, PROMO_VARIANT_PRICE item,TrolleyItem itemIN) {
        try{
            float tmpToQty = 0;
            if (item!=null){
                if (item.PERQTY > 1){
                    // Units the promotion may cover. For PERQTY above 1 it is the ceiling of
                    // TOTAL_BUY_QTY / PERQTY * PERQTY; with 7 bought in groups of 3 this is
                    // ceil(7/3*3), which is 7. Other rows use TOQTY.
                    float maxLen= (int) Math.ceil(item.TOTAL_BUY_QTY / item.PERQTY * item.PERQTY);
                    tmpToQty=maxLen;
                }
                else{
                    tmpToQty=item.TOQTY;
                }
            }
            // Lines and their total quantity for the row's variant, both fetched with flag "Y".
            // VariantTotal is an int, so it holds whole units only.
            List<TrolleyItem> PR_GET_VARIANTLINES_SIMPLE = myDB.getVariantTrolleyItems(((item!=null) ? item.VARIANTCODE : null),"Y");
            int VariantTotal = myDB.getVariantTrolleyItems_Quantity((item!=null) ? item.VARIANTCODE : null,"Y");
            int VariantRunning=0;
            for (TrolleyItem itemx : PR_GET_VARIANTLINES_SIMPLE) {
                // Skips non-editable lines only when a non-promotion itemIN is supplied.
                // svp_Process_VariantPromo passes null, so from there every line passes this test.
                if (!((itemIN != null) && (!itemIN.getPromotion().equalsIgnoreCase("Y")) && (itemx.getEditable().equalsIgnoreCase("N")))){
                    // DDEAL lines and lines with a manual price change are left untouched.
                    if (!((itemx.getPromotionCode().equalsIgnoreCase("DDEAL")) || (itemx.getPriceChange().equalsIgnoreCase("Y")))){
                        float newqty = 0;
                        newqty = tmpToQty - itemx.getQuantity();
                        // A line larger than the units still available, while the row is not yet
                        // "X", is split. Example: tmpToQty 4 and a line of 6 become 4 units at the
                        // promotion price (via svp_Update_MultiLine) and 2 units at the line's
                        // existing prices, editable. The break then ends the scan, so later lines
                        // are not visited.
                        if ((newqty < 0) ){
                            float leftover = (itemx.getQuantity() - tmpToQty);
                            if (tmpToQty > 0){
                                if (!(item.STATUS.equalsIgnoreCase("X"))){
                                    myDB.deleteTrolley(itemx.getRecID());
                                    TrolleyItem itemHold = (TrolleyItem) itemx.clone();
                                    TrolleyItem itemOld = (TrolleyItem) itemx.clone();
                                    itemOld.setQuantity(tmpToQty);
                                    svp_Update_MultiLine(myDB,itemOld,MODE, item, "Y", tmpToQty, leftover);
                                    itemHold.setEditable("Y");
                                    itemHold.setQuantity(leftover);
                                    itemHold.setSplitRemQty(leftover);
                                    itemHold.setLineTotalIncl(itemHold.getIncl()*itemHold.getQuantity());
                                    itemHold.setLineTotalExcl(itemHold.getQuantity()*itemHold.getExcl());
                                    if (MODE.equalsIgnoreCase("I")) {
                                        itemHold.setLineTotal(itemHold.getLineTotalIncl());
                                        itemHold.setPrice(itemHold.getIncl());
                                    }
                                    else if (MODE.equalsIgnoreCase("E")) {
                                        itemHold.setPrice(itemHold.getExcl());
                                        itemHold.setLineTotal(itemHold.getLineTotalExcl());
                                    }
                                    else if (MODE.equalsIgnoreCase("N")){
                                        itemHold.setLineTotal(itemHold.getLineTotalIncl());
                                        itemHold.setPrice(itemHold.getIncl());
                                    }
                                    itemHold.setLineVAT(itemHold.getLineTotalIncl() - itemHold.getLineTotalExcl());
                                    itemHold.setProfit(itemHold.getLineTotalExcl() - itemHold.getLineTotalCostExcl());
                                    myDB.updateTrolleyItem(itemHold, true, true);
                                    break;
                                }
                            }
                        }
                        if (newqty >= 0){
                            int newId = itemx.getRecID();
                            // Only editable lines are broken into chunks. Non-editable lines with
                            // room left fall through without changes.
                            if (itemx.getEditable().equalsIgnoreCase("Y")){
                                float quantity = itemx.getQuantity() ;
                                float remquantity = 0;
                                boolean particQty=false;
                                while (quantity > 0){
                                    // Chunking for PERQTY above 1: while the remaining quantity is
                                    // a multiple of PERQTY or larger than it, a chunk of PERQTY is
                                    // taken. Example: a line of 7 with PERQTY 3 gives chunks 3, 3
                                    // and 1. Each full chunk becomes a VARPX line and lowers
                                    // VariantTotal, while the last 1 returns to the line's old
                                    // prices as an editable line. For PERQTY 1 the line stays one
                                    // chunk.
                                    if ((item.PERQTY > 1) && ((quantity%item.PERQTY==0) || (quantity > item.PERQTY))){
                                        remquantity = quantity - item.PERQTY;
                                        quantity = item.PERQTY;
                                    }
                                    else{
                                        remquantity = 0;
                                    }
                                    TrolleyItem itemHold = (TrolleyItem) itemx.clone();
                                    if ((item.PERQTY > 1) && (item.PERQTY == quantity)){
                                        itemHold.setEditable("N");
                                        itemHold.setQuantity(quantity);
                                        itemHold.setSplitRemQty(quantity);
                                        itemHold.setIncl(item.PRICEINCL);
                                        itemHold.setExcl(item.PRICEEXCL);
                                        itemHold.setPromotionNo(String.valueOf(item.VARIANTPROMO));
                                        itemHold.setPromotion("Y");
                                        itemHold.setPromotionType("V");
                                        itemHold.setPromotionCode("VARPX");
                                        VariantTotal=Math.round(VariantTotal-quantity);
                                        particQty=true;
                                    }
                                    else{
                                        // A chunk exactly equal to TOQTY on a row not yet "X".
                                        // With PERQTY 1 the chunk is the whole line, so the line
                                        // equals TOQTY and the branches below put it back to its
                                        // old prices, editable, without a promotion. Here a
                                        // multi-buy row instead makes it a VARPX chunk.
                                        if ((quantity == item.TOQTY) && (!item.STATUS.equalsIgnoreCase("X"))){
                                            if (item.PERQTY == 1){
                                                if (itemx.getQuantity() != item.TOQTY){
                                                    itemHold.setEditable("N");
                                                    itemHold.setQuantity(quantity);
                                                    itemHold.setSplitRemQty(quantity);
                                                    itemHold.setIncl(item.PRICEINCL);
                                                    itemHold.setExcl(item.PRICEEXCL);
                                                    itemHold.setPromotionNo(String.valueOf(item.VARIANTPROMO));
                                                    itemHold.setPromotion("Y");
                                                    itemHold.setPromotionType("V");
                                                    itemHold.setPromotionCode("VARPX");
                                                    if (item.PERQTY > 1){
                                                        VariantTotal = Math.round(VariantTotal - quantity);
                                                    }
                                                    particQty=true;
                                                }
                                                else{
                                                    // For PERQTY 1 this branch is reached only when the
                                                    // chunk and the line are both equal to TOQTY, so the
                                                    // else below is the one taken.
                                                    if (item.PERQTY > 1){
                                                        itemHold.setEditable("N");
                                                        itemHold.setQuantity(quantity);
                                                        itemHold.setSplitRemQty(quantity);
                                                        itemHold.setIncl(item.PRICEINCL);
                                                        itemHold.setExcl(item.PRICEEXCL);
                                                        itemHold.setPromotionNo(String.valueOf(item.VARIANTPROMO));
                                                        itemHold.setPromotion("Y");
                                                        itemHold.setPromotionType("V");
                                                        itemHold.setPromotionCode("VARPX");
                                                        VariantTotal=Math.round(VariantTotal-quantity);
                                                        particQty=true;
                                                    }else{
                                                        itemHold.setEditable("Y");
                                                        itemHold.setQuantity(quantity);
                                                        itemHold.setSplitRemQty(quantity);
                                                        itemHold.setIncl(itemHold.getOldIncl());
                                                        itemHold.setExcl(itemHold.getOldExcl());
                                                        itemHold.setPromotionNo("");
                                                        itemHold.setPromotion("");
                                                        itemHold.setPromotionType("");
                                                        itemHold.setPromotionCode("");
                                                    }
                                                }
                                            }
                                            else{
                                                if (item.PERQTY > 1){
                                                    itemHold.setEditable("N");
                                                    itemHold.setQuantity(quantity);
                                                    itemHold.setSplitRemQty(quantity);
                                                    itemHold.setIncl(item.PRICEINCL);
                                                    itemHold.setExcl(item.PRICEEXCL);
                                                    itemHold.setPromotionNo(String.valueOf(item.VARIANTPROMO));
                                                    itemHold.setPromotion("Y");
                                                    itemHold.setPromotionType("V");
                                                    itemHold.setPromotionCode("VARPX");
                                                    VariantTotal=Math.round(VariantTotal-quantity);
                                                    particQty=true;
                                                }else{
                                                    itemHold.setEditable("Y");
                                                    itemHold.setQuantity(quantity);
                                                    itemHold.setSplitRemQty(quantity);
                                                    itemHold.setIncl(itemHold.getOldIncl());
                                                    itemHold.setExcl(itemHold.getOldExcl());
                                                    itemHold.setPromotionNo("");
                                                    itemHold.setPromotion("");
                                                    itemHold.setPromotionType("");
                                                    itemHold.setPromotionCode("");
                                                }
                                            }
                                        }
                                        else{
                                            // Rows already marked "X" put chunks that are not full
                                            // groups back to old prices and leave them editable.
                                            if (item.STATUS.equalsIgnoreCase("X")){
                                                itemHold.setEditable("Y");
                                                itemHold.setQuantity(quantity);
                                                itemHold.setSplitRemQty(quantity);
                                                itemHold.setIncl(itemHold.getOldIncl());
                                                itemHold.setExcl(itemHold.getOldExcl());
                                                itemHold.setPromotionNo("");
                                                itemHold.setPromotion("");
                                                itemHold.setPromotionType("");
                                                itemHold.setPromotionCode("");
                                            }else{
                                                // With PERQTY 1, a chunk that fits in the remaining
                                                // variant total becomes a VARPX promotion line, and
                                                // the units it covers are taken off tmpToQty. A
                                                // larger chunk keeps the values cloned from the
                                                // line.
                                                if (item.PERQTY == 1){
                                                    if (quantity <= VariantTotal){
                                                        itemHold.setEditable("N");
                                                        itemHold.setQuantity(quantity);
                                                        itemHold.setSplitRemQty(quantity);
                                                        itemHold.setIncl(item.PRICEINCL);
                                                        itemHold.setExcl(item.PRICEEXCL);
                                                        itemHold.setPromotionNo(String.valueOf(item.VARIANTPROMO));
                                                        itemHold.setPromotion("Y");
                                                        itemHold.setPromotionType("V");
                                                        itemHold.setPromotionCode("VARPX");
                                                        tmpToQty=tmpToQty-itemx.getQuantity();
                                                        particQty=true;
                                                    }
                                                }
                                                else{
                                                    // A chunk smaller than PERQTY (the tail of a split)
                                                    // goes back to the line's old prices and stays
                                                    // editable, so the customer pays normal price for
                                                    // the units outside a group.
                                                    itemHold.setEditable("Y");
                                                    itemHold.setQuantity(quantity);
                                                    itemHold.setSplitRemQty(quantity);
                                                    itemHold.setIncl(itemHold.getOldIncl());
                                                    itemHold.setExcl(itemHold.getOldExcl());
                                                    itemHold.setPromotionNo("");
                                                    itemHold.setPromotion("");
                                                    itemHold.setPromotionType("");
                                                    itemHold.setPromotionCode("");
                                                }
                                            }
                                        }
                                    }
                                    // Totals use the chunk quantity, not the line's. Pricing per
                                    // mode follows the same "I"/"E"/"N" rule as
                                    // svp_Update_MultiLine.
                                    itemHold.setLineTotalIncl(itemHold.getIncl()*quantity);
                                    itemHold.setLineTotalExcl(quantity*itemHold.getExcl());
                                    if (MODE.equalsIgnoreCase("I")) {
                                        itemHold.setLineTotal(itemHold.getLineTotalIncl());
                                        itemHold.setPrice(itemHold.getIncl());
                                    }
                                    else if (MODE.equalsIgnoreCase("E")) {
                                        itemHold.setPrice(itemHold.getExcl());
                                        itemHold.setLineTotal(itemHold.getLineTotalExcl());
                                    }
                                    else if (MODE.equalsIgnoreCase("N")){
                                        itemHold.setLineTotal(itemHold.getLineTotalIncl());
                                        itemHold.setPrice(itemHold.getIncl());
                                    }
                                    itemHold.setLineVAT(itemHold.getLineTotalIncl() - itemHold.getLineTotalExcl());
                                    itemHold.setProfit(itemHold.getLineTotalExcl() - itemHold.getLineTotalCostExcl());
                                    // A result of "0" at key 0 means the insert worked, and key 1
                                    // then holds the new record ID. Only editable chunks update
                                    // newId, so the original line is later re-pointed at the last
                                    // editable chunk created.
                                    SparseArray<String> lookup = myDB.createTrolleyItem(itemHold);
                                    if (Utils.Number_Map_String(lookup, 0).equalsIgnoreCase("0")){
                                        if ((itemHold.getEditable().equalsIgnoreCase("Y"))){
                                            newId = Utils.String2Int(Utils.Number_Map_String(lookup, 1));
                                        }
                                    }
                                    quantity = remquantity;
                                }
                                // The original line is removed after its chunks are saved. Further
                                // updates through itemx then address the chunk record picked
                                // above.
                                myDB.deleteTrolley(itemx.getRecID());
                                if (newId > 0){
                                    itemx.setRecID(newId);
                                }
                                // No chunk became a promotion line. The line may still join the
                                // promotion as a whole: directly for PERQTY 1, or by filling a
                                // group across several lines for larger PERQTY.
                                if (!particQty){
                                    // With more than one unit of the variant in the trolley and
                                    // the row not yet "X", the whole line is written as VARPX by
                                    // record ID, and its units come off tmpToQty.
                                    if (item.PERQTY == 1){
                                        if (VariantTotal>1){
                                            if (!item.STATUS.equalsIgnoreCase("X")){
                                                svp_Update_MultiLine(myDB,itemx,MODE, item, "N", 0, 0);
                                                tmpToQty=tmpToQty-itemx.getQuantity();
                                            }
                                        }
                                    }
                                    else{
                                        // Enough units are left for a full group. The line counts
                                        // toward VariantRunning and is made a promotion line when
                                        // it is smaller than the remaining total. VariantTotal
                                        // drops by the running count while that count is still
                                        // within one group.
                                        if (VariantTotal >= item.PERQTY){
                                            VariantRunning = Math.round(VariantRunning + itemx.getQuantity());
                                            if (itemx.getQuantity() < VariantTotal){
                                                svp_Update_MultiLine(myDB,itemx,MODE, item, "N", 0, 0);
                                            }
                                            tmpToQty=tmpToQty - itemx.getQuantity();
                                            if (VariantRunning <= item.PERQTY){
                                                VariantTotal = VariantTotal-VariantRunning;
                                            }
                                        }else{
                                            // Fewer units remain than a full group, so rem1ndQty
                                            // is how many more the current group needs. Example:
                                            // PERQTY 3, 2 already gathered and a line of 4 give a
                                            // need of 1 and 3 spare. The line is split into 1
                                            // promo unit and 3 editable units, and the scan stops.
                                            float rem1ndQty=item.PERQTY-VariantRunning;
                                            if (rem1ndQty > 0){
                                                float rem2ndQty=itemx.getQuantity()-rem1ndQty;
                                                if (rem2ndQty > 0){
                                                    myDB.deleteTrolley(itemx.getRecID());
                                                    TrolleyItem itemHold = (TrolleyItem) itemx.clone();
                                                    TrolleyItem itemOld = (TrolleyItem) itemx.clone();
                                                    itemOld.setQuantity(rem1ndQty);
                                                    svp_Update_MultiLine(myDB,itemOld,MODE, item, "Y", rem1ndQty, rem2ndQty);
                                                    itemHold.setEditable("Y");
                                                    itemHold.setQuantity(rem2ndQty);
                                                    itemHold.setSplitRemQty(rem2ndQty);
                                                    itemHold.setLineTotalIncl(itemHold.getIncl()*itemHold.getQuantity());
                                                    itemHold.setLineTotalExcl(itemHold.getQuantity()*itemHold.getExcl());
                                                    if (MODE.equalsIgnoreCase("I")) {
                                                        itemHold.setLineTotal(itemHold.getLineTotalIncl());
                                                        itemHold.setPrice(itemHold.getIncl());
                                                    }
                                                    else if (MODE.equalsIgnoreCase("E")) {
                                                        itemHold.setPrice(itemHold.getExcl());
                                                        itemHold.setLineTotal(itemHold.getLineTotalExcl());
                                                    }
                                                    else if (MODE.equalsIgnoreCase("N")){
                                                        itemHold.setLineTotal(itemHold.getLineTotalIncl());
                                                        itemHold.setPrice(itemHold.getIncl());
                                                    }
                                                    itemHold.setLineVAT(itemHold.getLineTotalIncl() - itemHold.getLineTotalExcl());
                                                    itemHold.setProfit(itemHold.getLineTotalExcl() - itemHold.getLineTotalCostExcl());
                                                    myDB.updateTrolleyItem(itemHold, true, true);
                                                    break;
                                                }else{
                                                    // The line fits inside the open group (rem2ndQty
                                                    // zero or negative). Both branches do the same
                                                    // thing: once a group has begun, the line joins it
                                                    // and is repriced as VARPX. When the running count
                                                    // reaches exactly PERQTY, those units come off
                                                    // VariantTotal. A line that would start a group here
                                                    // is left as it is.
                                                    if (rem2ndQty < 0){
                                                        if (VariantRunning > 0){
                                                            VariantRunning = Math.round(VariantRunning + itemx.getQuantity());
                                                            if (itemx.getQuantity() <= VariantTotal){
                                                                svp_Update_MultiLine(myDB,itemx,MODE, item, "N", 0, 0);
                                                            }
                                                            tmpToQty=tmpToQty - itemx.getQuantity();
                                                            if (VariantRunning == item.PERQTY){
                                                                VariantTotal = VariantTotal-VariantRunning;
                                                            }
                                                        }
                                                    }else{
                                                        if (VariantRunning > 0){
                                                            VariantRunning = Math.round(VariantRunning+itemx.getQuantity());
                                                            if (itemx.getQuantity() <= VariantTotal){
                                                                svp_Update_MultiLine(myDB,itemx,MODE, item, "N", 0, 0);
                                                            }
                                                            tmpToQty=tmpToQty - itemx.getQuantity();
                                                            if (VariantRunning == item.PERQTY){
                                                                VariantTotal = VariantTotal-VariantRunning;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Marking the row "X" tells the next svp_Process_VariantPromo call to reset the
            // variant's lines before splitting them again.
            item.STATUS="X";
            GLOBAL_SESSION.myDB.updatePROMO_VARIANT_PRICE(item);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns sets of ordinary trolley lines into combo lines. For each combo header it tallies
     * matching lines into the GRIDQTY of the combo price rows. When every row of the combo is met,
     * it inserts a combo line plus lines for any surplus, moves each consumed line into a COMBO
     * sub-record under the combo line, and deletes the consumed lines. After one combo is applied
     * the scan starts again from the first header with the refreshed lines, so one combo can apply
     * several times. The loop ends when a full pass applies none. Exceptions are printed and
     * swallowed.
     */
    public static void Process_ComboLines(SQLliteDB myDB_Trolley, String SALEMODE) {
        try{
            float comboQty = 0;
            List<TrolleyItem> itemIN = myDB_Trolley.getNormalItems();
            boolean again=true;
            List<PROMO_COMBO_HDR> lPC_HDR = GLOBAL_SESSION.myDB.getPROMO_COMBO_HDR();
            // Repeat until a pass over all headers applies no combo. again is set only after a
            // successful combo, and a pass with no trolley lines applies none.
            while (again) {
                again=false;
                if (!lPC_HDR.isEmpty()) {
                    for (PROMO_COMBO_HDR PCHDR : lPC_HDR) {
                        // Counts this application as the next one: with 2 of the combo already in
                        // the trolley, comboQty is 3. A MAXCUST of 0 sets no limit; otherwise the
                        // combo is skipped once the count would pass MAXCUST.
                        comboQty = myDB_Trolley.getComboQuantity(PCHDR.COMBONO) + 1;
                        if ((PCHDR.MAXCUST == 0) || (comboQty <= PCHDR.MAXCUST)) {
                            // Scratch state for one header: temporary holds lines to insert
                            // (surplus lines, then the combo line), promoXtraClear holds rows with
                            // a variant code to write back, uniqueId lists the consumed trolley
                            // lines, and usedQty gives how much of each complete line the combo
                            // takes.
                            List<TrolleyItem> temporary = new ArrayList<>();
                            List<PROMO_COMBO_PRICE> promoXtraClear = new ArrayList<>();
                            List<Integer> uniqueId = new ArrayList<>();
                            HashMap<Integer, Float> usedQty = new HashMap<>();
                            if (!itemIN.isEmpty()) {
                                if (!(PCHDR.COMBONO == null || PCHDR.COMBONO.isEmpty())) {
                                    for (TrolleyItem itemx : itemIN) {
                                        // Finds the combo price row for this line by combo number,
                                        // variant, stock code and link code. Only rows that exist,
                                        // carry a combo number and are not already "X" count, so a
                                        // component that is already complete takes no further
                                        // lines in this pass.
                                        PROMO_COMBO_PRICE LPC_PRICE = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(PCHDR.COMBONO, itemx.getVariant(),itemx.getStockCode(), itemx.getLinkCode());
                                        if ((LPC_PRICE != null) && (LPC_PRICE.COMBONO != null && !LPC_PRICE.COMBONO.isEmpty()) && (!LPC_PRICE.STATUS.equalsIgnoreCase("X"))) {
                                            // GRIDQTY gathers the full line quantity, not just
                                            // what the combo needs. With QUANTITY 2 and a line of
                                            // 5, GRIDQTY rises by 5, the row is marked X and a new
                                            // editable line of 3 at default sell price is queued.
                                            // A line that completes what earlier short lines began
                                            // gives only the rest: after a line of 1, a line of 2
                                            // gives 1 and puts 1 back.
                                            float need = LPC_PRICE.QUANTITY - LPC_PRICE.GRIDQTY;
                                            if (need<=itemx.getQuantity()){
                                                float tmpQ = (itemx.getQuantity()-need);
                                                LPC_PRICE.GRIDQTY=itemx.getQuantity()+LPC_PRICE.GRIDQTY;
                                                LPC_PRICE.STATUS = "X";
                                                GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(LPC_PRICE);
                                                if (!LPC_PRICE.VARIANTCODE.isEmpty()) {
                                                    promoXtraClear.add(LPC_PRICE);
                                                }
                                                if (tmpQ>0){
                                                    TrolleyItem outPut = (TrolleyItem) itemx.clone();
                                                    outPut.setQuantity(tmpQ);
                                                    outPut.setPrice(((SALEMODE.equalsIgnoreCase("I")) ? LPC_PRICE.DEFSELLINCL : LPC_PRICE.DEFSELLEXCL));
                                                    outPut.setIncl(LPC_PRICE.DEFSELLINCL);
                                                    outPut.setExcl(LPC_PRICE.DEFSELLEXCL);
                                                    outPut.setEditable("Y");
                                                    outPut.setLineTotalIncl(outPut.getQuantity() * LPC_PRICE.DEFSELLINCL);
                                                    outPut.setLineTotalExcl(outPut.getQuantity() * LPC_PRICE.DEFSELLEXCL);
                                                    outPut.setLineTotal(((SALEMODE.equalsIgnoreCase("I")) ? outPut.getLineTotalIncl() : outPut.getLineTotalExcl()));
                                                    outPut.setLineVAT(outPut.getLineTotalIncl() - outPut.getLineTotalExcl());
                                                    outPut.setProfit(outPut.getLineTotalExcl() - outPut.getLineTotalCostExcl());
                                                    outPut.setPromotionNo("");
                                                    outPut.setPromotion("N");
                                                    outPut.setPromotionType("");
                                                    outPut.setPromotionCode("");
                                                    temporary.add(outPut);
                                                }
                                                usedQty.put(itemx.getRecID(), need);
                                                uniqueId.add(itemx.getRecID());
                                            } else {
                                                // A line short of what is still needed adds to GRIDQTY and
                                                // leaves STATUS empty, so several smaller lines can
                                                // complete the component together; two lines of 1
                                                // meet a QUANTITY of 2. Its ID is recorded either
                                                // way, so it is removed if the combo goes ahead.
                                                LPC_PRICE.GRIDQTY = itemx.getQuantity()+LPC_PRICE.GRIDQTY;
                                                LPC_PRICE.STATUS = "";
                                                GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(LPC_PRICE);
                                                if (!LPC_PRICE.VARIANTCODE.isEmpty()) {
                                                    promoXtraClear.add(LPC_PRICE);
                                                }
                                                uniqueId.add(itemx.getRecID());
                                            }
                                        }
                                    }
                                }
                                // The combo goes ahead only when every one of its price rows has
                                // GRIDQTY at least QUANTITY and the combo has at least one row.
                                // Example: rows needing 2 and 1 with gathered 3 and 0 do not go
                                // ahead.
                                boolean execute=false;
                                List<PROMO_COMBO_PRICE> PCP_Grp = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(PCHDR.COMBONO);
                                int countx=0;
                                for (PROMO_COMBO_PRICE PCP_unit : PCP_Grp) {
                                    if (PCP_unit.QUANTITY<=PCP_unit.GRIDQTY){
                                        ++countx;
                                    }
                                }
                                if ((countx==PCP_Grp.size()) && (countx>0) ){
                                    execute=true;
                                }
                                if (execute){
                                    //Get Combo Entry as TrolleyItem
                                    TrolleyItem combo = GetTrolleyItem(PCHDR, SALEMODE);
                                    // The combo line is only used if it carries a promotion
                                    // number, which GetTrolleyItem takes from COMBONO. A null line
                                    // or an empty number leaves everything gathered in this pass
                                    // unsaved.
                                    boolean Pass1=false;//Pass entry
                                    if (combo!=null){
                                        if (!combo.getPromotionNo().isEmpty()){
                                            Pass1=true;
                                            combo.setEditable("N");
                                            combo.setLineTotalIncl(combo.getQuantity() * combo.getIncl());
                                            combo.setLineTotalExcl(combo.getQuantity() * combo.getExcl());
                                            combo.setLineTotal(((SALEMODE.equalsIgnoreCase("I")) ? combo.getLineTotalIncl() : combo.getLineTotalExcl()));
                                            combo.setLineVAT(combo.getLineTotalIncl() - combo.getLineTotalExcl());
                                            combo.setProfit(combo.getLineTotalExcl()- combo.getLineTotalCostExcl());
                                            temporary.add(combo);
                                        }
                                    }
                                    if (Pass1) {
                                        //SAVE COMBO ENTRY
                                        for (TrolleyItem t_items : temporary) {
                                            // Surplus lines are inserted first and the combo line
                                            // last. Each successful insert copies its new ID onto
                                            // combo, so after the loop combo holds the ID its own
                                            // insert returned. The sub-records below point at that
                                            // ID.
                                            SparseArray<String> lookup = myDB_Trolley.createTrolleyItem(t_items);
                                            if (Utils.Number_Map_String(lookup, 0).equalsIgnoreCase("0")) {
                                                t_items.setRecID(Utils.String2Int(Utils.Number_Map_String(lookup, 1)));
                                                combo.setRecID(t_items.getRecID());
                                            }
                                        }
                                        //SAVE PROMO_COMBO_PRICE
                                        for (PROMO_COMBO_PRICE pc_price : promoXtraClear) {
                                            // Each collected row with a variant code has the
                                            // stored row's QUANTITY added onto the copy held since
                                            // the scan, then the copy is written back.
                                            PROMO_COMBO_PRICE rec2 = GLOBAL_SESSION.myDB.getPROMO_COMBO_PRICE(PCHDR.COMBONO,pc_price.VARIANTCODE, pc_price.STOCKCODE,pc_price.LINKCODE);
                                            if (rec2!=null) {
                                                pc_price.QUANTITY += rec2.QUANTITY;
                                            }
                                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(pc_price);
                                        }
                                        // Each consumed line is copied into a COMBO sub-record
                                        // linked to the combo line and then deleted. The
                                        // sub-record quantity is the amount recorded in usedQty
                                        // for a line that completed a component, or the whole line
                                        // quantity for a short line.
                                        for (Integer trollyID : uniqueId) {
                                            TrolleyItem trollylines = myDB_Trolley.getTrolleyItem_ID(trollyID);

                                            TrolleyItemSubs subs = new TrolleyItemSubs();
                                            subs.Item_RecID = combo.getRecID();
                                            subs.SUBTYPE = "COMBO";
                                            subs.COMBONO = PCHDR.COMBONO;
                                            subs.PROMOCODE = "COMBO";
                                            subs.PROMONO = PCHDR.COMBONO;
                                            subs.STATUS = "";
                                            subs.STOCKTYPE = trollylines.getStockType();
                                            subs.STOCKCODE = trollylines.getStockCode();
                                            subs.LINKCODE = trollylines.getLinkCode();
                                            subs.SPLITCODE = String.valueOf(trollylines.getSplitCode());
                                            subs.VARIANTCODE = trollylines.getVariant();
                                            subs.DESCRIPTION1 = trollylines.getDescription1();
                                            subs.DESCRIPTION2 = trollylines.getDescription2();
                                            subs.BARCODE = trollylines.getBarcode();
                                            subs.PRICECODE = trollylines.getPriceCode();
                                            subs.CASES = trollylines.getCASES();
                                            subs.PALETTES = trollylines.getPALETTES();
                                            subs.WEIGHT = trollylines.getWEIGHT();
                                            subs.UNITS = trollylines.getUnits();
                                            // a line with surplus gives the combo only its part; the rest went back as its own line
                                            subs.QUANTITY = usedQty.containsKey(trollyID) ? usedQty.get(trollyID) : trollylines.getQuantity();
                                            subs.INCL = trollylines.getIncl();
                                            subs.EXCL = trollylines.getExcl();
                                            subs.COSTINCL = trollylines.getCostIncl();
                                            subs.COSTEXCL = trollylines.getCostExcl();
                                            subs.VATRATE = trollylines.getVATRate();
                                            subs.SQMBOX = trollylines.getSQMBOX();
                                            subs.VATCODE = trollylines.getVATCode();
                                            subs.TILESIZE = trollylines.getTILESIZE();
                                            subs.TILEGRADE = trollylines.getTILEGRADE();
                                            subs.NOOFBOX = trollylines.getNOOFBOX();
                                            myDB_Trolley.updateTrolleyItemSub(subs);
                                            myDB_Trolley.deleteTrolley(trollyID);
                                        }
                                        // Clears the gathered quantities and status on every row
                                        // of this combo. Then the lines are reloaded and the
                                        // header loop restarts, so the next combo is matched
                                        // against the trolley as it now stands.
                                        for (PROMO_COMBO_PRICE pcCLR : PCP_Grp){
                                            pcCLR.GRIDQTY=0;
                                            pcCLR.STATUS="";
                                            GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(pcCLR);
                                        }
                                        itemIN = myDB_Trolley.getNormalItems();
                                        again=true;
                                        break;
                                    }
                                }
                                // No combo was applied for this header: the tallies are cleared so
                                // the next header, or a later pass, starts from zero. Only rows in
                                // this combo are cleared.
                                for (PROMO_COMBO_PRICE pcCLR : PCP_Grp){
                                    pcCLR.GRIDQTY=0;
                                    pcCLR.STATUS="";
                                    GLOBAL_SESSION.myDB.updatePROMO_COMBO_PRICE(pcCLR);
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds an unsaved one-unit combo line from the header. Selling prices come from
     * SELLINCL/SELLEXCL, while the default selling prices fill both the 01 prices and the old
     * prices, and costs come from the header. Returns null when the header is null or any setter
     * throws.
     */
    public static TrolleyItem GetTrolleyItem(PROMO_COMBO_HDR PCHDR, String SALEMODE) {
        TrolleyItem outPut = null;
        if (PCHDR != null){
            try{
                outPut = new TrolleyItem();
                outPut.setTrueMiscItem("N");
                outPut.setCO(PCHDR.CO);
                outPut.setBranch(PCHDR.BRANCH);
                outPut.setChangeSelling("N");
                outPut.setPromotionType("COMBO");
                outPut.setPromotion("Y");
                outPut.setPromotionCode("COMBO");
                outPut.setPromotionNo(PCHDR.COMBONO);
                outPut.setQuantity(1f);
                outPut.setDescription1(PCHDR.DESCRIPTION);
                outPut.setAvgCostExcl(PCHDR.COSTEXCL);
                outPut.setAvgCostIncl(PCHDR.COSTINCL);
                outPut.setCostExcl(outPut.getAvgCostExcl());
                outPut.setCostIncl(outPut.getAvgCostIncl());
                outPut.setIncl(PCHDR.SELLINCL);
                outPut.setExcl(PCHDR.SELLEXCL);
                outPut.setIncl01(PCHDR.DEFSELLINCL);
                outPut.setExcl01(PCHDR.DEFSELLEXCL);
                outPut.setOldIncl(PCHDR.DEFSELLINCL);
                outPut.setOldExcl(PCHDR.DEFSELLEXCL);
                // Mode "E" uses the excl figures; "I" and every other mode use incl.
                if (SALEMODE.equalsIgnoreCase("I")){
                    outPut.setPrice(outPut.getIncl());
                    outPut.setPrice01(outPut.getIncl01());
                    outPut.setOldPrice(outPut.getOldIncl());
                }
                else if (SALEMODE.equalsIgnoreCase("E")){
                    outPut.setPrice(outPut.getExcl());
                    outPut.setPrice01(outPut.getExcl01());
                    outPut.setOldPrice(outPut.getOldExcl());
                }
                else {
                    outPut.setPrice(outPut.getIncl());
                    outPut.setPrice01(outPut.getIncl01());
                    outPut.setOldPrice(outPut.getOldIncl());
                }
            }catch (Exception e){
                e.printStackTrace();
                outPut = null;
            }
        }
        return outPut;
    }

    /**
     * Returns the cheapest usable row of GLOBAL_SESSION.PRICEGRID, comparing incl prices. qty is
     * the line quantity and tmpTOTQTY the quantity counted against a contract's customer limit.
     * Returns null only when the list is empty. The method also relabels some rows' Code in place,
     * which changes the shared list for later callers.
     */
    public static PriceGrid spg_PickLowestPrice(float qty, float tmpTOTQTY) {
        PriceGrid outPut=null;
        // Start value above any expected price, so the first row checked at the end is taken.
        float Lowest = 10000000000f;//Very High Sentinel value.
        for (PriceGrid pgx : GLOBAL_SESSION.PRICEGRID) {
            // A row with priority "0" wins outright and ends the search, whatever its price or
            // position.
            if (pgx.Prty.equalsIgnoreCase("0")) {
                Lowest = pgx.PriceIncl;
                outPut = pgx;
                break;
            } else if (pgx.Code.substring(0, 4).equalsIgnoreCase("CONT")) {
                // Scale contracts skip the quantity checks and only compete on price. The continue
                // also skips the relabelling below.
                if (pgx.Scale_Contract.equalsIgnoreCase("Y")) {
                    if (Lowest >= pgx.PriceIncl) {
                        Lowest = pgx.PriceIncl;
                        outPut = pgx;
                    }
                    continue;
                }
                // For a quantity of 0 or more, the customer limit is the larger of Max_Cust and
                // ToQty, with 0 meaning 99999. The total must be within that limit. A
                // single-quantity band (FromQty equal to ToQty) matches only that exact quantity;
                // a range band matches FromQty..ToQty. Rows that fail skip the rest of the loop.
                if (qty > -1) {
                    float MaxCust = 0;
                    if (pgx.Max_Cust < pgx.ToQty) {
                        MaxCust = pgx.ToQty;
                    } else {
                        MaxCust = pgx.Max_Cust;
                    }
                    if (MaxCust == 0) {
                        MaxCust = 99999;
                    }

                    if (tmpTOTQTY <= MaxCust) {
                        if (pgx.FromQty == pgx.ToQty) {
                            if (qty == pgx.ToQty) {
                                if (Lowest >= pgx.PriceIncl) {
                                    Lowest = pgx.PriceIncl;
                                    outPut = pgx;
                                }
                            } else {
                                continue;
                            }
                        } else if ((qty >= pgx.FromQty) && (qty <= pgx.ToQty)) {
                            if (Lowest >= pgx.PriceIncl) {
                                Lowest = pgx.PriceIncl;
                                outPut = pgx;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                else if (qty >= pgx.FromQty) {
                    // A negative quantity skips the customer limit and checks only the band.
                    if (qty <= pgx.ToQty) {
                        if (Lowest >= pgx.PriceIncl) {
                            Lowest = pgx.PriceIncl;
                            outPut = pgx;
                        }
                    }
                }
            }
            // Rows with these descriptions get the short codes "Sell+", "Cost+" or "Sell-".
            // UpdatePricing then reads the code: "Sell+" and "Sell-" start with "SELL" and become
            // type "S", while "Cost+" matches no prefix there.
            if (pgx.Description.equalsIgnoreCase("Default Price (SellPlus)") || pgx.Description.equalsIgnoreCase("Default Price (SellPlusDept)") || pgx.Description.equalsIgnoreCase("Default Price (SellPlusItem)")) {
                pgx.Code = "Sell+";
            }
            if (pgx.Description.equalsIgnoreCase("Cost Plus") || pgx.Description.equalsIgnoreCase("Cost Plus Food") || pgx.Description.equalsIgnoreCase("Dept Cost Plus") || pgx.Description.equalsIgnoreCase("Item Cost Plus")) {
                pgx.Code = "Cost+";
            }
            if (pgx.Description.equalsIgnoreCase("Selling Minus") || pgx.Description.equalsIgnoreCase("Item Selling Minus") || pgx.Description.equalsIgnoreCase("Dept Selling Minus")) {
                pgx.Code = "Sell-";
            }
            // Every row that reaches this point competes on its incl price, including rows that
            // are not contracts. Because the test is >=, a later row with an equal price replaces
            // an earlier one: prices 12, 10, 10 pick the third row.
            if (Lowest >= pgx.PriceIncl) {
                Lowest = pgx.PriceIncl;
                outPut = pgx;
            }
        }
        return outPut;
    }

    /**
     * For a line larger than a single-quantity contract band, splits off bands until the remainder
     * fits, then merges all ordinary lines of the same stock and link code into one editable line.
     * Returns the merged line when there is more than one, otherwise the line passed in with its
     * remaining quantity.
     */
    public static TrolleyItem Revalue_MultiContractLines(SQLliteDB myDB, TrolleyItem itemx, String SALEMODE) {
        float newQty=itemx.getQuantity();
        float totalQty=0;
        PriceGrid PG_Unit = spg_PickLowestPrice(newQty ,0);
        if (PG_Unit!=null) {
            // The split applies only when the cheapest row (chosen with a customer total of 0) has
            // FromQty equal to ToQty and the line holds more than ToQty. Example: band 6 and a
            // line of 14 write 6 units as a fixed, non-editable line and leave 8 to reprice.
            if ((PG_Unit.ToQty==PG_Unit.FromQty) && ((PG_Unit.ToQty-itemx.getQuantity())<0)){
                float RemLeftQty = itemx.getQuantity()-PG_Unit.ToQty;
                if (RemLeftQty > 0){
                    try {
                        TrolleyItem keyItem = (TrolleyItem) itemx.clone();
                        keyItem.setQuantity(PG_Unit.ToQty);
                        keyItem = UpdatePricing(myDB, keyItem, SALEMODE);
                        if (keyItem!=null){
                            keyItem.setEditable("N");
                            keyItem = CalculatePrice(keyItem);
                            keyItem = CalculateLineTotal_LITE(keyItem);
                            // The split-off copy is saved with the original line's RecID passed
                            // alongside, through the IgnoreID update, after pricing, price split
                            // and totals are worked out.
                            myDB.updateTrolleyItem_IgnoreID(keyItem,itemx.getRecID(),true, true);
                        }
                        totalQty = myDB.svp_Sum_Item_Quantity(itemx)+itemx.getQuantity();
                        itemx.setQuantity(RemLeftQty);
                        itemx = UpdatePricing(myDB, itemx, SALEMODE);
                        // The remainder is split again while it is still larger than the band and
                        // the trolley total stays under Max_Cust. With the 8 left above, the next
                        // call takes another 6 and leaves 2.
                        if ((RemLeftQty > PG_Unit.ToQty) && (totalQty < PG_Unit.Max_Cust)){
                            itemx = Revalue_MultiContractLines(myDB, itemx, SALEMODE);
                        }
                    }catch (CloneNotSupportedException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        totalQty=0;
        // When several ordinary lines share the stock and link code, the first one absorbs the
        // total quantity and the others are deleted. It is then repriced for that total and made
        // editable again.
        List<TrolleyItem> l_items = myDB.getNormalItems(itemx.getStockCode(),itemx.getLinkCode());
        if (l_items.size()>1){
            TrolleyItem keyItem = l_items.get(0);
            for (final TrolleyItem item : l_items) {
                totalQty+= item.getQuantity();
                if (item.getRecID()!=keyItem.getRecID()){
                    myDB.deleteTrolley(item.getRecID());
                }
            }
            keyItem.setQuantity(totalQty);
            keyItem = UpdatePricing(myDB, keyItem, SALEMODE);
            keyItem.setEditable("Y"); //Now can be edited by user
            keyItem = CalculatePrice(keyItem);
            keyItem = CalculateLineTotal_LITE(keyItem);
            myDB.updateTrolleyItem_ID(keyItem, true, true);
            itemx = keyItem;
        }
        return itemx;
    }

    /**
     * Prices a line from the cheapest price-grid row, using the trolley's stock total plus this
     * line's quantity for the customer limit. Copies the row's prices, deal, promotion and
     * free-stock fields onto the line. It returns the same object it was given.
     */
    public static TrolleyItem UpdatePricing(SQLliteDB myDB_Trolley, TrolleyItem inputTryItem, String SALEMODE) {
        float tmpTOTQTY = 0;
        // Adds the line's own quantity to the trolley sum, so a line of 3 against 5 already
        // counted tests the limit with 8.
        tmpTOTQTY = myDB_Trolley.svp_Sum_Item_Quantity(inputTryItem) + inputTryItem.getQuantity();
        PriceGrid LowestPriceGrid = spg_PickLowestPrice(inputTryItem.getQuantity(),tmpTOTQTY);
        if (LowestPriceGrid != null) {
            inputTryItem.setIncl(LowestPriceGrid.PriceIncl);
            inputTryItem.setExcl(LowestPriceGrid.PriceExcl);
            // Mode "E" prices excl; "I" and any other mode price incl.
            if (SALEMODE.equalsIgnoreCase("I")) {
                inputTryItem.setPrice(LowestPriceGrid.PriceIncl);
            } else if (SALEMODE.equalsIgnoreCase("E")) {
                inputTryItem.setPrice(LowestPriceGrid.PriceExcl);
            } else {
                inputTryItem.setPrice(LowestPriceGrid.PriceIncl);
            }
            inputTryItem.setDEBDeal(LowestPriceGrid.DebDeal);
            inputTryItem.setPromotionNo(LowestPriceGrid.PromoNo);
            inputTryItem.setPromotionCode(LowestPriceGrid.Code);
            inputTryItem.setFreeStockCode(LowestPriceGrid.FreeStCode);
            inputTryItem.setFreeLinkCode(LowestPriceGrid.FreeLCode);
            inputTryItem.setFreeDescription01(LowestPriceGrid.FreeDescr);
            inputTryItem.setFreePerQty(LowestPriceGrid.FreePer);
            inputTryItem.setFreeQuantity(LowestPriceGrid.FreeQty);
            //Switching on
            inputTryItem.setPromotion("N");
            // Promotion is first set to "N", then the code's prefix decides the type. DDEAL gives
            // "D", CONT "C", PROMO "P", SELL "S", CSTP "T", DEP "E" and ITM "I", each switching
            // Promotion to "Y". The prefix tests use substring, so the code must have at least
            // four characters or this throws.
            if (inputTryItem.getPromotionCode().equalsIgnoreCase("DDEAL")){
                inputTryItem.setPromotionType("D");
                inputTryItem.setPromotion("Y");
            }
            if (inputTryItem.getPromotionCode().substring(0,4).equalsIgnoreCase("CONT")) {
                inputTryItem.setPromotionType("C");
                inputTryItem.setPromotion("Y");
            }
            if (inputTryItem.getPromotionCode().equalsIgnoreCase("PROMO")) {
                inputTryItem.setPromotionType("P");
                inputTryItem.setPromotion("Y");
            }
            if (inputTryItem.getPromotionCode().substring(0,4).equalsIgnoreCase("SELL")) {
                inputTryItem.setPromotionType("S");
                inputTryItem.setPromotion("Y");
            }
            if (inputTryItem.getPromotionCode().substring(0,4).equalsIgnoreCase("CSTP")) {
                inputTryItem.setPromotionType("T");
                inputTryItem.setPromotion("Y");
            }
            if (inputTryItem.getPromotionCode().substring(0,3).equalsIgnoreCase("DEP")) {
                inputTryItem.setPromotionType("E");
                inputTryItem.setPromotion("Y");
            }
            if (inputTryItem.getPromotionCode().substring(0,3).equalsIgnoreCase("ITM")) {
                inputTryItem.setPromotionType("I");
                inputTryItem.setPromotion("Y");
            }
        } else {
            // No price row at all leaves the line at zero prices, with its promotion fields as
            // they were.
            inputTryItem.setIncl(0);
            inputTryItem.setExcl(0);
            inputTryItem.setPrice(0);
        }
        return inputTryItem;
    }

    /**
     * Treats Price as VAT-inclusive. Incl becomes Price, and Excl is Price divided by 1 plus the
     * rate, rounded to the line's sell decimals. Example: price 115.00 at 15% gives 100.00 excl. A
     * rate of 0 or less makes both equal to Price.
     */
    public static TrolleyItem CalculatePrice(TrolleyItem inputTryItem) {
        if (inputTryItem.getVATRate() > 0) {
            float divisor = 1f + (inputTryItem.getVATRate() / 100);
            float result = (inputTryItem.getPrice() / divisor);
            inputTryItem.setExcl(Utils.sg_RoundTo((result ), inputTryItem.getSellDecimal()));
            inputTryItem.setIncl(inputTryItem.getPrice());
        } else {
            inputTryItem.setIncl(inputTryItem.getPrice());
            inputTryItem.setExcl(inputTryItem.getPrice());
        }
        return inputTryItem;
    }

    /**
     * Works out the line's totals, VAT, cost totals, link quantity and profit from Price, Quantity
     * and LineDiscount, and writes them back onto the line. Tile lines may have their quantity
     * rounded up to whole boxes first, so Quantity can change.
     */
    public static TrolleyItem CalculateLineTotal(TrolleyItem inputTryItem) {
        float DivisorTiles = 0;
        //--------------------------------------------------------------
        if (inputTryItem.getTileItem().equalsIgnoreCase("Y")){
            // Tile lines convert between area and boxes only when one side is 0. An area of 5 with
            // 1.44 per box gives 4 boxes and a quantity of 5.76, and a box count with no area
            // gives area = boxes times SQMBOX. When both are set, neither changes.
            if (inputTryItem.getQuantity() == 0 || inputTryItem.getNOOFBOX() == 0) {
                if (inputTryItem.getQuantity() != 0) {
                    DivisorTiles = inputTryItem.getSQMBOX();
                    inputTryItem.setNOOFBOX((int) (Math.ceil(inputTryItem.getQuantity() / DivisorTiles)));
                    inputTryItem.setQuantity(Utils.sg_RoundTo((inputTryItem.getNOOFBOX() * DivisorTiles), 3));
                }
                else{
                    if (inputTryItem.getNOOFBOX() != 0) {
                        DivisorTiles = inputTryItem.getSQMBOX();
                        inputTryItem.setQuantity(Utils.sg_RoundTo((inputTryItem.getNOOFBOX() * DivisorTiles), 3));
                    }
                }
            }
        }
        //------------------------------LINE-TOTAL----------------------------
        float newLineTotal = ((inputTryItem.getPrice() * inputTryItem.getQuantity()) - inputTryItem.getLineDiscount());

        // Cost starts from the line's cost prices. The avg-cost fields written at the end keep
        // their current values except for stock type "M".
        float AvgCostExcl = inputTryItem.getCostExcl();
        float AvgCostIncl = inputTryItem.getCostIncl();
        float prePRofit = inputTryItem.getProfit();
        float PREAvgCostExcl = inputTryItem.getAvgCostExcl();
        float PREAvgCostIncl = inputTryItem.getAvgCostIncl();
        // For stock type "M" cost is taken from selling, rounded to 2 places. With a MiscGP above
        // 0.02, the GP share is taken off. Example: excl 100 and GP 25 give a cost of 75 excl, and
        // 86.25 incl at 15% VAT.
        if (inputTryItem.getStockType().equalsIgnoreCase("M")) { //True MISC
            AvgCostExcl = Utils.sg_RoundTo(inputTryItem.getExcl(), 2);
            AvgCostIncl = Utils.sg_RoundTo(inputTryItem.getIncl(), 2);
            PREAvgCostExcl = Utils.sg_RoundTo(AvgCostExcl, 2);
            PREAvgCostIncl = Utils.sg_RoundTo(AvgCostIncl, 2);
            if (inputTryItem.getMiscGP() > 0.02){
                float MiscAvgCostExcl;
                float tmpGP = (inputTryItem.getExcl()*inputTryItem.getMiscGP()/100);
                tmpGP=Utils.sg_RoundTo(tmpGP, 6);
                float tmp_Profit= Utils.sg_RoundTo(tmpGP, inputTryItem.getCostDecimal());
                MiscAvgCostExcl=(inputTryItem.getExcl() - tmp_Profit);
                AvgCostIncl = MiscAvgCostExcl * ((inputTryItem.getVATRate()/100 +1));
                AvgCostIncl = Utils.sg_RoundTo(AvgCostIncl, 2);
                AvgCostExcl = MiscAvgCostExcl;
            }
        }
        // The line discount is taken off the cost totals as well as the selling total, and both
        // are rounded to the cost decimals.
        float lineTotalCostExcl = (AvgCostExcl * inputTryItem.getQuantity())-inputTryItem.getLineDiscount();
        float lineTotalCostIncl = (AvgCostIncl * inputTryItem.getQuantity())-inputTryItem.getLineDiscount();

        lineTotalCostExcl = Utils.sg_RoundTo((lineTotalCostExcl), inputTryItem.getCostDecimal());
        lineTotalCostIncl = Utils.sg_RoundTo((lineTotalCostIncl), inputTryItem.getCostDecimal());

        // A line with a link code counts quantity times units; for example, 2 of a 6-unit link
        // give 12.
        float myQLinkQty = inputTryItem.getQuantity();
        if (!inputTryItem.getLinkCode().isEmpty()) {
            myQLinkQty = (inputTryItem.getQuantity() * inputTryItem.getUnits());
        }

        float tmpInclIncl=0;
        float tmp_Excl=0;
        float tmp_Vat=0;
        // With no VAT, incl and excl both equal the net line total, and VAT stays 0.
        if (inputTryItem.getVATRate() == 0) {
            tmpInclIncl = newLineTotal;
            tmp_Excl = tmpInclIncl;
        }
        // VAT is taken out of an inclusive total as total times rate over (100 + rate): a total of
        // 115 at 15% holds 15 VAT and leaves 100 excl. The total itself stays as the incl figure.
        if (inputTryItem.getVATRate() > 0) {
            //Works in Incl.
            tmp_Vat = newLineTotal * (inputTryItem.getVATRate() / ((float) 100 + inputTryItem.getVATRate()));
            tmp_Vat = Utils.sg_RoundTo(tmp_Vat, -2);
            tmp_Excl = newLineTotal - tmp_Vat;
            tmp_Excl = Utils.sg_RoundTo(tmp_Excl, -2);
            tmpInclIncl = newLineTotal;
        }

        if (inputTryItem.getStockType().equalsIgnoreCase("M")) { //Misc
            if (!inputTryItem.getTrueMiscItem().equalsIgnoreCase("Y")){
            }
        }
        // Profit is the excl total less the excl cost total, rounded to the sell decimals, and it
        // replaces any profit the line had.
        float tmp_profit = tmp_Excl - lineTotalCostExcl;
        tmp_profit = Utils.sg_RoundTo(tmp_profit, inputTryItem.getSellDecimal());
        inputTryItem.setLineTotal(newLineTotal);
        inputTryItem.setLineTotalIncl(tmpInclIncl);
        inputTryItem.setLineTotalExcl(tmp_Excl);
        inputTryItem.setLineTotalCostIncl(lineTotalCostIncl);
        inputTryItem.setLineTotalCostExcl(lineTotalCostExcl);
        inputTryItem.setLineVAT(tmp_Vat);
        inputTryItem.setLinkQty(myQLinkQty);
        inputTryItem.setProfit(tmp_profit);
        inputTryItem.setAvgCostExcl(PREAvgCostExcl);
        inputTryItem.setAvgCostIncl(PREAvgCostIncl);
        return inputTryItem;
    }

    /**
     * Same totals as CalculateLineTotal, with these differences: a non-zero profit already on the
     * line is kept, VAT and excl are rounded with 2 as the places argument, and the misc incl cost
     * is not rounded. It returns the same object it was given.
     */
    public static TrolleyItem CalculateLineTotal_LITE(TrolleyItem inputTryItem) {
        float DivisorTiles = 0;
        //--------------------------------------------------------------
        if (inputTryItem.getTileItem().equalsIgnoreCase("Y")) {
            if (inputTryItem.getQuantity() == 0 || inputTryItem.getNOOFBOX() == 0) {
                if (inputTryItem.getQuantity() != 0) {
                    DivisorTiles = inputTryItem.getSQMBOX();
                    inputTryItem.setNOOFBOX((int) (Math.ceil(inputTryItem.getQuantity() / DivisorTiles)));
                    inputTryItem.setQuantity(Utils.sg_RoundTo((inputTryItem.getNOOFBOX() * DivisorTiles), 3));
                } else {
                    if (inputTryItem.getNOOFBOX() != 0) {
                        DivisorTiles = inputTryItem.getSQMBOX();
                        inputTryItem.setQuantity(Utils.sg_RoundTo((inputTryItem.getNOOFBOX() * DivisorTiles), 3));
                    }
                }
            }
        }
        //------------------------------LINE-TOTAL----------------------------
        float newLineTotal = ((inputTryItem.getPrice() * inputTryItem.getQuantity()) - inputTryItem.getLineDiscount());

        float AvgCostExcl = inputTryItem.getCostExcl();
        float AvgCostIncl = inputTryItem.getCostIncl();
        // An existing profit is kept unless it is zero (recalculated below)
        float Profit = inputTryItem.getProfit();
        float PREAvgCostExcl = inputTryItem.getAvgCostExcl();
        float PREAvgCostIncl = inputTryItem.getAvgCostIncl();
        // For stock type "M" with a MiscGP, Profit becomes the rounded margin of one unit, which
        // the final step keeps because it is non-zero. Without a GP, Profit is set to 0 so the
        // line profit is worked out below.
        if (inputTryItem.getStockType().equalsIgnoreCase("M")) { //True MISC
            AvgCostExcl = Utils.sg_RoundTo(inputTryItem.getExcl(), 2);
            AvgCostIncl = Utils.sg_RoundTo(inputTryItem.getIncl(), 2);
            PREAvgCostExcl = Utils.sg_RoundTo(AvgCostExcl, 2);
            PREAvgCostIncl = Utils.sg_RoundTo(AvgCostIncl, 2);
            if (inputTryItem.getMiscGP() > 0.02) {
                float MiscAvgCostExcl;
                float tmpGP = (inputTryItem.getExcl() * inputTryItem.getMiscGP() / 100);
                float tmp_Profit = Utils.sg_RoundTo(tmpGP, inputTryItem.getCostDecimal());
                MiscAvgCostExcl = (inputTryItem.getExcl() - tmp_Profit);
                AvgCostIncl = MiscAvgCostExcl * ((inputTryItem.getVATRate() / 100 + 1));
                AvgCostExcl = MiscAvgCostExcl;
                Profit = tmp_Profit;
            } else {
                Profit = 0;
            }
        }
        float lineTotalCostExcl = (AvgCostExcl * inputTryItem.getQuantity()) - inputTryItem.getLineDiscount();
        float lineTotalCostIncl = (AvgCostIncl * inputTryItem.getQuantity()) - inputTryItem.getLineDiscount();

        lineTotalCostExcl = Utils.sg_RoundTo((lineTotalCostExcl), inputTryItem.getCostDecimal());
        lineTotalCostIncl = Utils.sg_RoundTo((lineTotalCostIncl), inputTryItem.getCostDecimal());

        float myQLinkQty = inputTryItem.getQuantity();
        if (!inputTryItem.getLinkCode().isEmpty()) {
            myQLinkQty = (inputTryItem.getQuantity() * inputTryItem.getUnits());
        }

        float tmpInclIncl = 0;
        float tmp_Excl = 0;
        float tmp_Vat = 0;
        if (inputTryItem.getVATRate() == 0) {
            tmpInclIncl = newLineTotal;
            tmp_Excl = tmpInclIncl;
        }
        // Same inclusive VAT split as CalculateLineTotal: 230 at 15% gives 30 VAT and 200 excl.
        if (inputTryItem.getVATRate() > 0) {
            //Works in Incl.
            tmp_Vat = newLineTotal * (inputTryItem.getVATRate() / (inputTryItem.getVATRate() + (float) 100));
            tmp_Vat = Utils.sg_RoundTo(tmp_Vat, 2);
            tmp_Excl = newLineTotal - tmp_Vat;
            tmp_Excl = Utils.sg_RoundTo(tmp_Excl, 2);
            tmpInclIncl = newLineTotal;
        }

        float tmp_profit = 0;
        // Only a zero profit is recalculated from the excl total less the cost total. A profit of
        // exactly 0 on a line at cost is therefore worked out again, which also yields 0.
        if (Profit == 0) {
            tmp_profit = Utils.sg_RoundTo(tmp_Excl - lineTotalCostExcl, inputTryItem.getSellDecimal());
        } else {
            tmp_profit = Profit;
        }
        inputTryItem.setLineTotal(newLineTotal);
        inputTryItem.setLineTotalIncl(tmpInclIncl);
        inputTryItem.setLineTotalExcl(tmp_Excl);
        inputTryItem.setLineTotalCostIncl(lineTotalCostIncl);
        inputTryItem.setLineTotalCostExcl(lineTotalCostExcl);
        inputTryItem.setLineVAT(tmp_Vat);
        inputTryItem.setLinkQty(myQLinkQty);
        inputTryItem.setProfit(tmp_profit);
        inputTryItem.setAvgCostExcl(PREAvgCostExcl);
        inputTryItem.setAvgCostIncl(PREAvgCostIncl);
        return inputTryItem;
    }

}
