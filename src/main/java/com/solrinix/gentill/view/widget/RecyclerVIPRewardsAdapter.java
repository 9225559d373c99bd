/*
 * Shows VIP reward detail rows as cards. Each card has a title of the reward code with its stock
 * or link code, and an HTML body listing the description, quantity range and points. Binding reads
 * the item at the bound position directly, and any exception during binding is reported as a long
 * toast instead of propagating.
 */
package com.solrinix.gentill.view.widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.POSVIPRewardDet;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerVIPRewardsAdapter extends RecyclerView.Adapter<RecyclerVIPRewardsAdapter.CustomViewHolder> {

    private final List<POSVIPRewardDet> feedItemList;
    private final Context mContext;

    public RecyclerVIPRewardsAdapter(Context context, List<POSVIPRewardDet> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating without a parent drops the XML root's layout params, so full width and
        // wrap-content height are set on the next line.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_card, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        try {
            String description;
            POSVIPRewardDet posv = feedItemList.get(i);

            description = "" ;
            // The description is bolded, followed by a blank line, only when non-empty. Otherwise
            // the body starts with the quantity range.
            if (!posv.DESCRIPTION1.isEmpty()) description+= "<b>" + posv.DESCRIPTION1 + "</b><br><br>";
            // Both bounds are rounded to the nearest whole number, so FROMQTY 2.5 displays as 3.
            description += "QTY. : <b>" + (Math.round(posv.FROMQTY)) + "</b> - <b>" + (Math.round(posv.TOQTY)) + "</b><br>";
            description += "Points : <b>" + Utils.sg_RoundTo(posv.Points, 0) + "</b><br>";

            customViewHolder.edtBody.setText(Html.fromHtml(description));
            String _STOCKCODE = posv.STOCKCODE;
            // A non-empty link code replaces the stock code in the title.
            if (!posv.LINKCODE.isEmpty()) _STOCKCODE = posv.LINKCODE;

            customViewHolder.edtTitle.setText(Html.fromHtml( posv.RewardCode + " - <b>" + _STOCKCODE + "<b>"));

        }catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return (this.feedItemList != null) ? this.feedItemList.size() : 0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }
}
