/*
 * Shows each trolley line as a tablet row, with an HTML description, a line total, and quantity
 * and box editors that have plus and minus buttons. Most binding work is posted to a main-looper
 * Handler. That work reads the item at the bound position, picks VAT-inclusive or VAT-exclusive
 * prices, builds the description and sets which controls are usable. Every edit path (hardware
 * Enter, IME Done and the four step buttons) computes a new quantity and box count and passes both
 * to ManipulationClickListener.onUpdateClick; the adapter never changes the list itself. Delete
 * and info taps are forwarded by position, and both listeners are called without a null check, so
 * they need to be registered before rows are used.
 */
package com.solrinix.gentill.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.R;

import java.util.List;
import java.util.Objects;

public class RecyclerTrolleyTabletAdapter extends RecyclerView.Adapter<RecyclerTrolleyTabletAdapter.CustomViewHolder> {

    /**
     * "I" selects inclusive prices and "E" exclusive ones. It is compared trimmed and
     * case-insensitively, so it must be non-null. Any other value keeps the inclusive defaults set
     * in the bind.
     */
    private final String VATIndicator;
    /**
     * Held by reference. The positions handed to the listeners index into this list.
     */
    private final List<TrolleyItem> feedItemList;
    private final Context mContext;
    /**
     * Called from the delete button of every non-COMBO row. Set through setOnDeleteClickListner.
     */
    private DeleteClickListener deleteClickListener;
    /**
     * Receives every quantity and box change and every info tap. It is the only channel through
     * which row edits leave the adapter.
     */
    private ManipulationClickListener manipulationClickListener;

    public RecyclerTrolleyTabletAdapter(Context context, List<TrolleyItem> feedItemList, String VATIndicator) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.VATIndicator = VATIndicator;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating without a parent drops the root's layout params, so the next line supplies
        // full width and wrap-content height explicitly.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trolley_item_till_table, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        try {

            // Hidden synchronously. The posted block re-shows it only for non-COMBO rows, once
            // that block runs.
            customViewHolder.btnDelete.setVisibility(View.GONE);

