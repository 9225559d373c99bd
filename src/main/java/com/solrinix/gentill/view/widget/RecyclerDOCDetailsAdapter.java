/*
 * Binds document detail lines into three-line RecyclerView rows showing the item code and
 * description, a whole-number quantity and the line total. A tap reports the row position to the
 * ClickListener set through setOnClickListner.
 */
package com.solrinix.gentill.view.widget;

import android.annotation.SuppressLint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerDOCDetailsAdapter extends RecyclerView.Adapter<RecyclerDOCDetailsAdapter.CustomViewHolder> {
    private ClickListener clickListener;
    private final List<DOCDetails> feedItemList;

    public RecyclerDOCDetailsAdapter(List<DOCDetails> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating without a parent drops the layout's own params, so full-width params are set
        // here.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_3_lines, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, int i) {
        try {
                DOCDetails oRec = feedItemList.get(i);
                // LINKCODE replaces STOCKCODE whenever it is non-empty; for example, STOCKCODE
                // "B7" with LINKCODE "P100" shows P100.
                String linkCode = oRec.STOCKCODE;
                if(!oRec.LINKCODE.isEmpty())
                    linkCode = oRec.LINKCODE;
                // Math.round turns the float into an int, rounding halves upwards, so 2.5 shows 3,
                // 2.4 shows 2 and -2.5 shows -2; fractional quantities lose their decimals.
                int Qty = Math.round(oRec.QUANTITY);
                // The total is LINETOTAL as stored, not recomputed from the quantity.
                String finalDetails = "Total: <b>"+Utils.formatDecimal(oRec.LINETOTAL) + "</b>";
                customViewHolder.edtBottomLine.setText(Html.fromHtml(finalDetails));
                String StrBody = "Quantity: <b>"+Qty + "</b><br>";
                customViewHolder.edtBody.setText(Html.fromHtml(StrBody));
                customViewHolder.edtTitle.setText(Html.fromHtml(linkCode + " - <b>" + oRec.DESCRIPTION1 + "<b>"));
                // Passes the bind-time index i; clickListener must be set before rows are tapped.
                customViewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        } catch (Exception ex) {
            // Bind errors are only logged, leaving the row partly filled.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Caches the three text views so binding does no lookups.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected TextView edtBottomLine;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);
        }
    }

    public void setOnClickListner(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(View v, int position);
    }
}
