package com.solrinix.genesis_core.view;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/** Attached USB devices for a spinner; a null entry reads "None". */
public class spUsbDevices extends ArrayAdapter<UsbDevice> {
    private final int layoutRes, textId;

    public spUsbDevices(Context ctx, int layoutRes, int textViewId, List<UsbDevice> devices) {
        super(ctx, layoutRes, textViewId, devices);
        this.layoutRes = layoutRes;
        this.textId = textViewId;
    }

    private View row(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        UsbDevice d = getItem(position);
        String text = "None";
        if (d != null) {
            String name = null;
            try {
                name = d.getProductName();
            } catch (SecurityException ignored) {
            }
            text = (name == null || name.isEmpty() ? d.getDeviceName() : name)
                    + " [VID " + d.getVendorId() + " / PID " + d.getProductId() + "]";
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
