/*
 * Displays a list of VIPMembers as RecyclerView cards. Each card has a title of member number and
 * name, and an HTML body of contact details followed by the address. onCreateViewHolder builds
 * each card, onBindViewHolder fills it, and a tap passes the row's view and position to the
 * listener stored by setOnClickListner.
 */
package com.solrinix.gentill.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.VIPMembers;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerVIPSelAdapter extends RecyclerView.Adapter<RecyclerVIPSelAdapter.CustomViewHolder> {
    private final List<VIPMembers> feedItemList;
    /**
     * Set through setOnClickListner and read only when a row is tapped, so the listener in place
     * at tap time is the one called.
     */
    private RecyclerDebtorSelAdapter.ClickListener clickListener;


    public RecyclerVIPSelAdapter(List<VIPMembers> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        // Inflating with a null parent drops the layout's root params, so full-width, wrap-height
        // params are set next to make each card span the list.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_card, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        view.setLayoutParams(lp);
        return new CustomViewHolder(view);
 }

    @Override
    public void onBindViewHolder(CustomViewHolder mainHolder, final int i) {
        // Any exception while binding, such as a null field, is printed, and the row keeps what it
        // showed before.
        try {
            VIPMembers feedItem = this.feedItemList.get(i);
            // Address lines and the post code are added only when non-empty, so blank fields leave
            // no empty lines; the post code gets no trailing break.
            String address = "";
            if (!feedItem.Address1.isEmpty())
                address = address + feedItem.Address1 + "<br>";
            if (!feedItem.Address2.isEmpty())
                address = address + feedItem.Address2 + "<br>";
            if (!feedItem.Address3.isEmpty())
                address = address + feedItem.Address3 + "<br>";
            if (!feedItem.Address4.isEmpty())
                address = address + feedItem.Address4 + "<br>";
            if (!feedItem.PostCode.isEmpty())
                address = address + feedItem.PostCode;

            // For example, Area "North" and Cell "0820" with the other fields empty give "Area:
            // <b>North</b><br>Cell: <b>0820</b><br>".
            String body = "";
            if (!feedItem.Area.isEmpty())
                body = body + "Area: <b>" + feedItem.Area + "</b><br>";
            if (!feedItem.EMail.isEmpty())
                body = body + "Email: <b>" + feedItem.EMail + "</b><br>";
            if (!feedItem.CellNo.isEmpty())
                body = body + "Cell: <b>" + feedItem.CellNo + "</b><br>";
            if (!feedItem.Telephone.isEmpty())
                body = body + "Tel: <b>" + feedItem.Telephone + "</b><br>";


            // The extra <br> leaves a blank line between the contact block and the address.
            mainHolder.edtBody.setText(Html.fromHtml(body + "<br>" + address));
            mainHolder.edtTitle.setText(Html.fromHtml(feedItem.VIPNo + " - <b>" + feedItem.Name + "<b>"));
            // Position i is captured when the row is bound and passed to the listener unchanged.
            mainHolder.itemView.setOnClickListener(view -> clickListener.onItemClick(view, i));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListner(RecyclerDebtorSelAdapter.ClickListener clickListener) {
        this.clickListener = clickListener;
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

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

}
