/*
 * Fills voucher_row list rows from TempPayments records with the voucher number, expiry, formatted
 * amount, branch and a status label. getView reuses the row the list hands back when there is one,
 * looks up its text views and writes every field, so values from an earlier item are replaced.
 */
package com.solrinix.gentill.view.widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.gentill.R;

import java.util.List;

public class RowVoucherAdapter extends BaseAdapter {

    private final Context context;
    private final List<TempPayments> MyList;


    public RowVoucherAdapter(Context context, List<TempPayments> MyList) {
        this.context = context;
        this.MyList = MyList;

    }

    @Override
    public int getCount() {
        // Reads the size directly, so MyList must not be null.
        return this.MyList.size();
    }

    @Override
    public Object getItem(int position) {
        return MyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Any exception is printed and the row is returned as far as it was filled; if inflating
        // failed, null is returned.
        try {
            // A new row is inflated only when the list has none to recycle.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.voucher_row, null);
            }
            rowView.findViewById(R.id.lstHeader);
            TextView txtVno = rowView.findViewById(R.id.txtVno);
            TextView txtExpires = rowView.findViewById(R.id.txtExpires);
            TextView txtAmount = rowView.findViewById(R.id.txtAmount);
            TextView txtStatus = rowView.findViewById(R.id.txtStatus);
            TextView txtBranch = rowView.findViewById(R.id.txtBranch);
            // getItem returns Object, so the cast recovers the TempPayments record at this
            // position.
            TempPayments dData = (TempPayments) getItem(position);
            txtVno.setText(Html.fromHtml(dData.VOUCHERNO));
            txtExpires.setText(Html.fromHtml(dData.VOUCHEREXPDATE));
            txtAmount.setText(Html.fromHtml(Utils.formatDecimal(dData.AMOUNT)));
            txtBranch.setText(Html.fromHtml(dData.VOUCHERBRANCH));
            // Status codes are matched case-insensitively. A code other than U, R, P or H clears
            // txtStatus, so a recycled row does not keep the earlier item's status.
            switch (dData.STATUS.toUpperCase()) {
                case "U":
                    txtStatus.setText(Html.fromHtml("<b>Un-Paid</b>"));
                    break;
                case "R":
                    txtStatus.setText(Html.fromHtml("<b>Reversed</b>"));
                    break;
                case "P":
                    txtStatus.setText(Html.fromHtml("<b>Paid</b>"));
                    break;
                case "H":
                    txtStatus.setText(Html.fromHtml("<b>On Hold</b>"));
                    break;
                default:
                    txtStatus.setText("");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowView;
    }
}
