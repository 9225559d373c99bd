/*
 * Adapts a list of PROMO_VARIANT_PRICE rows to RecyclerView cards. onCreateViewHolder inflates the
 * select_card layout, CustomViewHolder caches its title and body views, and onBindViewHolder fills
 * them with HTML-formatted quantity bands and prices for the row at the given position. Binding
 * errors are caught and shown as a long toast through the context passed to the constructor.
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
import com.solrinix.genesis_core.model.PROMO_VARIANT_PRICE;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerPromoVariantAdapter extends RecyclerView.Adapter<RecyclerPromoVariantAdapter.CustomViewHolder>
{
    /**
     * Held by reference and read on every bind; getItemCount treats null as an empty list.
     */
    private final List<PROMO_VARIANT_PRICE> feedItemList;
    private final Context mContext;

    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView edtTitle;
        protected TextView edtBody;

        public CustomViewHolder(View v)
        {
            super(v);
            this.edtTitle = v.findViewById(R.id.txtTitle);
            this.edtBody = v.findViewById(R.id.txtBody);

        }
    }

    public RecyclerPromoVariantAdapter(Context contex, List<PROMO_VARIANT_PRICE> feedItemList)
    {
        this.feedItemList = feedItemList;
        this.mContext = contex;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        // Inflated without a parent, so the layout's own root parameters are not applied; the next
        // lines set full width and content height explicitly.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        return new RecyclerPromoVariantAdapter.CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i)
    {
        try
        {
            PROMO_VARIANT_PRICE feedItem = feedItemList.get(i);

            String editbody="";
            // Both ends of the quantity band are rounded to whole numbers, e.g. FROMQTY 2.5 and
            // TOQTY 9.4 display as 3 - 9.
            editbody = editbody + "QTY. : <b>" +  Math.round(feedItem.FROMQTY) + "</b> - <b>" +  Math.round(feedItem.TOQTY) + "</b><br>";
            editbody = editbody + "Excl. : <b>" + Utils.formatDecimal(feedItem.PRICEEXCL) +"</b><br>";
            editbody = editbody + "Incl. : <b>" + Utils.formatDecimal(feedItem.PRICEINCL) +"</b><br>";

            customViewHolder.edtBody.setText(Html.fromHtml(editbody));
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.VARIANTPROMO + " - <b>" +  feedItem.VARIANTCODE + "<b>"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception from reading the row or formatting its values reaches the user as a
            // long toast carrying the exception message.
            Toast toast = Toast.makeText(mContext,"Error:" + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public int getItemCount()
    {
        return (null != feedItemList ? feedItemList.size() : 0);
    }
}