            // Everything below runs on a later main-thread message, after onBindViewHolder has
            // returned. It uses the position captured at bind time. The surrounding try only
            // guards the code up to the post; exceptions inside run() are not caught by it.
            Handler bindHandler=new Handler(Looper.getMainLooper());
            bindHandler.post(new Runnable() {
                @Override
                public void run() {

                    TrolleyItem trolleyItem = feedItemList.get(position);

                    String _UNIT="";
                    // Inclusive values are the defaults. Only the "E" branch changes them, because
                    // the "I" branch reassigns the same getters.
                    float unitPrice = trolleyItem.getIncl();
                    float lineTotal = trolleyItem.getLineTotalIncl();

                    if (VATIndicator.trim().equalsIgnoreCase("I")){
                        lineTotal=  trolleyItem.getLineTotalIncl();
                        unitPrice = trolleyItem.getIncl();

                    } else if (VATIndicator.trim().equalsIgnoreCase("E")){
                        lineTotal=  trolleyItem.getLineTotalExcl();
                        unitPrice = trolleyItem.getExcl();
                    }


                    _UNIT="Unit " + Utils.formatWeight(trolleyItem.getUnits()) + " <font size=2 ><big><b> @ " + Utils.formatDecimal(unitPrice) + "<b></big></font>";

                    String Description = "";

                    // A non-empty link code replaces the stock code in the description heading.
                    String _StockCode=trolleyItem.getStockCode();
                    if (!trolleyItem.getLinkCode().isEmpty()){
                        _StockCode=trolleyItem.getLinkCode();
                    }

                    // The quantity is rounded to the item's own number of decimal places before it
                    // is formatted into the quantity field.
                    float qtyData=Utils.sg_RoundTo(trolleyItem.getQuantity(),trolleyItem.getQtyDecimal());

                    customViewHolder.edtQty.setText(Utils.formatWeight(qtyData));
                    customViewHolder.edtBox.setText(String.valueOf(trolleyItem.getNOOFBOX()));


                    // With a code the heading reads "<b>CODE</b> - description". Without one, the
                    // whole description is bolded instead.
                    if (!_StockCode.isEmpty()) {
                        Description = "<b>" + _StockCode + "</b> - " + trolleyItem.getDescription1().trim();
                    } else {
                        Description+="<b>" + trolleyItem.getDescription1().trim() + "</b>";
                    }

                    if (!trolleyItem.getBarcode().isEmpty())
                        Description+="<br>BARCODE: <b>" + trolleyItem.getBarcode() + "</b>";

                    //TILE
                    customViewHolder.vwBox.setVisibility(View.GONE);
                    // The box editor is hidden first, so a recycled holder from a tile row does
                    // not keep it. Tile rows re-show it and add the tile size (when present) and
                    // square meters per box.
                    if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                        customViewHolder.vwBox.setVisibility(View.VISIBLE);
                        if (!trolleyItem.getTILESIZE().isEmpty())
                            Description += "<br>TILE SIZE: <b>" + trolleyItem.getTILESIZE() + "</b>";
                        Description += "<br>Square Meters per Box: <b>" + trolleyItem.getSQMBOX() + "</b>";
                    }

                    if (!"".isEmpty()) {
                        Description += "<br>" + _UNIT;
                    }

                    Description += "<br>";
                    // Only whole multiples of FreePerQty earn free stock. Example: quantity 7,
                    // FreePerQty 3 and FreeStockQty 1 give floor(2.33) = 2, so 2 free. The line is
                    // shown only when a free description exists and the result is positive.
                    int factor=(int)(Math.floor(trolleyItem.getQuantity() / trolleyItem.getFreePerQty()));
                    float _FQuantity = factor * trolleyItem.getFreeStockQty();

                    if (!trolleyItem.getFreeDescription01().isEmpty()) {
                        if (_FQuantity>0) Description += "<br><small><small><font color=#00fc00 size=2>** [" + Utils.formatWeight(_FQuantity) + "] FREE **</font> " + trolleyItem.getFreeDescription01() + "</small></small>";
                    }

                    if (!trolleyItem.getPriceCode().isEmpty())
                        Description+="<br>Price Code: <b>" + trolleyItem.getPriceCode() + "</b>";

                    // Shows the unit price chosen by the VAT indicator, not the line total.
                    Description += "<br>Price: <b>" + Utils.formatDecimal(unitPrice) + "</b>";
                    if (trolleyItem.getUnits()>0) Description+="<br>Unit: <b>" + trolleyItem.getUnits() + "</b>";

                    if (trolleyItem.getPromotion().equalsIgnoreCase("Y")) {

                        // The switch is case-sensitive, unlike the equalsIgnoreCase checks
                        // elsewhere. "C" gives Contract, "D" gives Deal, and every other type,
                        // COMBO included, gets the generic Promotion label.
                        switch (trolleyItem.getPromotionType()) {
                            case "C":
                                Description += "<br>Promotion: <b>Contract [" + trolleyItem.getPromotionNo() + "]</b>";
                                break;
                            case "D":
                                Description += "<br>Promotion: <b>Deal [" + trolleyItem.getPromotionNo() + "]</b>";
                                break;
                            default:
                                Description += "<br>Promotion: <b>Promotion [" + trolleyItem.getPromotionNo() + "]</b>";
                                break;
                        }
                    }

                    // The single-argument fromHtml renders the b, br, small, big and font tags
                    // built above into styled text.
                    customViewHolder.edtDesc.setText(Html.fromHtml(Description));
                    customViewHolder.edtCost.setText(Html.fromHtml(Utils.formatDecimal(lineTotal)));



                    // The sale icon sits above the cost text and is shown only for promotion rows.
                    if (trolleyItem.getPromotion().equalsIgnoreCase("Y"))
                        customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null,mContext.getResources().getDrawable(R.drawable.icons8_sale_48px_2), null, null);
                    else
                        customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    // COMBO rows are read-only. Both editors and their plus and minus buttons are
                    // disabled and the info button replaces delete. Other rows are editable only
                    // when getEditable() is "Y".
                    if (!trolleyItem.getPromotionType().equalsIgnoreCase("COMBO")) {
                        // For non-COMBO rows the step buttons are enabled whatever getEditable
                        // returns. Only typing into the two fields depends on that flag.
                        customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                        customViewHolder.btnInfo.setVisibility(View.GONE);
                        customViewHolder.btnBoxAdd.setEnabled(true);
                        customViewHolder.btnBoxMinus.setEnabled(true);
                        customViewHolder.btnQtyAdd.setEnabled(true);
                        customViewHolder.btnQtyMinus.setEnabled(true);

                        // With "Y" both fields accept keyboard input. Otherwise values can change
                        // only through the plus and minus buttons.
                        if (trolleyItem.getEditable().equalsIgnoreCase("Y")){
                            customViewHolder.edtBox.setEnabled(true);
                            customViewHolder.edtBox.setFocusable(true);
                            customViewHolder.edtBox.setFocusableInTouchMode(true);

                            customViewHolder.edtQty.setEnabled(true);
                            customViewHolder.edtQty.setFocusable(true);
                            customViewHolder.edtQty.setFocusableInTouchMode(true);
                        } else {
                            customViewHolder.edtBox.setEnabled(false);
                            customViewHolder.edtBox.setFocusable(false);
                            customViewHolder.edtBox.setFocusableInTouchMode(false);

                            customViewHolder.edtQty.setEnabled(false);
                            customViewHolder.edtQty.setFocusable(false);
                            customViewHolder.edtQty.setFocusableInTouchMode(false);
                        }


                    } else {
                        customViewHolder.btnInfo.setVisibility(View.VISIBLE);
                        customViewHolder.btnDelete.setVisibility(View.GONE);
                        customViewHolder.btnBoxAdd.setEnabled(false);
                        customViewHolder.btnBoxMinus.setEnabled(false);
                        customViewHolder.btnQtyAdd.setEnabled(false);
                        customViewHolder.btnQtyMinus.setEnabled(false);

                        customViewHolder.edtBox.setEnabled(false);
                        customViewHolder.edtBox.setFocusable(false);
                        customViewHolder.edtBox.setFocusableInTouchMode(false);

                        customViewHolder.edtQty.setEnabled(false);
                        customViewHolder.edtQty.setFocusable(false);
                        customViewHolder.edtQty.setFocusableInTouchMode(false);
                    }

                    // Listeners are reassigned on every bind, so a recycled holder reports this
                    // bind's position and item rather than an earlier one.
                    customViewHolder.btnDelete.setOnClickListener(view -> deleteClickListener.onItemClick(view, position));

                    customViewHolder.btnInfo.setOnClickListener(view -> manipulationClickListener.onInfoClick(view,position));

                    // Only the ACTION_DOWN of Enter is handled and consumed; other keys return
                    // false and reach the field normally. Both fields are re-read, so the box
                    // count sent reflects whatever the user typed, and non-tile items pass both
                    // values through unchanged.
                    customViewHolder.edtBox.setOnKeyListener((view, i, keyEvent) -> {
                        float _NQTY;
                        int _NLBOX;

                        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {

                            try {
                                // Parse failures and other exceptions are caught below and shown
                                // as a dialog titled with the item's description. In that case no
                                // update is sent.
                                _NQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.edtQty.getText()).toString());
                                _NLBOX = Utils.String2Int(Objects.requireNonNull(customViewHolder.edtBox.getText()).toString());

                                // For tile items a nonzero quantity takes precedence, and the box
                                // count is recomputed from it. Only a zero quantity lets a typed
                                // box count drive the quantity.
                                if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                    //SQM BOX
                                    float _SQMBOX = trolleyItem.getSQMBOX();

                                    if (_NQTY!=0){
                                        // Boxes are rounded up so the quantity is always covered.
                                        // For example, quantity 2.5 with SQMBOX 1.44 gives 1.736,
                                        // which becomes 2 boxes, and the quantity becomes 2 * 1.44
                                        // = 2.88.
                                        _NLBOX = (int) Math.ceil(_NQTY / _SQMBOX);
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    } else if (_NLBOX!=0) {
                                        // Example: quantity 0, boxes 3 and SQMBOX 1.44 give 4.32.
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    }
                                }

                                // The listener receives the derived values; this row's fields are
                                // not rewritten here.
                                manipulationClickListener.onUpdateClick(view, position, _NQTY, _NLBOX);

                            } catch (Exception ex) {
                                Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                            }

                            return true;
                        }

