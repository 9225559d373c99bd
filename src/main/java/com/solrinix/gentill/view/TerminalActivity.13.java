package com.solrinix.gentill.view;

import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.MyPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.LitePrinter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds print slips off the main thread, then hands them to PrintLoop. print_line is the index
 * into mySlips that PrintLoop starts from.
 */
public class TerminalActivity extends MyAppActivity {
    private int print_line = 0;
    private List<StringBuilder> mySlips = new ArrayList<>();
    private SysBranch curBranch;
    private SysCompany curCompany;
    private POSTillMaster curPOSTill;
    private SysSalesRep curRep;
    private MyAppActivity curActivity = null;

    /**
     * Builds the sale slip, then one slip per voucher, in that order, and starts printing from the
     * first slip.
     */
    private void PrintingSale(String printerName, String docStatus, DOCHeader myDOC, List<DOCDetails> details, List<TempPayments> payments, List<TempSerials> serials, List<POSVoucher> vouchers) {
        final BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        // Returning true for the back key consumes it, so the loader cannot be closed while slips
        // are being built.
        xDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        final TextView txtMessage = (TextView) xDialog.findViewById(R.id.StatusMessage);

        ImageButton btnClose = xDialog.findViewById(R.id.btnClose);
        // With the close button hidden, the loader is closed only by the dismiss call in onNext.
        btnClose.setVisibility(View.GONE);

        txtMessage.setText(Html.fromHtml("Printing The Slip..."));
        xDialog.show();

        // Each print job starts with a fresh list, so slips from an earlier job are never printed
        // again.
        mySlips = new ArrayList<>();

        // Runs on an io thread. Exceptions are caught here and turned into a result, so onNext
        // gets both outcomes: key 0 is "0" on success or "E-PRINT" on failure, and key 1 holds the
        // message.
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                // A null document builds no slips but still reports "0".
                if (myDOC != null) {
                    String btw_title = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 109);
                    List<DOCDetails> myDetails = details;
                    StringBuilder sbString = LitePrinter.Sale_Slip(1, myDOC.TOTALVAT, printerName, myDOC, myDetails, curPOSTill, curBranch, curCompany, curRep, btw_title, GLOBAL_SESSION.PRINTER_DEVICE);
                    mySlips.add(sbString);
                    // The printer is created only once and then reused for every voucher in this
                    // and later jobs.
                    if (myPrinter == null)
                        myPrinter = new MyPrinter(curActivity, woyouService, callback);

                    // An empty list adds nothing. A null list throws inside the try and is
                    // reported as E-PRINT.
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
        // Building runs on io, while the result and all dialog and PrintLoop work come back on the
        // main thread.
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
                            // On success the loop starts at the first slip. On failure the cursor
                            // is set to mySlips.size(), past the last built slip. For example,
                            // with 3 slips that is 3.
                            if (Utils.Number_Map_String(res, 0).equalsIgnoreCase("0")) {
                                print_line = 0;
                                PrintLoop(myDOC.DOCNO, docStatus);
                            } else {
                                print_line = mySlips.size();
                                PrintLoop(myDOC.DOCNO, docStatus);
                            }
                        } catch (Exception e) {
                            // If starting the loop throws, the error is shown. Whether the dialog
                            // closes or fails, the cursor moves past the last slip and PrintLoop
                            // runs again with the same document and status.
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
                        xDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only errors thrown outside the callable's try arrive here. They get the
                        // same past-the-end retry.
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
     * Same flow as PrintingSale, but it builds a single park slip with no vouchers and passes
     * message to PrintLoop as the status.
     */
    private void PrintingPark(String printerName, String message, DOCHeader myDOC, List<DOCDetails> details, String Tspeed) {
        final BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        xDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        final TextView txtMessage = (TextView) xDialog.findViewById(R.id.StatusMessage);

        ImageButton btnClose = xDialog.findViewById(R.id.btnClose);
        btnClose.setVisibility(View.GONE);

        txtMessage.setText(Html.fromHtml("Printing The Slip..."));
        xDialog.show();
        mySlips = new ArrayList<>();

        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> result = new SparseArray<>();
            try {
                if (myDOC != null) {
                    // Tspeed is passed through unchanged to the slip builder.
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
                            // A cursor of 0 prints the single park slip. A cursor of
                            // mySlips.size() starts past it.
                            if (Utils.Number_Map_String(res, 0).equalsIgnoreCase("0")) {
                                print_line = 0;
                                PrintLoop(myDOC.DOCNO, message);
                            } else {
                                print_line = mySlips.size();
                                PrintLoop(myDOC.DOCNO, message);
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



}
