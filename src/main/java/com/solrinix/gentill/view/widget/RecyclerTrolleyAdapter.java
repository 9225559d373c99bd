/*
 * Renders the trolley lines of a till sale; each line shows a quantity text, an HTML description
 * block and a line total, plus edit, delete and info buttons. onBindViewHolder hides edit and
 * delete at once, then posts the rest of the binding to the main looper. There, the VAT indicator
 * chooses the price and total, the scale, tile and units flags choose the quantity text, and the
 * description gains barcode, tile, free-stock, price-code and promotion lines. Button visibility
 * depends on promotion type and the editable flag, and each button forwards the bound position to
 * its own listener, set through the three setters.
 */
package com.solrinix.gentill.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.gentill.R;

import java.util.List;

public class RecyclerTrolleyAdapter extends RecyclerView.Adapter<RecyclerTrolleyAdapter.CustomViewHolder>
{
    private final List<TrolleyItem> feedItemList;
    private EditClickListener editClickListener;
    private DeleteClickListener deleteClickListener;
    private InfoClickListener infoClickListener;
    private final Context mContext;
    /**
     * Trimmed and compared case-insensitively: "I" selects including-VAT figures, "E" selects
     * excluding-VAT figures, and any other value keeps the including-VAT defaults assigned before
     * the check.
     */
    private final String VATIndicator;

