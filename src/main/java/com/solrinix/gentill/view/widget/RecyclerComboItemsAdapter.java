/*
 * Feeds an AdapterView with combo promotion lines, one row per PROMO_COMBO_PRICE in the caller's
 * list. getView reuses or inflates the row and fills its cost, description and quantity. It passes
 * delete presses, with the row position, to the listener from setOnManipulationClickListner, which
 * must be set before rows are tapped. The VAT indicator given at construction picks inclusive or
 * exclusive prices.
 */
package com.solrinix.gentill.view.widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerComboItemsAdapter extends BaseAdapter {
    //define an interface
    public interface ManipulationClickListener {
        void onDeleteClick(View v, int position);
        void onUpdateClick(View v, int position, float Amount, int Quantity);
    }


    //create a manipulation click listener object
    private ManipulationClickListener manipulationClickListener;

    // set the listener
    public void setOnManipulationClickListner(ManipulationClickListener manipulationClickListener) {
        this.manipulationClickListener = manipulationClickListener;
    }
    private final Context mContext;
    /**
     * Kept as the caller's own list, so getCount and getView read whatever the caller has put in
     * it.
     */
    private final List<PROMO_COMBO_PRICE> feedItemList;
    private String VATIndicator;

    public RecyclerComboItemsAdapter(Context context, List<PROMO_COMBO_PRICE> feedItemList, String VATIndicator) {
        this.feedItemList = feedItemList;
        this.mContext = context;
        this.VATIndicator = VATIndicator;
    }

    @Override
    public int getCount() {
        return feedItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return feedItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes when earlier items are removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            // Only a null row view is inflated; a recycled one is refilled below.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.combo_trolley_item, null);
            }
            TextView txtCost  = view.findViewById(R.id.txtCost);
            TextView txtDesc  = view.findViewById(R.id.txtDesc);
            TextView txtQty  = view.findViewById(R.id.txtQty);
            Button btnDelete = view.findViewById(R.id.btnDelete);
            try {
                PROMO_COMBO_PRICE rec = this.feedItemList.get(position);
                // Defaults to the inclusive price: only "E", in any case and after trimming,
                // switches to SELLEXCL, and every other value shows SELLINCL.
                float Amount  = rec.SELLINCL;
                if(this.VATIndicator.trim().equalsIgnoreCase("I"))
                    Amount = rec.SELLINCL;
                else if(this.VATIndicator.trim().equalsIgnoreCase("E"))
                    Amount = rec.SELLEXCL;
                String strQty = "Qty. " + "<font size=2 ><big><b>" + Utils.formatWeight((Utils.sg_RoundTo(rec.QUANTITY, 3))) + "<b></big></font>";
                // Uses the first non-empty of LINKCODE, STOCKCODE and VARIANTCODE; for example, an
                // empty LINKCODE and STOCKCODE "A12" show A12, and if all three are empty the bold
                // part is blank.
                String linkStockCode = rec.LINKCODE;
                if(linkStockCode.isEmpty())
                    linkStockCode = rec.STOCKCODE;
                if(linkStockCode.isEmpty())
                    linkStockCode = rec.VARIANTCODE;
                txtQty.setText(Html.fromHtml(strQty));

                String strSave = "<b>" + linkStockCode + "</b>" + " - " + rec.DESCRIPTION.trim();
                txtDesc.setText(Html.fromHtml(strSave));
                String strAmount = Utils.formatDecimal(Amount);
                txtCost.setText(Html.fromHtml(strAmount));

                // Passes the position captured at bind time, so the listener gets the index this
                // row had when it was last drawn.
                btnDelete.setOnClickListener(view1 -> manipulationClickListener.onDeleteClick(view1, position));
                txtDesc.setTextColor(this.mContext.getResources().getColor(R.color.colorBlack));
                txtCost.setTextColor(this.mContext.getResources().getColor(R.color.colorBlack));
                txtQty.setTextColor(this.mContext.getResources().getColor(R.color.colorBlack));
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failure filling one row shows a toast, and that row is returned partly filled
                // rather than breaking the whole list.
                Toast.makeText(mContext, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

}
