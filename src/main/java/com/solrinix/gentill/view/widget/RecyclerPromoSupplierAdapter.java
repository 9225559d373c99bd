/*
 * Lists the suppliers tied to promotional contracts as read-only cards. onCreateViewHolder
 * inflates a card and CustomViewHolder caches its title and body views. onBindViewHolder clears
 * the body and sets the title to the contract number and the supplier account. The constructor's
 * context is used only to toast binding errors.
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

import com.solrinix.genesis_core.model.PROMO_CONTRACT_SUPPLIER;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerPromoSupplierAdapter  extends RecyclerView.Adapter<RecyclerPromoSupplierAdapter.CustomViewHolder> {
    private final List<PROMO_CONTRACT_SUPPLIER> feedItemList;
    /**
     * Held only for the error toast.
     */
    private final Context context;

    public RecyclerPromoSupplierAdapter(Context context, List<PROMO_CONTRACT_SUPPLIER> feedItemList) {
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
        // If the list lookup or title step throws, the error is printed and toasted to the user.
        try{
            PROMO_CONTRACT_SUPPLIER feedItem = feedItemList.get(i);

            String description = "";
            // The body is set to empty text on every bind, so a recycled card does not keep a body
            // from another row.
            customViewHolder.edtBody.setText(Html.fromHtml(description));

            String sTitle = feedItem.ACCOUNT;

            // The title reads "CPRNO - ACCOUNT", with the account in bold.
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.CPRNO + " - <b>" +  sTitle    + "<b>"));
        }catch(Exception ex){
            ex.printStackTrace();
            Toast.makeText(context, "Error:" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // Zero items when the list is null.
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