                        return false;
                    });

                    // The IME Done action on the soft keyboard runs the same calculation as the
                    // Enter key listener above. Any other editor action returns false.
                    customViewHolder.edtBox.setOnEditorActionListener((textView, i, keyEvent) -> {
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            float _NQTY;
                            int _NLBOX;

                            try {

                                _NQTY = Utils.String2Float(customViewHolder.edtQty.getText().toString());
                                _NLBOX = Utils.String2Int(customViewHolder.edtBox.getText().toString());

                                if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {

                                    //SQM BOX
                                    float _SQMBOX = trolleyItem.getSQMBOX();

                                    if (_NQTY!=0){
                                        _NLBOX = (int) Math.ceil(_NQTY / _SQMBOX);
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    } else if (_NLBOX!=0) {
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    }
                                }

                                manipulationClickListener.onUpdateClick(textView, position, _NQTY, _NLBOX);

                            } catch (Exception ex) {
                                Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                            }

                            return true;
                        }

                        return false;
                    });

                    // Steps the typed box count up by one. Tile items get quantity = boxes ×
                    // SQMBOX, for example 2 → 3 boxes, 3 × 1.44 = 4.32. For non-tile items the
                    // quantity stays 0 and only the box count is meaningful.
                    customViewHolder.btnBoxAdd.setOnClickListener(view -> {
                        float _NQTY=0;
                        int _NLBOX;

                        try {
                            _NLBOX = Utils.String2Int(Objects.requireNonNull(customViewHolder.edtBox.getText()).toString());
                            _NLBOX=_NLBOX + 1;

                            if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                //SQM BOX
                                float _SQMBOX = trolleyItem.getSQMBOX();

                                // A zero box count leaves the quantity at 0 rather than computing
                                // 0 × SQMBOX.
                                if (_NLBOX!=0){
                                    _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                }
                            }

                            manipulationClickListener.onUpdateClick(view, position, _NQTY, _NLBOX);
                        } catch (Exception ex) {
                            Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                        }
                    });

                    // Steps the box count down by one, with no lower bound in this code. From 0
                    // boxes it sends -1, and for tiles with SQMBOX 1.44 a quantity of -1.44.
                    customViewHolder.btnBoxMinus.setOnClickListener(view -> {
                        float _NQTY=0;
                        int _NLBOX;

                        try {
                            _NLBOX = Utils.String2Int(Objects.requireNonNull(customViewHolder.edtBox.getText()).toString());
                            _NLBOX=_NLBOX - 1;

                            if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                //SQM BOX
                                float _SQMBOX = trolleyItem.getSQMBOX();
                                if (_NLBOX!=0){
                                    _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                }
                            }

                            manipulationClickListener.onUpdateClick(view, position, _NQTY, _NLBOX);
                        }catch (Exception ex) {
                            Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                        }
                    });

                    // Hardware Enter on the quantity field. It uses the same quantity-first tile
                    // rule as the box field's Enter handler.
                    customViewHolder.edtQty.setOnKeyListener((view, i, keyEvent) -> {
                        float _NQTY;
                        int _NLBOX;

                        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                            try {

                                // Both fields are read, so a pending box edit is also sent with
                                // the quantity change.
                                _NQTY = Utils.String2Float(customViewHolder.edtQty.getText().toString());
                                _NLBOX = Utils.String2Int(customViewHolder.edtBox.getText().toString());

                                if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                    //SQM BOX
                                    float _SQMBOX = trolleyItem.getSQMBOX();

                                    if (_NQTY!=0){
                                        _NLBOX = (int) Math.ceil(_NQTY / _SQMBOX);
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    } else if (_NLBOX!=0) {
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    }
                                }

                                manipulationClickListener.onUpdateClick(view, position, _NQTY, _NLBOX);

                            } catch (Exception ex) {
                                Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                            }

                            return true;
                        }

                        return false;
                    });


                    // Soft keyboard Done on the quantity field. It mirrors the Enter handler just
                    // above.
                    customViewHolder.edtQty.setOnEditorActionListener((textView, i, keyEvent) -> {
                        if (i == EditorInfo.IME_ACTION_DONE) {

                            float _NQTY;
                            int _NLBOX;

                            try {

                                _NQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.edtQty.getText()).toString());
                                _NLBOX = Utils.String2Int(Objects.requireNonNull(customViewHolder.edtBox.getText()).toString());

                                if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                    //SQM BOX
                                    float _SQMBOX = trolleyItem.getSQMBOX();

                                    if (_NQTY!=0){
                                        _NLBOX = (int) Math.ceil(_NQTY / _SQMBOX);
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    } else if (_NLBOX!=0) {
                                        _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                    }
                                }

                                manipulationClickListener.onUpdateClick(textView, position, _NQTY, _NLBOX);

                            } catch (Exception ex) {
                                Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                            }

                            return true;
                        }

                        return false;
                    });


                    // Adds one unit to the typed quantity. Tile items round up to whole boxes:
                    // quantity 2 becomes 3, 3 / 1.44 = 2.08 gives 3 boxes, and the quantity
                    // becomes 4.32. Non-tile items send a box count of 0.
                    customViewHolder.btnQtyAdd.setOnClickListener(view -> {
                        float _NQTY;
                        int _NLBOX=0;

                        try {
                            _NQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.edtQty.getText()).toString());
                            _NQTY=_NQTY + 1;

                            if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                //SQM BOX
                                float _SQMBOX = trolleyItem.getSQMBOX();

                                if (_NQTY!=0){
                                    _NLBOX = (int) Math.ceil(_NQTY / _SQMBOX);
                                    _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                }
                            }

                            manipulationClickListener.onUpdateClick(view, position, _NQTY, _NLBOX);
                        } catch (Exception ex) {
                            Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                        }
                    });

                    // Subtracts one from the typed quantity, with the same tile rounding as plus.
                    // Example with SQMBOX 1: quantity 3 becomes 2, giving 2 boxes and quantity 2.
                    // When the result is exactly 0, the box count sent is 0.
                    customViewHolder.btnQtyMinus.setOnClickListener(view -> {
                        float _NQTY;
                        int _NLBOX=0;

                        try {
                            _NQTY = Utils.String2Float(Objects.requireNonNull(customViewHolder.edtQty.getText()).toString());
                            _NQTY=_NQTY - 1;

                            if (trolleyItem.getTileItem().equalsIgnoreCase("Y")) {
                                //SQM BOX
                                float _SQMBOX = trolleyItem.getSQMBOX();
                                if (_NQTY!=0){
                                    _NLBOX = (int) Math.ceil( _NQTY / _SQMBOX);
                                    _NQTY = Utils.sg_RoundTo(_NLBOX * _SQMBOX, 3);
                                }
                            }

                            manipulationClickListener.onUpdateClick(view, position, _NQTY, _NLBOX);
                        }catch (Exception ex) {
                            Utils.MessageDialog(mContext,"Error: "+ trolleyItem.getDescription1(),ex.getMessage(),1).show();
                        }
                    });

                    // The cost text is green only for a positive line total; zero or negative
                    // totals stay black.
                    customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    if (lineTotal > 0) {
                        customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(R.color.colorGreenLight));
                    } else {
                        customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Error:"+ ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        return (this.feedItemList != null) ? this.feedItemList.size() : 0;
    }

    /**
     * Replaces any earlier listener. Rows bound afterwards pick up the new one through the field
     * when they are tapped.
     */
    public void setOnDeleteClickListner(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public void setOnManipulationClickListener(ManipulationClickListener manipulationClickListener) {
        this.manipulationClickListener = manipulationClickListener;
    }

    public interface DeleteClickListener {

        void onItemClick(View v, int pos);
    }

    /**
     * pos is the adapter position captured when the row was bound. qty and box are the
     * already-derived new values, which the implementer applies to the trolley and redraws.
     */
    public interface ManipulationClickListener{
        void onUpdateClick(View v, int pos, float qty, int box);

        void onInfoClick(View v, int pos);
    }

    public interface EditClickListener {

        void onItemClick(View v, int pos);
    }


    /**
     * Looks up every child view once per inflated row, so rebinding only sets text, state and
     * listeners.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtDesc;
        TextView edtCost;
        TextInputEditText edtQty;
        TextInputEditText edtBox;
        View vwQty;
        View vwBox;
        ImageButton btnDelete;
        ImageButton btnInfo;
        ImageButton btnBoxAdd;
        ImageButton btnBoxMinus;
        ImageButton btnQtyAdd;
        ImageButton btnQtyMinus;

        CustomViewHolder(View view) {
            super(view);
            this.edtCost = view.findViewById(R.id.txtCost);
            this.edtDesc = view.findViewById(R.id.txtDesc);
            this.edtQty = view.findViewById(R.id.txtQty);
            this.edtBox = view.findViewById(R.id.txtNoBox);
            this.vwQty = view.findViewById(R.id.vwQty);
            this.vwBox = view.findViewById(R.id.vwBox);
            this.btnDelete = view.findViewById(R.id.btnDelete);
            this.btnInfo = view.findViewById(R.id.btnInfo);
            this.btnBoxAdd = view.findViewById(R.id.btnBoxAdd);
            this.btnBoxMinus = view.findViewById(R.id.btnBoxMinus);
            this.btnQtyAdd = view.findViewById(R.id.btnQtyAdd);
            this.btnQtyMinus = view.findViewById(R.id.btnQtyMinus);
        }
    }

}
