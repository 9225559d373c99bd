/*
 * Adapter for stock rows showing code, description, inclusive price and status, each with a select
 * button. Clicks are handed to an optional listener along with the row's position. The caller
 * looks up the StkMaster itself with getItem.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;

import java.util.List;

/** Stock browser rows (code, description, price, status) with a select button. */
public class StockItemAdapter2 extends ArrayAdapter<StkMaster> {

    /**
     * Receives the clicked button and the adapter position of its row.
     */
    public interface OnBtnClickListener {
        void onBtnClick(View v, int position);
    }

    /**
     * This is null until setOnBtnClickListener is called, and clicks are ignored until then.
     */
    private OnBtnClickListener listener;

    public StockItemAdapter2(Context ctx, List<StkMaster> items) {
        super(ctx, R.layout.core_row_stock_item, items);
    }

    public void setOnBtnClickListener(OnBtnClickListener l) {
        listener = l;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.core_row_stock_item, parent, false);
        StkMaster s = getItem(position);
        if (s != null) {
            // The link code is appended only when it is present; for example "ABC" and "02" give
            // "ABC / 02", and an empty link gives "ABC".
            String code = s.StockCode + (s.LinkCode.isEmpty() ? "" : " / " + s.LinkCode);
            ((TextView) v.findViewById(R.id.core_stk_code)).setText(code);
            ((TextView) v.findViewById(R.id.core_stk_desc)).setText(s.Description1);
            ((TextView) v.findViewById(R.id.core_stk_price)).setText(Utils.formatDecimal(s.Incl));
            ((TextView) v.findViewById(R.id.core_stk_status)).setText(s.Status);
        }
        // The click handler is set again on every bind, so a recycled row reports the position it
        // currently shows, not the one it was created for.
        v.findViewById(R.id.core_stk_select).setOnClickListener(b -> {
            if (listener != null) listener.onBtnClick(b, position);
        });
        return v;
    }
}
