/*
 * Binds debtor transactions into three-line RecyclerView rows. The details form the title, the
 * body holds the date plus the document and reference numbers when present, and the bottom line
 * shows a signed, coloured amount. The context supplies the colours, and a tap reports the row
 * position to the ClickListener set through setOnClickListner.
 */
package com.solrinix.gentill.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBTxan;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerDEBTxanAdapter extends RecyclerView.Adapter<RecyclerDEBTxanAdapter.CustomViewHolder> {
    private ClickListener clickListener;
    private final List<DEBTxan> feedItemList;
    /**
     * Used only to resolve the green and red colours of the amount.
     */
    private final Context mContext;

    public RecyclerDEBTxanAdapter(Context context, List<DEBTxan> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The row is inflated without a parent, so full-width params are applied here.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_3_lines, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, int i) {
        try {
                DEBTxan oRec = feedItemList.get(i);
                StringBuilder sbDetails = new StringBuilder();
                // The date line is always present; the DocNo and Reference lines follow only when
                // they are non-empty.
                sbDetails.append("Date: <b>" + oRec.TranDate + "</b><br>");

                if (!oRec.DocNo.isEmpty()) {
                    sbDetails.append("Document#: <b>" + oRec.DocNo + "</b><br>");
                }
                if (!oRec.Reference.isEmpty()) {
                    sbDetails.append("Ref#: <b>" + oRec.Reference + "</b><br>");
                }
                // Only an exact, case-sensitive "D" counts as a debit and shows +amount in green;
                // any other value, "d" included, shows -amount in red. For example, Amount 150
                // with DrCr "C" shows a minus sign before Utils.formatDecimal(150).
                if(oRec.DrCr.equals("D")) {
                    String finalDetails = "<b>+" + Utils.formatDecimal(oRec.Amount) + "</b>";
                    customViewHolder.edtBottomLine.setText(Html.fromHtml(finalDetails));
                    customViewHolder.edtBottomLine.setTextColor(this.mContext.getResources().getColor(R.color.colorGreen));
                }
                else {
                    String finalDetails = "<b>-" + Utils.formatDecimal(oRec.Amount) + "</b>";
                    customViewHolder.edtBottomLine.setText(Html.fromHtml(finalDetails));
                    customViewHolder.edtBottomLine.setTextColor(this.mContext.getResources().getColor(R.color.colorRed));
                }
                customViewHolder.edtBody.setText(Html.fromHtml(sbDetails.toString()));
                customViewHolder.edtTitle.setText(Html.fromHtml("<b>" + oRec.Details + "<b>"));
                // Passes the bind-time index i; clickListener must be set before rows are tapped.
                customViewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        } catch (Exception ex) {
            // Bind errors are only logged, so a row may keep text from the item it showed before
            // it was recycled.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Non-static, so each holder keeps a reference to its adapter; it caches the three text views
     * once.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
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
