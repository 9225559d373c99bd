/*
 * Shows SysSalesRep items in a spinner using the combo_item layout, with its image hidden and each
 * item's toString as the text. Only getView is overridden, so the closed spinner uses this layout
 * while the dropdown list uses ArrayAdapter's own handling of the resource and text view ids given
 * to the constructor.
 */
package com.solrinix.gentill.view.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.gentill.R;

import java.util.List;

public class SpRepAdapter extends ArrayAdapter<SysSalesRep> {

    private LayoutInflater flater;


    public SpRepAdapter(Activity context, int resouceId, int textviewId, List<SysSalesRep> list) {

        super(context, resouceId, textviewId, list);
        flater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SysSalesRep rowItem = getItem(position);
        // A new row is inflated on every call; convertView is not reused.
        View rowview = flater.inflate(R.layout.combo_item, null, true);
        TextView txtTitle = rowview.findViewById(R.id.txtTitle);
        txtTitle.setText(rowItem.toString());
        ImageView imageView = rowview.findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);
        return rowview;
    }
}
