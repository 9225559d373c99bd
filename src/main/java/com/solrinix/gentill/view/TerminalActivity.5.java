package com.solrinix.gentill.view;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Objects;

public class TerminalActivity extends MyAppActivity {
    private DEBMaster curDebtor;
    private SYSWH curWH;
    private SQLliteDB sDB;
    private LOCAL_SESSION session;
    private String MODULE = "TIL";
    private String APPID = "genTill";
    private String PRICECODE = "01";
    private String VATIND = "I";
    private MyAppActivity curActivity = null;

    /**
     * Loads the stock prices in the background, then shows a quantity and box
     * dialog for the item and re-validates the trolley.
     */
    protected void EditItem(TrolleyItem stk_temp, boolean editing) {

        StatusView(true, "Please Wait...");
        // The price load blocks, so it runs on the io scheduler, and the result is handled on the
        // main thread. Entry 0 of the result holds the status code and entry 1 the message.
        Observable.fromCallable(() -> {
            SparseArray<String> it_ = new SparseArray<>();

            try {

                // The item takes the current warehouse only when one is selected with a non-empty
                // code. Otherwise the item keeps whatever warehouse it already had.
                if (curWH != null && !curWH.WH.isEmpty())
                    stk_temp.setWH(curWH.WH);

                GLOBAL_SESSION.LoadStockPrice(curActivity, APPID, MODULE, session.USERCODE, GLOBAL_SESSION.APP_VERSION, stk_temp, curDebtor);

                // "0" is the only code treated as success in onNext.
                it_.put(0, "0");
                it_.put(1, "Done!!");
            } catch (Exception ex) {
                ex.printStackTrace();
                // Failures are returned as data rather than thrown, so they arrive in onNext as an
                // error dialog and not in onError.
                it_.put(0, "E-0006");
                it_.put(1, ex.getMessage());
            }
            return it_;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> it_) {

                        // The "Please Wait..." status from the start of EditItem is cleared here
                        // before any dialog or error appears.
                        StatusView(false, "");
                        try {

                            String pCode = Utils.Number_Map_String(it_, 0);
                            String pMessage = Utils.Number_Map_String(it_, 1);

                            // An empty code and any non-"0" code both end in an error dialog
                            // showing the returned message.
                            if (!pCode.isEmpty()) {
                                if (pCode.equalsIgnoreCase("0")) {

                                    // onNext already runs on the main thread. This post queues the
                                    // dialog build as a later message on the main looper, and its
                                    // own try/catch reports failures there.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {

                                            if (stk_temp != null) {
                                                // Without loaded price grid rows no dialog is shown,
                                                // and the status view is cleared here because the
                                                // normal path clears it only before show().
                                                if (!GLOBAL_SESSION.PRICEGRID.isEmpty()) {
                                                    final TrolleyItem item = LocalUtility.UpdatePricing(sDB, stk_temp, VATIND);
                                                    // The grid may be null, in which case no deal text
                                                    // is added to the message.
                                                    final PriceGrid grid = LocalUtility.spg_PickLowestPrice(-1, 0);
                                                    // The header shows the link code when the item has
                                                    // one, otherwise the stock code.
                                                    String priceCode = item.getStockCode();
                                                    if (item.getLinkCode() != null && !item.getLinkCode().isEmpty())
                                                        priceCode = item.getLinkCode();

                                                    StringBuilder msgSB = new StringBuilder("<b>" + item.getDescription1() + "</b><br>");

                                                    BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                                                    dialog.setContentView(R.layout.dialog_qty_box);
                                                    TextView txtHeader = dialog.findViewById(R.id.title);
                                                    EditText txtQty = dialog.findViewById(R.id.txtQty);
                                                    EditText txtBox = dialog.findViewById(R.id.txtBox);
                                                    ImageButton btnBoxAdd = dialog.findViewById(R.id.btnBoxAdd);
                                                    ImageButton btnBoxMinus = dialog.findViewById(R.id.btnBoxMinus);
                                                    ImageButton btnQtyAdd = dialog.findViewById(R.id.btnQtyAdd);
                                                    ImageButton btnQtyMinus = dialog.findViewById(R.id.btnQtyMinus);
                                                    View vwBox = dialog.findViewById(R.id.vwBox);
                                                    TextView message = dialog.findViewById(R.id.message);

                                                    if (!item.getBarcode().isEmpty()) {
                                                        msgSB.append("<br/>Barcode <b>").append(item.getBarcode()).append("</b>");
                                                    }
                                                    msgSB.append("<br/>On Hand: <b>").append(Math.round(item.getOnHand())).append("</b> [").append(curWH.WHNAME).append("]<br/>Price: <b>").append(Utils.formatDecimal(item.getPrice())).append("</b>");
                                                    if (grid != null) {
                                                        msgSB.append("<h2><b>").append(grid.Description).append("</b></h2>");
                                                        if (!grid.PromoNo.isEmpty()) {
                                                            // When FromQty equals ToQty, the deal is a fixed
                                                            // bundle and the total bundle price is shown. For
                                                            // example, 3 for a unit price of 10 displays 30.
                                                            // Otherwise a quantity range is shown with the
                                                            // per-unit price.
                                                            if (grid.FromQty == grid.ToQty)
                                                                msgSB.append("Deal: Qty. <b>").append(Math.round(grid.ToQty)).append("</b> For <b>").
                                                                        append(Utils.formatDecimal(grid.PriceIncl * grid.ToQty)).append("<b>");
                                                            else
                                                                msgSB.append("Deal: Qty <b>").append(Math.round(grid.FromQty)).append("</b> - <b>").append(Math.round(grid.ToQty)).
                                                                        append("</b> For <b>").append(Utils.formatDecimal(grid.PriceIncl)).append("<b> each.");
                                                        }
                                                    }

                                                    // Only items flagged "Y" show the box row,
                                                    // pre-filled with the box count already on the
                                                    // trolley line.
                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                        vwBox.setVisibility(View.VISIBLE);

                                                        int noofBox = item.getNOOFBOX();
                                                        if (noofBox > 0)
                                                            msgSB.append("<br/><h2>Trolley No. Of Box <b>").append(noofBox).append("</b></h2>");
                                                        txtBox.setText(String.valueOf(noofBox));

                                                    } else {
                                                        vwBox.setVisibility(View.GONE);
                                                    }

                                                    ImageButton btnClose = dialog.findViewById(R.id.btnClose);
                                                    btnClose.setOnClickListener(v -> dialog.dismiss());

                                                    message.setText(Html.fromHtml(msgSB.toString()));

                                                    Button button = dialog.findViewById(R.id.button);
                                                    Button btnInfo = dialog.findViewById(R.id.btnInfo);

                                                    // A new or non-positive line starts at quantity 1,
                                                    // so the user can confirm a single unit straight
                                                    // away.
                                                    final float currentweight = (item.getQuantity() <= 0 ? 1 : item.getQuantity());
                                                    txtQty.setText(Utils.formatWeight(currentweight));

                                                    // Focusing the quantity field selects its whole
                                                    // text, so typing replaces the value instead of
                                                    // appending to it.
                                                    txtQty.setSelectAllOnFocus(true);
                                                    txtQty.setOnFocusChangeListener((view, hasFocus) -> {
                                                        if (hasFocus) {
                                                            txtQty.selectAll();
                                                        }
                                                    });

                                                    // The plus and minus buttons step the field by
                                                    // exactly 1 with no lower bound. Range checks happen
                                                    // only on confirm.
                                                    btnQtyAdd.setOnClickListener(v -> {
                                                        try {
                                                            txtQty.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtQty.getText()).toString()) + 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    // Decrementing can produce zero or negative
                                                    // quantities, which the confirm step rejects.
                                                    btnQtyMinus.setOnClickListener(v -> {
                                                        try {
                                                            txtQty.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtQty.getText()).toString()) - 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    // The box field is stepped as a float, the same way
                                                    // as the quantity field.
                                                    btnBoxAdd.setOnClickListener(v -> {
                                                        try {
                                                            txtBox.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtBox.getText()).toString()) + 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    btnBoxMinus.setOnClickListener(v -> {
                                                        try {
                                                            txtBox.setText(String.valueOf(Utils.String2Float(Objects.requireNonNull(txtBox.getText()).toString()) - 1));
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                        }
                                                    });

                                                    message.setText(Html.fromHtml(msgSB.toString()));

                                                    // The dialog is closed as soon as the stock info
                                                    // task starts. The "Loading..." status is left
                                                    // showing when it is dismissed.
                                                    btnInfo.setOnClickListener(v -> {
                                                        try {
                                                            StatusView(true, "Loading...");
                                                            StockInfo info = new StockInfo(item);
                                                            info.execute();
                                                            dialog.dismiss();
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    // The confirm steps here are repeated in both
                                                    // Done-key listeners further down. A change to
                                                    // conversion, price code or validation must be made
                                                    // in all three places to keep them in step.
                                                    button.setOnClickListener(v -> {
                                                        try {

                                                            float _qty = Utils.String2Float(txtQty.getText().toString());
                                                            int noofbox = Utils.String2Int(txtBox.getText().toString());
                                                            // Tile items: round up to whole boxes and derive the quantity from them
                                                            if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                                float conversion = item.getSQMBOX();
                                                                if (_qty != 0) {
                                                                    // Tile conversion: the quantity field wins over the
                                                                    // box count whenever it is non-zero. The box count
                                                                    // is the quantity times getSQMBOX(), always rounded
                                                                    // up to a whole box. The quantity is then recomputed
                                                                    // from that box count. For example, with a
                                                                    // conversion of 0.5 and 3.3 typed, 3.3 × 0.5 = 1.65,
                                                                    // so 2 boxes, and the quantity becomes 2 / 0.5 =
                                                                    // 4.000. The int-by-float division keeps the
                                                                    // fraction, and the result is rounded to 3 decimals.
                                                                    noofbox = (int) Math.ceil(_qty * conversion);
                                                                    _qty = Utils.sg_RoundTo(noofbox / conversion, 3);
                                                                } else if (noofbox != 0) {
                                                                    // If the quantity is zero, the typed box count
                                                                    // decides the quantity instead. For example, 3 boxes
                                                                    // at a conversion of 0.5 give 6.000. If both are
                                                                    // zero, the quantity stays 0 and is rejected below.
                                                                    _qty = Utils.sg_RoundTo(noofbox / conversion, 3);
                                                                }
                                                            }
                                                            // The account's own price code takes precedence. The
                                                            // class default applies only when the session's code
                                                            // is empty.
                                                            item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                            item.setQuantity(_qty);
                                                            item.setNOOFBOX(noofbox);
                                                            // Only a positive quantity is priced. The minus
                                                            // buttons can push the field to zero or below, and
                                                            // this check is what stops such a value. The dialog
                                                            // stays open so the user can correct it.
                                                            if (item.getQuantity() > 0) {

                                                                LocalUtility.CalculatePrice(item);
                                                                LocalUtility.CalculateLineTotal(item);
                                                                // The price is checked only after CalculatePrice has
                                                                // run for the new quantity and price code. A zero
                                                                // result keeps the dialog open instead of adding a
                                                                // free line.
                                                                if (item.getPrice() > 0) {

                                                                    StatusView(true, "Re-Valuate Trolley");

                                                                    // The trolley is re-validated with the chosen grid
                                                                    // row and the editing flag, under a "Re-Valuate
                                                                    // Trolley" status. The dialog closes only after this
                                                                    // call returns.
                                                                    ValidateTrolleyStock(item, grid, editing);

                                                                    dialog.dismiss();
                                                                } else {
                                                                    ErrorDialog("Price Can Not Be ZERO!");
                                                                }
                                                            } else {
                                                                txtQty.setError("Please Enter Quantity!");
                                                            }
                                                        } catch (Exception ex) {
                                                            ErrorDialog(ex.getMessage());
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    // The Done key confirms from the box field for tile
                                                    // items and from the quantity field for all others.
                                                    // Only one of the two fields gets this listener.
                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {

                                                        txtBox.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                                                            boolean handled = false;
                                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                try {
                                                                    float _qty = Utils.String2Float(txtQty.getText().toString());
                                                                    int noofbox = Utils.String2Int(txtBox.getText().toString());
                                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                                        float conversion = item.getSQMBOX();
                                                                        if (_qty != 0) {
                                                                            noofbox = (int) Math.ceil(_qty * conversion);
                                                                            _qty = Utils.sg_RoundTo(noofbox / conversion, 3);
                                                                        } else if (noofbox != 0) {
                                                                            _qty = Utils.sg_RoundTo(noofbox / conversion, 3);
                                                                        }
                                                                    }
                                                                    item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                                    item.setQuantity(_qty);
                                                                    item.setNOOFBOX(noofbox);
                                                                    if (item.getQuantity() > 0) {

                                                                        LocalUtility.CalculatePrice(item);
                                                                        LocalUtility.CalculateLineTotal(item);
                                                                        if (item.getPrice() > 0) {

                                                                            StatusView(true, "Re-Valuate Trolley");

                                                                            ValidateTrolleyStock(item, grid, editing);

                                                                            dialog.dismiss();
                                                                        } else {
                                                                            ErrorDialog("Price Can Not Be ZERO!");
                                                                        }
                                                                    } else {
                                                                        txtQty.setError("Please Enter Quantity!");
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ErrorDialog(ex.getMessage());
                                                                    dialog.dismiss();
                                                                }
                                                                // Done is reported as handled whether or not
                                                                // confirming succeeded, so the keyboard action is
                                                                // always consumed.
                                                                handled = true;
                                                            }
                                                            return handled;
                                                        });
                                                    } else {
                                                        txtQty.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                                                            boolean handled = false;
                                                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                try {
                                                                    float _qty = Utils.String2Float(txtQty.getText().toString());
                                                                    int noofbox = Utils.String2Int(txtBox.getText().toString());
                                                                    if (item.getTileItem().equalsIgnoreCase("Y")) {
                                                                        float conversion = item.getSQMBOX();
                                                                        if (_qty != 0) {
                                                                            noofbox = (int) Math.ceil(_qty * conversion);
                                                                            _qty = Utils.sg_RoundTo(noofbox / conversion, 3);
                                                                        } else if (noofbox != 0) {
                                                                            _qty = Utils.sg_RoundTo(noofbox / conversion, 3);
                                                                        }
                                                                    }
                                                                    item.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                                                    item.setQuantity(_qty);
                                                                    item.setNOOFBOX(noofbox);
                                                                    if (item.getQuantity() > 0) {

                                                                        LocalUtility.CalculatePrice(item);
                                                                        LocalUtility.CalculateLineTotal(item);
                                                                        if (item.getPrice() > 0) {

                                                                            StatusView(true, "Re-Valuate Trolley");

                                                                            ValidateTrolleyStock(item, grid, editing);

                                                                            dialog.dismiss();
                                                                        } else {
                                                                            ErrorDialog("Price Can Not Be ZERO!");
                                                                        }
                                                                    } else {
                                                                        txtQty.setError("Please Enter Quantity!");
                                                                    }
                                                                } catch (Exception ex) {
                                                                    ErrorDialog(ex.getMessage());
                                                                    dialog.dismiss();
                                                                }
                                                                handled = true;
                                                            }
                                                            return handled;
                                                        });
                                                    }

                                                    txtHeader.setText(Html.fromHtml("CODE: " + priceCode));
                                                    // The status view is cleared just before the dialog
                                                    // appears, since the pricing work is done.
                                                    StatusView(false,"");
                                                    dialog.show();
                                                    dialog.setOnShowListener(dialog1 -> Utils.showKeyboardFrom(curActivity, txtQty));
                                                } else {
                                                    ErrorDialog("Invalid Stock Prices");
                                                    StatusView(false,"");
                                                }
                                            } else {
                                                ErrorDialog("Invalid Stock Selected");
                                                StatusView(false,"");
                                            }
                                        } catch (Exception ex) {
                                            ErrorDialog(ex.getMessage());
                                            StatusView(false,"");
                                        }
                                    });

                                } else {
                                    ErrorDialog(pMessage);
                                }
                            } else {
                                ErrorDialog(pMessage);
                            }
                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors outside the callable's own try/catch end up here and are reported
                        // as fatal.
                        FatalError("EX", e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

}