    public RecyclerTrolleyAdapter(Context mContext, List<TrolleyItem> feedItemList ,String VATIndicator)
    {
        this.feedItemList = feedItemList;
        this.mContext = mContext;
        this.VATIndicator =  VATIndicator;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder
    {
        TextView edtCost;
        TextView edtDesc;
        TextView edtQty;
        ImageButton btnDelete;
        ImageButton btnEdit;
        ImageButton btnInfo;

        CustomViewHolder(View v)
        {
            super(v);
             this.edtCost = v.findViewById(R.id.txtCost);
            this.edtDesc = v.findViewById(R.id.txtDesc);
            this.edtQty = v.findViewById(R.id.txtQty);
            this.btnDelete = v.findViewById(R.id.btnDelete);
            this.btnEdit = v.findViewById(R.id.btnEdit);
            this.btnInfo = v.findViewById(R.id.btnInfo);

        }
    }

    public interface DeleteClickListener
    {
        void onItemClick(View view, int position);
    }

    public interface EditClickListener
    {
        void onItemClick(View view, int position);
    }

    public interface InfoClickListener
    {
        void onItemClick(View view, int position);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_item_till, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        return new CustomViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i)
    {
        try
        {
            // Edit and delete are hidden before the posted work runs, so a recycled row does not
            // briefly show the previous line's buttons.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);

            Handler handler = new Handler(Looper.getMainLooper());
            // The lambda runs later as a main-thread message, after this method has returned.
            // Exceptions thrown inside it fall outside the surrounding try, and the item is
            // fetched by the captured position i at that later time.
            handler.post(() ->
           {

            TrolleyItem feedItem = feedItemList.get(i);
            float priceper = feedItem.getIncl();
            float linetotal = feedItem.getLineTotalIncl();
             if (VATIndicator.trim().equalsIgnoreCase("I"))
            {
                priceper = feedItem.getIncl();
                linetotal = feedItem.getLineTotalIncl();
            }
            else if (VATIndicator.trim().equalsIgnoreCase("E"))
            {
                linetotal = feedItem.getLineTotalExcl();
                priceper = feedItem.getExcl();
            }

              String qtytext;
              // Units above zero prefix the quantity with a unit count; the quantity itself is
              // rounded to the item's QtyDecimal places before formatting.
              if (feedItem.getUnits() > 0)
             {
                 qtytext  = "Unit " +  Utils.formatWeight(feedItem.getUnits()) + " - Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo( feedItem.getQuantity(),feedItem.getQtyDecimal())) + " @ " + Utils.formatDecimal(priceper) + "<b></big></font>";
             }
              else
             {
                 qtytext  = "Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),feedItem.getQtyDecimal())) + " @ " + Utils.formatDecimal(priceper) + "<b></big></font>";
             }

             // Scale items replace the text built above with quantity and price only. Tile items,
             // checked only when the line is not a scale item, rebuild it with the NOOFBOX count
             // in brackets after the quantity.
             if ( feedItem.getScaleItem().equalsIgnoreCase("Y"))
            {
                qtytext  = " <font size=2 ><big><b>" +  Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(),feedItem.getQtyDecimal())) + " @ " + Utils.formatDecimal(priceper)+ "<b></big></font>";
            }
            else if ( feedItem.getTileItem().equalsIgnoreCase("Y"))
            {
                if (feedItem.getUnits() > 0)
                {
                    qtytext  = "Unit " +  Utils.formatWeight(feedItem.getUnits()) + " - Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo( feedItem.getQuantity(),feedItem.getQtyDecimal())) + "(BOX: " + feedItem.getNOOFBOX() +  ") @ " +  Utils.formatDecimal(priceper) + "<b></big></font>";
                }
                else
                {
                    qtytext = "Qty. <font size=2 ><big><b>" + Utils.formatWeight(Utils.sg_RoundTo(feedItem.getQuantity(), feedItem.getQtyDecimal())) + "(BOX: " + feedItem.getNOOFBOX() + ") @ " + Utils.formatDecimal(priceper) + "<b></big></font>";
                }
            }

            // LinkCode replaces StockCode when non-empty; if the resulting code is empty, the
            // description is shown bold on its own.
            String aLinkCode= feedItem.getStockCode();
            if (  !feedItem.getLinkCode().isEmpty())
                 aLinkCode =  feedItem.getLinkCode();
            customViewHolder.edtQty.setText(Html.fromHtml( qtytext));

            StringBuilder detailsb = new StringBuilder();
            if (aLinkCode.isEmpty())
            {
                detailsb.append("<b>");
                detailsb.append(feedItem.getDescription1().trim());
                detailsb.append("</b>");
            }
            else
            {
                detailsb.append("<b>");
                detailsb.append(aLinkCode);
                detailsb.append("</b> - ");
                detailsb.append(feedItem.getDescription1().trim());
            }

            if (!feedItem.getBarcode().isEmpty())
            {
                detailsb.append("<br>BARCODE: <b>");
                detailsb.append(feedItem.getBarcode());
                detailsb.append("</b>");
            }

            // Tile items show a size line only when TILESIZE is set, but always show square meters
            // per box.
            if ( feedItem.getTileItem().equalsIgnoreCase("Y"))
            {
                if (!feedItem.getTILESIZE().isEmpty())
                {
                    detailsb.append("<br>Size: <b>");
                    detailsb.append(feedItem.getTILESIZE());
                    detailsb.append("</b>");
                }

                detailsb.append("<br>Square Meters per Box: <b>");
                detailsb.append(feedItem.getSQMBOX());
                detailsb.append("</b>");
            }

            String Freeinfo = "";
            if (!Freeinfo.isEmpty())
                detailsb.append("<br>");

            //Calculate Free Items
            int FQty = (int) Math.floor (feedItem.getQuantity() / feedItem.getFreePerQty());
            float xFreeQty = feedItem.getFreeStockQty() * FQty;

            // The free line appears only when a free description exists and a positive free
            // quantity was earned.
            if (!feedItem.getFreeDescription01().isEmpty() && xFreeQty >0)
            {
                detailsb.append("<br><br><small><small><font color=" + "#00fc00" + " size=2>** [");
                detailsb.append(Utils.formatWeight(xFreeQty));
                detailsb.append("] FREE **</font> ");
                detailsb.append(feedItem.getFreeDescription01());
                detailsb.append("</small></small>");
            }

            if (! feedItem.getPriceCode().isEmpty())
            {
                detailsb.append("<br>");
                detailsb.append("Price Code: <b>");
                detailsb.append(feedItem.getPriceCode());
                detailsb.append("</b>");
            }

            if (feedItem.getPromotion().equalsIgnoreCase("Y"))
            {
                // Matched exactly, so only upper-case D and C get the Deal and Contract labels;
                // any other type, COMBO included, is labelled as a plain promotion.
                switch (feedItem.getPromotionType())
                {
                    case "D":
                        detailsb.append("<br>Promotion: <b>Deal [");
                        detailsb.append(feedItem.getPromotionNo());
                        detailsb.append("]</b>");
                        break;
                    case "C":
                        detailsb.append("<br>Promotion: <b>Contract [");
                        detailsb.append(feedItem.getPromotionNo());
                        detailsb.append("]</b>");
                        break;
                    default:
                        detailsb.append("<br>Promotion: <b>Promotion [");
                        detailsb.append(feedItem.getPromotionNo());
                        detailsb.append("]</b>");
                }
            }

            detailsb.append("<br>");
            customViewHolder.edtDesc.setText(Html.fromHtml(detailsb.toString()));
            // The line total follows the same VAT choice as the unit price shown in the quantity
            // text.
            customViewHolder.edtCost.setText(Html.fromHtml(Utils.formatDecimal(linetotal)));

            // The sale icon is drawn above the total for promotion lines and cleared otherwise,
            // because a recycled view keeps the drawable it was last given.
            if (feedItem.getPromotion().equalsIgnoreCase("Y"))
                customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.icons8_sale_48px_2), null, null);
            else
                customViewHolder.edtCost.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            customViewHolder.btnDelete.setOnClickListener(view -> deleteClickListener.onItemClick(view, i));

             // COMBO lines, matched case-insensitively, show only the info button. Other lines
             // always allow delete and allow edit only when Editable is Y.
             if (feedItem.getPromotionType().equalsIgnoreCase("COMBO"))
            {
                customViewHolder.btnInfo.setVisibility(View.VISIBLE);
                customViewHolder.btnDelete.setVisibility(View.GONE);
                customViewHolder.btnEdit.setVisibility(View.GONE);
            }
            else
            {
                customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                customViewHolder.btnInfo.setVisibility(View.GONE);
                     if (feedItem.getEditable().equalsIgnoreCase("Y"))
                     customViewHolder.btnEdit.setVisibility(View.VISIBLE);
                     else
                     customViewHolder.btnEdit.setVisibility(View.GONE);
            }


            // Listeners are attached whatever the visibility; hidden buttons cannot be tapped, so
            // only the visible ones fire.
            customViewHolder.btnEdit.setOnClickListener(view -> editClickListener.onItemClick(view, i));

            customViewHolder.btnInfo.setOnClickListener(view -> infoClickListener.onItemClick(view, i));

            // Text colours are reset to black on every bind, keeping recycled rows consistent.
            customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(com.solrinix.gentill.R.color.colorBlack));
            customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(com.solrinix.gentill.R.color.colorBlack));
            customViewHolder.edtQty.setTextColor(mContext.getResources().getColor(com.solrinix.gentill.R.color.colorBlack));

        });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast toast = Toast.makeText(mContext,"Error:" + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        return (null != feedItemList ? feedItemList.size() : 0);
    }

    /**
     * Each listener field is read only when its button is tapped, so the three setters may be
     * called after the adapter is attached.
     */
    public void setOnEditClickListner(EditClickListener listner)
    {
        editClickListener = listner;
    }

    public void setOnDeleteClickListner(DeleteClickListener listner)
    {
        deleteClickListener = listner;
    }

    public void setOnInfoClickListner(InfoClickListener listner)
    {
        infoClickListener = listner;
    }

}
