/*
 * Lists debtor accounts as cards so the user can pick one and the host learns which position was
 * chosen. onCreateViewHolder inflates a card and CustomViewHolder caches its title and body views.
 * onBindViewHolder composes an HTML body of contact lines followed by the business address,
 * skipping empty fields. It sets the title to the account and name. Taps go to the ClickListener
 * registered with setOnClickListner, which gets the position bound for that card.
 */
package com.solrinix.gentill.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerDebtorSelAdapter extends RecyclerView.Adapter<RecyclerDebtorSelAdapter.CustomViewHolder>  {
    private final List<DEBMaster> feedItemList;
    /**
     * Null until setOnClickListner is called; each card's handler reads it at tap time.
     */
    private ClickListener clickListener;

    public RecyclerDebtorSelAdapter(List<DEBMaster> feedItemList) {
        this.feedItemList = feedItemList;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        CustomViewHolder cvh;

        // The card is inflated without a parent, so the layout params set below decide its width
        // and height.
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
        // Any exception here, including isEmpty on a null field, is printed and leaves the card
        // partly bound.
        try{
            DEBMaster feedItem = feedItemList.get(i);

            // Each non-empty address line ends in <br>, while the post code is appended last
            // without one, for example "1 Main St<br>2000".
            String address = "";

            if (!feedItem.BusAddress1.isEmpty())
                address += feedItem.BusAddress1 + "<br>";
            if (!feedItem.BusAddress2.isEmpty())
                address += feedItem.BusAddress2 + "<br>";
            if (!feedItem.BusAddress3.isEmpty())
                address += feedItem.BusAddress3  + "<br>";
            if (!feedItem.BusAddress4.isEmpty())
                address += feedItem.BusAddress4  + "<br>";
            if (!feedItem.BusPostCode.isEmpty())
                address += feedItem.BusPostCode;

            // Only non-empty contact fields are shown as labelled bold lines, in the order person,
            // email, cell, tel, tel2.
            String contactDetails = "";
            if (!feedItem.Contact.isEmpty())
                contactDetails += "Person: <b>" +  feedItem.Contact  + "</b><br>";
            if (!feedItem.Email.isEmpty())
                contactDetails += "Email: <b>" +  feedItem.Email  + "</b><br>";
            if (!feedItem.CellPhone.isEmpty())
                contactDetails += "Cell: <b>" +  feedItem.CellPhone  + "</b><br>";
            if (!feedItem.Telephone.isEmpty())
                contactDetails += "Tel: <b>" +  feedItem.Telephone  + "</b><br>";
            // Tel2 has no trailing break, so the "<br>" added next starts the address on its own
            // line; without Tel2 this leaves a blank line before the address.
            if (!feedItem.Telephone2.isEmpty())
                contactDetails += "Tel2: <b>" +  feedItem.Telephone2  + "</b>";


            // Even when every contact field is empty, the body starts with a line break before the
            // address.
            contactDetails += "<br>" + address;

            customViewHolder.edtBody.setText(Html.fromHtml(contactDetails));
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.Account + " - <b>" +  feedItem.Name + "<b>"));

            // Reports the position from this bind, so removals or inserts need a rebind before
            // taps report the right index again.
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, i));

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so the card list shows nothing.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListner(ClickListener listener) {
        this.clickListener = listener;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder  {
        protected TextView edtTitle;
        protected TextView edtBody;

        public CustomViewHolder(View view) {
            super(view);

            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
        }
    }
}
