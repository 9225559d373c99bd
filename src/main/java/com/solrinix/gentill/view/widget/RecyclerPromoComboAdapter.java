/*
 * Shows promotional combo prices as read-only cards with no click handling. onCreateViewHolder
 * inflates a card and CustomViewHolder caches its title and body views. onBindViewHolder fills the
 * body with an optional bold description and both selling prices. It fills the title with the
 * combo number and the most specific item code that is set. The context given to the constructor
 * is used only to toast errors raised while binding.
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
import com.solrinix.genesis_core.model.PROMO_COMBO_PRICE;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerPromoComboAdapter  extends RecyclerView.Adapter<RecyclerPromoComboAdapter.CustomViewHolder> {
    private final List<PROMO_COMBO_PRICE> feedItemList;
    /**
     * Used only for the error toast in onBindViewHolder.
     */
    private final Context context;

    public RecyclerPromoComboAdapter(Context context, List<PROMO_COMBO_PRICE> feedItemList) {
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
        // A failure is both printed and shown to the user as a long toast with the exception
        // message, and the later setters for this card are skipped.
        try{
            PROMO_COMBO_PRICE feedItem = feedItemList.get(i);

            String description = "";
            // The description line, with a blank line after it, appears only when DESCRIPTION is
            // non-empty; the two prices always follow.
            if (!feedItem.DESCRIPTION.isEmpty())
               description += "<b>" + feedItem.DESCRIPTION   + "</b><br><br>";

            description += "Excl. : <b>" +  Utils.formatDecimal(feedItem.SELLEXCL) + "</b><br>";
            description += "Incl. : <b>" +  Utils.formatDecimal(feedItem.SELLINCL) + "</b><br>";

            customViewHolder.edtBody.setText(Html.fromHtml(description));

            // The code shown is chosen by precedence: VARIANTCODE if set, else LINKCODE, else
            // STOCKCODE; for example, link "L1" with variant "V1" shows "V1".
            String sTitle = feedItem.STOCKCODE;
            if (!feedItem.LINKCODE.isEmpty())
               sTitle = feedItem.LINKCODE    ;
            if (!feedItem.VARIANTCODE.isEmpty())
               sTitle = feedItem.VARIANTCODE;

            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.COMBONO + " - <b>" +  sTitle    + "<b>"));
        }catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(context, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 items.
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
