/*
 * Shows a list of StkMaster stock records as selectable rows, each with a title, an HTML detail
 * body and an Info button. onBindViewHolder builds the body from barcode, pack size, units, a
 * price chosen by the VAT indicator and a colour-coded on-hand figure. It then wires two
 * callbacks: a tap on the row goes to the ClickListener, and a tap on the button goes to the
 * ViewListener. Both listeners are set after construction through the setter methods, and each
 * receives the bound position.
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
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerStockSelAdapter extends RecyclerView.Adapter<RecyclerStockSelAdapter.CustomViewHolder>
{
    private final List<StkMaster> feedItemList;
    /**
     * Set through setOnClickListner and read only when a row is tapped; if it is still unset at
     * that moment, the resulting exception is caught and printed inside the click handler.
     */
    private ClickListener clickListener;
     private ViewListener viewListener;
    /**
     * Compared case-insensitively with "E" to select the excluding-VAT price; any other value,
     * including an empty one, selects the including-VAT price.
     */
    private final  String VAT_Indicator;

    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected Button btnSelect;

        public CustomViewHolder(View v)
        {
            super(v);
            this.edtTitle = v.findViewById(R.id.txtTitle);
            this.edtBody = v.findViewById(R.id.txtBody);
            this.btnSelect = v.findViewById(R.id.btnSelect);
        }
    }

    public RecyclerStockSelAdapter( List<StkMaster> feedItemList ,String VAT_Indicator )
    {
        this.feedItemList = feedItemList;
        this.VAT_Indicator = VAT_Indicator;
    }

    public interface ClickListener
    {
        void onItemClick(View view, int position);
    }

    public interface ViewListener
    {
        void onItemView(View view, int position);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_button, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i)
    {
        try
        {
            StkMaster feedItem = feedItemList.get(i);
            // The title shows LinkCode in place of StockCode whenever LinkCode is non-empty.
            String aLinkCode =  feedItem.StockCode;
            if (  !feedItem.LinkCode.isEmpty())
                aLinkCode =  feedItem.LinkCode;

            StringBuilder detailsb = new StringBuilder();
            // AltBarcode takes precedence; Barcode is shown only when AltBarcode is empty, and no
            // barcode line appears when both are empty.
            if ( !feedItem.AltBarcode.isEmpty())
            {
                detailsb.append("Barcode. <b>");
                detailsb.append(feedItem.AltBarcode);
                detailsb.append("</b><br>");
            }
            else if (!feedItem.Barcode.isEmpty())
            {
                detailsb.append("Barcode. <b>");
                detailsb.append(feedItem.Barcode);
                detailsb.append("</b><br>");
            }
            detailsb.append("Size. <b>");
            detailsb.append(feedItem.PackSize);
            detailsb.append("</b><br>Units. <b>");
            detailsb.append(feedItem.Units);
            detailsb.append("</b><br/>");
            if (VAT_Indicator.equalsIgnoreCase("E"))
            {
                detailsb.append("Price. <b>");
                // Formatted to the item's own SellDecimal places rather than to a fixed precision.
                detailsb.append(Utils.formatDecimal(feedItem.Excl , feedItem.SellDecimal));
                detailsb.append("</b>");
            }
            else
            {
                detailsb.append("Price. <b>");
                detailsb.append(Utils.formatDecimal(feedItem.Incl  , feedItem.SellDecimal));
                detailsb.append("</b>");
            }

            // On hand is rounded up before colouring. For example, 0.2 becomes 1 and shows green,
            // while -0.5 becomes 0 and shows blue; only values at or below -1 turn red.
            int monhandCurr = (int) (Math.ceil (feedItem.OnHand));
            String info = "#0000ff";
            if (monhandCurr >0)
                info = "#00ff00";  //green
            else if (monhandCurr <0)
                info = "#ff0000";  //red

            detailsb.append("<br><strong><font color=" + info + " size=2>** [" + Utils.formatWeight( monhandCurr) +"] **</font> </strong>");

            customViewHolder.edtBody.setText(Html.fromHtml(detailsb.toString()));
            customViewHolder.edtTitle.setText(Html.fromHtml(aLinkCode+ " - <b>" + feedItem.Description1  + "<b>"));

            // The button is relabelled "Info", with the info icon drawn above the text because the
            // second argument is the top drawable.
            customViewHolder.btnSelect.setCompoundDrawablesWithIntrinsicBounds( 0,R.drawable.info_48px, 0, 0 );
            customViewHolder.btnSelect.setText("Info");
            // Listeners are reattached on every bind so that a recycled holder reports the
            // position i captured for its current item.
            customViewHolder.itemView.setOnClickListener(view ->
            {
                try {
                    clickListener.onItemClick(view, i);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });
            customViewHolder.btnSelect.setOnClickListener(view ->
            {
                            try {
                                viewListener.onItemView(view, i);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
            });

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public int getItemCount()
    {
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    public void setOnClickListner(ClickListener listner)
    {
        clickListener = listner;
    }

    public void setOnViewListner(RecyclerStockSelAdapter.ViewListener listner)
    {
        viewListener = listner;
    }
}
