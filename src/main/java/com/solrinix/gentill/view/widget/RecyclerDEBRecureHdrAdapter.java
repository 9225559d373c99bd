/*
 * Binds recurring debtor document headers into three-line RecyclerView rows. Each row shows the
 * document number with the name, or the account when the name is empty, a total chosen by the VAT
 * indicator, and the last generation date and time. A tap reports the row position to the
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
import com.solrinix.genesis_core.model.DEBRecureHdr;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerDEBRecureHdrAdapter extends RecyclerView.Adapter<RecyclerDEBRecureHdrAdapter.CustomViewHolder> {
    private ClickListener clickListener;
    private final List<DEBRecureHdr> feedItemList;
    private final String VAT_Indicator;

    public RecyclerDEBRecureHdrAdapter(List<DEBRecureHdr> feedItemList, String VAT_Indicator) {
        this.feedItemList = feedItemList;
        this.VAT_Indicator = VAT_Indicator;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the layout params are set here to make each row span the
        // full width.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_3_lines, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, int i) {
        try {
                DEBRecureHdr feedItemViewModel = feedItemList.get(i);
                StringBuilder Body = new StringBuilder();
                // "E" in any case shows TotalExcl; every other value shows TotalIncl followed by
                // an extra blank line.
                if (VAT_Indicator.equalsIgnoreCase("E")) {
                    Body.append("Total: <b>").append(Utils.formatDecimal(feedItemViewModel.TotalExcl)).append("</b><br>");
                } else {
                    Body.append("Total: <b>").append(Utils.formatDecimal(feedItemViewModel.TotalIncl)).append("</b><br><br/>");
                }
                String finalDetails = "<b>" + feedItemViewModel.LastGenDate + "</b> " + feedItemViewModel.LastGenTime;
                customViewHolder.edtBottomLine.setText(Html.fromHtml(finalDetails));
                customViewHolder.edtBody.setText(Html.fromHtml(Body.toString()));
                // Name is used unless it is empty; for example, DocNo "R5", an empty Name and
                // Account "ACC1" give "R5 - ACC1".
                customViewHolder.edtTitle.setText(Html.fromHtml(feedItemViewModel.DocNo + " - <b>" + (feedItemViewModel.Name.isEmpty() ? feedItemViewModel.Account : feedItemViewModel.Name) + "<b>"));
                // The bind-time index i is passed, and clickListener must be set before rows are
                // tapped.
                customViewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        } catch (Exception ex) {
            // A failing bind is only logged, so fields not yet set keep whatever the recycled
            // holder showed before.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Caches the three text views once per holder, so binding needs no lookups.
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
