/*
 * Lists SysSalesRep records as cards titled with rep code and name, with an optional
 * sales-category line in the body. A tap on a card is forwarded to the ClickListener registered
 * through setOnClickListner, together with the position captured when the card was bound.
 */
package com.solrinix.gentill.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerSysRepSelAdapter extends RecyclerView.Adapter<RecyclerSysRepSelAdapter.CustomViewHolder>
{
    private final List<SysSalesRep> feedItemList;
    private ClickListener clickListener;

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

    public RecyclerSysRepSelAdapter( List<SysSalesRep> feedItemList )
    {
        this.feedItemList = feedItemList;
    }

    public interface ClickListener
    {
        void onItemClick(View view, int position);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i)
    {
        // Reuses the same select_card layout as the promo variant list; width is forced to match
        // the parent because the view is inflated without one.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i)
    {
        try
        {
            SysSalesRep feedItem = feedItemList.get(i);

            String categoryInfo = "";
            // Both null and empty categories leave the body blank, so a recycled card never keeps
            // the previous rep's category.
            if (feedItem.SalesCategory != null && !feedItem.SalesCategory.isEmpty())
            {
                categoryInfo = "Sales Category: <b>" + feedItem.SalesCategory + "</b><br>";
            }

            customViewHolder.edtBody.setText(Html.fromHtml(categoryInfo));
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.RepCode + " - <b>" + feedItem.RepName + "<b>"));

            // Rebinding replaces the previous listener, so a recycled card reports the position it
            // was last bound to.
            customViewHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public int getItemCount()
    {
        // A null list yields zero rows rather than failing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListner(ClickListener listner)
    {
        clickListener = listner;
    }
}
