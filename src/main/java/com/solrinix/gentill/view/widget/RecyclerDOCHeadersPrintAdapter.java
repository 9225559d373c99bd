/*
 * Shows document headers in rows that can be reprinted, each with a tap target and two print
 * buttons. onCreateViewHolder inflates the reprint row and CustomViewHolder caches its three text
 * views and two buttons. onBindViewHolder builds the same line-count, total and status text as the
 * plain header list, with the total chosen by the VAT indicator. It then wires the row tap and
 * each button to one ManipulationListener method, passing the bound position. The host must call
 * setOnManipulationListener before the user presses anything, because all three handlers read that
 * field when they fire.
 */
package com.solrinix.gentill.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.gentill.R;

import java.util.List;

/**
 * The list is held by reference, so the host's later edits show only after a notify call makes
 * RecyclerView rebind.
 */
public class RecyclerDOCHeadersPrintAdapter  extends RecyclerView.Adapter<RecyclerDOCHeadersPrintAdapter.CustomViewHolder>  {
    private final List<DOCHeader> feedItemList;
    /**
     * Case-insensitive "E" selects TOTALEXCL; any other non-null value selects TOTALINCL.
     */
    private final String VAT_Indicator;
    /**
     * Shared by all three per-row handlers and read at click time, so replacing it later affects
     * rows that are already bound.
     */
    private ManipulationListener manipulationListener;

    public RecyclerDOCHeadersPrintAdapter(List<DOCHeader> feedItemList, String VAT_Indicator) {
        this.feedItemList = feedItemList;
        this.VAT_Indicator = VAT_Indicator;
    }

    @Override
    public RecyclerDOCHeadersPrintAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerDOCHeadersPrintAdapter.CustomViewHolder cvh;

        // With a null root the layout's own width and height attributes are discarded, which is
        // why explicit MATCH_PARENT/WRAP_CONTENT params are set next.
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reprint_doc_item, null);

        // Some attributes of layout were set
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        cvh = new RecyclerDOCHeadersPrintAdapter.CustomViewHolder(view);
        return cvh;
    } // onCreateViewHolder(ViewGroup parent, int viewType)

    @Override
    public void onBindViewHolder(final RecyclerDOCHeadersPrintAdapter.CustomViewHolder customViewHolder, final int i) {
        // A failure here, such as a null field or an index out of range, is only printed; the
        // setters after the failing step do not run for this row.
        try{
            DOCHeader feedItem = feedItemList.get(i);

            StringBuilder docInfo = new StringBuilder();

            docInfo.append("Line(s): <b>" +  feedItem.DETAILLINES + "</b><br>");
            // The incl. branch appends an extra line break, so rows with inclusive totals have a
            // blank line above the status.
            if (VAT_Indicator.equalsIgnoreCase("E"))
                docInfo.append("Total: <b>" +  Utils.formatDecimal(feedItem.TOTALEXCL)  + "</b><br>");
            else
                docInfo.append("Total: <b>" +  Utils.formatDecimal(feedItem.TOTALINCL)  + "</b><br><br/>");
            // Status codes 0, 1, 2, 5 and 9 get labels; any other code, for example "7", is shown
            // verbatim as the status.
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
            // NAME takes precedence, and ACCOUNT is shown only when NAME is the empty string.
            customViewHolder.edtTitle.setText(Html.fromHtml(feedItem.DOCNO + " - <b>" +  (feedItem.NAME.isEmpty() ? feedItem.ACCOUNT : feedItem.NAME) + "<b>"));

            // A tap anywhere on the row reports the position captured at bind time, not the
            // holder's current adapter position.
            customViewHolder.itemView.setOnClickListener(v -> manipulationListener.onItemClick(v, i));

            // The two buttons report through separate callbacks, so the host can tell a slip print
            // from a payments print for the same position.
            customViewHolder.btnPrint.setOnClickListener(v -> manipulationListener.onItemPrintSlip(v, i));

            customViewHolder.btnPrintPay.setOnClickListener(v -> manipulationListener.onItemPrintPayments(v, i));

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnManipulationListener(ManipulationListener manipulationListener) {
        this.manipulationListener = manipulationListener;
    }

    /**
     * Every method receives the view that was clicked and the position bound when the row was last
     * filled.
     */
    public interface ManipulationListener {
        void onItemClick(View view, int position);
        void onItemPrintSlip(View view, int position);
        void onItemPrintPayments(View view, int position);
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder  {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected TextView edtBottomLine;
        protected Button btnPrint;
        protected Button btnPrintPay;

        public CustomViewHolder(View view) {
            super(view);

            this.edtTitle = view.findViewById(R.id.txtTitle);
            this.edtBody = view.findViewById(R.id.txtBody);
            this.edtBottomLine = view.findViewById(R.id.txtBottomLine);
            // Both button ids must exist in the reprint layout; if either is missing, findViewById
            // returns null and binding that row fails inside the catch.
            this.btnPrint = view.findViewById(R.id.btnPrint);
            this.btnPrintPay = view.findViewById(R.id.btnPrintPay);
        }
    }
}
