package com.solrinix.genesis_core.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/** Bonded Bluetooth devices for a spinner; a null entry reads "None". */
public class spBTDevices extends ArrayAdapter<BluetoothDevice> {
    private final int layoutRes, textId;

    public spBTDevices(Context ctx, int layoutRes, int textViewId, List<BluetoothDevice> devices) {
        super(ctx, layoutRes, textViewId, devices);
        this.layoutRes = layoutRes;
        this.textId = textViewId;
    }

    private View row(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        BluetoothDevice d = getItem(position);
        String text = "None";
        if (d != null) {
            String name = null;
            try {
                name = d.getName();
            } catch (SecurityException ignored) {
            }
            text = (name == null || name.isEmpty() ? "" : name + " - ") + d.getAddress();
        }
        ((TextView) v.findViewById(textId)).setText(text);
        return v;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return row(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return row(position, convertView, parent);
    }
}
