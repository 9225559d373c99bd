/*
 * Shows a list of document headers as three-line rows and reports which row the user tapped.
 * RecyclerView calls onCreateViewHolder to inflate a row and cache its three text views in
 * CustomViewHolder. It then calls onBindViewHolder to fill the cached views from the header at
 * that position. The VAT indicator given to the constructor decides which total every row shows.
 * The host registers a ClickListener through setOnClickListner, and that listener receives the
 * tapped view and the position that was bound.
 */
package com.solrinix.gentill.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gentill.R;

import java.util.List;

/**
 * Rows are built from the list passed to the constructor, so changes to that list only show once
 * RecyclerView is told to rebind.
 */
public class RecyclerDOCHeadersAdapter  extends RecyclerView.Adapter<RecyclerDOCHeadersAdapter.CustomViewHolder>  {
    private final List<DOCHeader> feedItemList;
    /**
     * Compared case-insensitively with "E" in onBindViewHolder; any other value, null excepted,
     * selects the tax-inclusive total.
     */
    private final String VAT_Indicator;
    /**
     * Stays null until setOnClickListner is called; each row's click handler reads it when the tap
     * happens, not when the row is bound.
     */
    private ClickListener clickListener;

    public RecyclerDOCHeadersAdapter(List<DOCHeader> feedItemList, String VAT_Indicator) {
        this.feedItemList = feedItemList;
        this.VAT_Indicator = VAT_Indicator;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        CustomViewHolder cvh;

        // Inflating without a parent drops the root's layout_ attributes, so the params below make
        // the row full width and as tall as its content.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item_3_lines, null);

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
        // Any exception while binding is printed and the remaining setText calls and the click
        // handler for this row are skipped, so a reused holder can keep text from its previous
        // row.
        try{
            DOCHeader feedItem = feedItemList.get(i);

            StringBuilder docInfo = new StringBuilder();

            docInfo.append("Line(s): <b>" +  feedItem.DETAILLINES + "</b><br>");
            // With "E" or "e" the excl. total is shown; otherwise the incl. total is shown,
            // followed by an extra blank line before the status.
            if (VAT_Indicator.equalsIgnoreCase("E"))
                docInfo.append("Total: <b>" +  Utils.formatDecimal(feedItem.TOTALEXCL)  + "</b><br>");
            else
                docInfo.append("Total: <b>" +  Utils.formatDecimal(feedItem.TOTALINCL)  + "</b><br><br/>");
            // Known status codes map to words, for example "5" becomes PARTIAL INVOICE; an unknown
            // code such as "3" is printed as-is.
            switch(feedItem.STATUS){
                case "0":
                    docInfo.append("Status: <b>OPEN</b>");
                    break;
                case "1":
                    docInfo.append("Status: <b>PICKING</b>");
                    break;
                case "2":
                    docInfo.append("Status: <b>INVOICING</b>");
                    break;
                case "5":
                    docInfo.append("Status: <b>PARTIAL INVOICE</b>");
                    break;
                case "9":
                    docInfo.append("Status: <b>CLOSED</b>");
                    break;
                default:
                    docInfo.append("Status: <b>" + feedItem.STATUS  + "</b>");
                    break;
            }

            customViewHolder.edtBottomLine.setText(Html.fromHtml("<b>" +  feedItem.TRANDATE + "</b> " + feedItem.TRANTIME ));
            customViewHolder.edtBody.setText(Html.fromHtml(docInfo.toString()));
            // The title is "DOCNO - name", and it falls back to ACCOUNT when NAME is empty; a null
            // NAME throws and lands in the catch below.
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.DOCNO + " - <b>" +  (feedItem.NAME.isEmpty() ? feedItem.ACCOUNT : feedItem.NAME) + "<b>"));

            // The position captured is the one bound here, so the row must be rebound after items
            // are inserted or removed for the reported index to stay correct.
            customViewHolder.itemView.setOnClickListener(v -> clickListener.onItemClick(v, i));

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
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
        protected TextView edtBottomLine;

        public CustomViewHolder(View view) {
            super(view);

            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);
        }
    }
}
