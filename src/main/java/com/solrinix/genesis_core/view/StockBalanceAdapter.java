/*
 * Adapter for stock-balance rows: each row shows a warehouse code and its on-hand quantity
 * formatted by Utils.formatWeight. Rows are recycled through convertView. A null row clears both
 * texts.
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
import com.solrinix.genesis_core.model.STKBalance;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.TrolleyItem;

import java.util.List;

/** On-hand per warehouse for one item (stock-info dialog). */
public class StockBalanceAdapter extends ArrayAdapter<STKBalance> {
    public StockBalanceAdapter(Context ctx, List<STKBalance> rows, StkMaster item) {
        super(ctx, R.layout.core_row_stock_balance, rows);
    }

    public StockBalanceAdapter(Context ctx, List<STKBalance> rows, TrolleyItem item) {
        super(ctx, R.layout.core_row_stock_balance, rows);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is. Both text views are always reset below, so no stale
        // values remain.
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.core_row_stock_balance, parent, false);
        // getItem returns null for a null entry in the list. Both texts are then set to "".
        STKBalance b = getItem(position);
        ((TextView) v.findViewById(R.id.core_bal_wh)).setText(b == null ? "" : b.WH);
        ((TextView) v.findViewById(R.id.core_bal_qty)).setText(b == null ? "" : Utils.formatWeight(b.ONHAND));
        return v;
    }
}
