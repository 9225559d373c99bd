/*
 * Shows SYSWH items in a spinner using the combo_item layout, with its image hidden and each
 * item's toString as the text. The dropdown list is not overridden and uses ArrayAdapter's own
 * handling of the resource and text view ids passed in.
 */
package com.solrinix.gentill.view.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.gentill.R;

import java.util.List;

public class SpWHAdapter extends ArrayAdapter<SYSWH> {
    LayoutInflater flater;


    public SpWHAdapter(Activity context, int resouceId, int textviewId, List<SYSWH> list) {

        super(context, resouceId, textviewId, list);
        flater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SYSWH rowItem = getItem(position);
        // Each call inflates a fresh row and ignores convertView.
        View rowview = flater.inflate(R.layout.combo_item, null, true);
        TextView txtTitle = rowview.findViewById(R.id.txtTitle);
        txtTitle.setText(rowItem.toString());
        ImageView imageView = rowview.findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);
        return rowview;
    }
}
