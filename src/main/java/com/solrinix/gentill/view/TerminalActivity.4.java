package com.solrinix.gentill.view;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.PriceGrid;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.R;
import com.solrinix.gentill.control.LocalUtility;
import com.solrinix.gentill.control.SQLliteDB;
import com.solrinix.gentill.view.widget.RecyclerTrolleyAdapter;
import com.solrinix.gentill.view.widget.RecyclerTrolleyTabletAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class TerminalActivity extends MyAppActivity {

    private String MODULE ="TIL";
    private String APPID ="genTill";
    private String PRICECODE = "01";
    private String VATIND = "I";

    private MyAppActivity curActivity = null;
    private SQLliteDB sDB;
    //region Global Variables
    private View HeaderView;
    TextView txtLogo;
    private TextInputEditText edtStockcode;
    private RecyclerView listDoc;
    private DOCHeader curDocument;
    private SYSWH curWH;
    private SysSalesRep curRep;
    private DEBMaster curDebtor;
    private LOCAL_SESSION session;

    private List<TrolleyItem> resultItems = new ArrayList<>();
    private TextView txtTotal;
    //endregion

    private final List<String> transSales = new ArrayList<>();
    private final List<String> transReturns = new ArrayList<>();

    /**
     * Rebuilds the trolley screen from the local database. It requires curDocument to be set
     * whenever curRep is set; with no rep the activity closes instead.
     */
    protected void RefreshMethod() {
        if (this.curRep != null) {

            // Returns are checked before sales, so a type listed in both shows red. A type in
            // neither list leaves the header colour unchanged. TXTP is upper-cased first, so both
            // lists must hold upper-case codes.
            if (transReturns.contains(this.curDocument.TXTP.toUpperCase()))
            {
                HeaderView.setBackgroundColor(getResources().getColor(R.color.colorRed));
                txtLogo.setTextColor(getResources().getColor(R.color.colorWhite));
            }
            else if (transSales.contains(this.curDocument.TXTP.toUpperCase()))
            {
                HeaderView.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                txtLogo.setTextColor(getResources().getColor(R.color.colorWhite));
            }

            // Replaces the list field. The click handlers below read resultItems at click time, so
            // a position always indexes the most recently loaded list.
            this.resultItems = sDB.getTrolleyItems("DESC", false);
            // A float running sum of line totals; an empty trolley shows 0.
            float amt = 0;
            for (TrolleyItem curItem : this.resultItems)
            {
                amt += curItem.getLineTotal();
            }
            txtTotal.setText(Utils.formatDecimal(amt));
            // Tablets get in-place quantity update and info; phones get edit, delete and combo
            // info instead.
            if (Utils.isTablet(curActivity)){
                RecyclerTrolleyTabletAdapter adapter = new RecyclerTrolleyTabletAdapter(curActivity, this.resultItems, VATIND);
                this.listDoc.setAdapter(adapter);

                // The delete flag is true here and false in the phone branch.
                adapter.setOnDeleteClickListner((view, position1) -> {
                    try {
                        TrolleyItem delItem = resultItems.get(position1);
                        if (delItem != null) {
                            // Rows with an empty stock code are ignored for delete and edit.
                            if (!delItem.getStockCode().isEmpty()) {
                                DeleteTrolley(delItem, true);
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                adapter.setOnManipulationClickListener(new RecyclerTrolleyTabletAdapter.ManipulationClickListener() {
                    @Override
                    public void onInfoClick(View view, int position) {
                        try {
                            TrolleyItem infoItem = resultItems.get(position);
                            if (infoItem != null) {
                                // Non-combo items load stock info in the background behind a
                                // status view; combo items open the combo dialog directly.
                                if (!infoItem.getPromotionType().equalsIgnoreCase("COMBO")){
                                    StatusView(true, "Loading...");
                                    new StockInfo(infoItem).execute();
                                }
                                else{
                                    ComboDialog(infoItem);
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onUpdateClick(View view, int position, float qty, int nobox) {
                        try {
                            TrolleyItem updItem = resultItems.get(position);

                            if (updItem != null) {
                                StatusView(true, "Please Wait...");
                                final TrolleyItem finalUpdItem = updItem;
                                final float finalQty = qty;
                                final int finalNobox = nobox;
                                // The price load runs on an io thread. The SparseArray carries the
                                // outcome to the main thread: key 0 is the code ("0" success,
                                // "E-0006" failure) and key 1 is the message.
                                Observable.fromCallable(() -> {
                                    SparseArray<String> msgArray = new SparseArray<>();
                                    try {

                                        // The item's warehouse is overridden only when a current
                                        // warehouse with a non-empty code exists; otherwise the
                                        // item keeps its own.
                                        if ((curWH != null) && (!curWH.WH.isEmpty()))
                                        {
                                            finalUpdItem.setWH(curWH.WH);
                                        }
                                        GLOBAL_SESSION.LoadStockPrice(curActivity, APPID, MODULE, session.USERCODE, Utils.getMyVersion(curActivity), finalUpdItem, curDebtor);
                                        msgArray.put(0, "0");
                                        msgArray.put(1, "Done!!");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        msgArray.put(0, "E-0006");
                                        msgArray.put(1, ex.getMessage());
                                    }
                                    return msgArray;
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<SparseArray<String>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onNext(SparseArray<String> sparseArray) {
                                                // Clears the status view before any branch,
                                                // including error dialogs.
                                                StatusView(false, "");
                                                try {
                                                    String errorcode = Utils.Number_Map_String(sparseArray, 0);
                                                    String msg = Utils.Number_Map_String(sparseArray, 1);
                                                    if (!errorcode.isEmpty()) {
                                                        if (errorcode.equalsIgnoreCase("0")) {

                                                            PriceGrid selectGrid = LocalUtility.spg_PickLowestPrice(-1f, 0);

                                                            // An empty account price code falls back to
                                                            // PRICECODE ("01").
                                                            finalUpdItem.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);

                                                            // The new quantity and box count are set after the
                                                            // price load and before CalculatePrice, so the price
                                                            // and line total reflect the edited amounts.
                                                            finalUpdItem.setQuantity(finalQty);
                                                            finalUpdItem.setNOOFBOX(finalNobox);

                                                            TrolleyItem curTrolley = LocalUtility.CalculatePrice(finalUpdItem);
                                                            LocalUtility.CalculateLineTotal(curTrolley);

                                                            // A status view is shown again while the trolley is
                                                            // re-validated against the chosen grid.
                                                            StatusView(true, "Re-Valuate Trolley");
                                                            ValidateTrolleyStock(curTrolley, selectGrid, true);

                                                        } else {
                                                            ErrorDialog(msg);
                                                        }
                                                    } else {
                                                        ErrorDialog(msg);
                                                    }
                                                } catch (Exception ex) {
                                                    ErrorDialog(ex.getMessage());
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // Exceptions thrown inside the callable are already
                                                // turned into E-0006, so only failures outside that
                                                // try reach here.
                                                FatalError("EX", e.getMessage());
                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            else{
                RecyclerTrolleyAdapter adapter = new RecyclerTrolleyAdapter(curActivity, this.resultItems, VATIND);
                this.listDoc.setAdapter(adapter);

                adapter.setOnDeleteClickListner((view, position) -> {
                    try {
                        TrolleyItem delItem = resultItems.get(position);
                        if (delItem != null) {
                            if (!delItem.getStockCode().isEmpty()) {
                                DeleteTrolley(delItem, false);
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                adapter.setOnEditClickListner((view, position) -> {
                    try {
                        TrolleyItem editItem = resultItems.get(position);
                        if (editItem != null) {
                            if (!editItem.getStockCode().isEmpty()) {
                                // Stock type "H" lines and voucher lines (non-empty PIN) are never
                                // editable.
                                if (editItem.getStockType().equalsIgnoreCase("H"))
                                {
                                    Utils.MessageDialog(curActivity, "Oops", "Item Cannot be Edited!!", 1).show();
                                }
                                else {
                                    if (editItem.getPin().isEmpty()) {
                                        EditItem(editItem, true);
                                    } else {
                                        Utils.MessageDialog(curActivity, "Oops", "You can not edit Voucher!!", 1).show();
                                    }
                                }
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });

                // On phones, info always opens the combo dialog, whatever the promotion type.
                adapter.setOnInfoClickListner((view, position) -> {
                    try {
                        TrolleyItem infoItem = resultItems.get(position);
                        if (infoItem != null) {
                            ComboDialog(infoItem);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });
            }
            // Toggles the list or empty view by whether any trolley items were loaded.
            ShowRecords(!this.resultItems.isEmpty());

            this.edtStockcode.findFocus();
        }
        else{
            // Without a rep the caller receives Status "1" with a message, under RESULT_OK, and
            // this activity finishes.
            Intent retIntent = new Intent();
            retIntent.putExtra("Status", "1");
            retIntent.putExtra("MSG", "Please Select Valid Rep.");
            setResult(RESULT_OK, retIntent);
            curActivity.finish();
        }
    }

}
