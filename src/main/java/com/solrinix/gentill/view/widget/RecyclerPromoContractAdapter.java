/*
 * Shows contract price lines as read-only cards. onCreateViewHolder inflates a card and
 * CustomViewHolder caches its title and body views. onBindViewHolder writes an optional
 * description, the quantity band and both prices into the body. It titles the card with the
 * contract number and an item code. Exceptions while binding are printed and toasted through the
 * context passed to the constructor.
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
import com.solrinix.genesis_core.model.STKCprDet;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerPromoContractAdapter  extends RecyclerView.Adapter<RecyclerPromoContractAdapter.CustomViewHolder>  {
    private final List<STKCprDet> feedItemList;
    /**
     * Needed only to show the toast when binding fails.
     */
    private final Context context;

    public RecyclerPromoContractAdapter(Context context, List<STKCprDet> feedItemList) {
        this.feedItemList = feedItemList;
        this.context = context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        CustomViewHolder cvh;

        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_card, null);

        // Some attributes of layout were set
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        cvh = new CustomViewHolder(view);
        return cvh;
    } // onCreateViewHolder(ViewGroup parent, int viewType)

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        // Errors are printed and toasted; since the body is set before the title, a failure in the
        // title step leaves the body filled and the title stale.
        try{
            STKCprDet feedItem = feedItemList.get(i);

            String description = "";
            if (!feedItem.DESCRIPTION1.isEmpty())
               description += "<b>" + feedItem.DESCRIPTION1   + "</b><br><br>";

            // The band ends are rounded to whole numbers for display, so FROMQTY 1.4 and TOQTY 9.6
            // show as "1 - 10".
            description += "QTY. : <b>" +  Math.round(feedItem.FROMQTY) + "</b> - <b>" + Math.round(feedItem.TOQTY) + "</b><br>";
            description += "Excl. : <b>" +  Utils.formatDecimal(feedItem.PRICEEXCL) + "</b><br>";
            description += "Incl. : <b>" +  Utils.formatDecimal(feedItem.PRICEINCL) + "</b><br>";

            customViewHolder.edtBody.setText(Html.fromHtml(description));

            // LINKCODE replaces STOCKCODE whenever it is non-empty.
            String sTitle = feedItem.STOCKCODE;
            if (!feedItem.LINKCODE.isEmpty())
               sTitle = feedItem.LINKCODE    ;

            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.CPRNO + " - <b>" +  sTitle    + "<b>"));
        }catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(context, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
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
