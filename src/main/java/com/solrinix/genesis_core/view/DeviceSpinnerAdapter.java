/*
 * Shared base for spinner adapters that show devices. It inflates or reuses a row, looks up the
 * item at the given position and fills one text view with the subclass's label. A null item reads
 * "None", so a list can offer a "no device" choice. The same row layout serves both the closed
 * spinner and its drop-down.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

/** Devices for a spinner, each row showing {@link #label}; a null entry reads "None". */
abstract class DeviceSpinnerAdapter<T> extends ArrayAdapter<T> {
    private final int layoutRes, textId;

    DeviceSpinnerAdapter(Context ctx, int layoutRes, int textViewId, List<T> devices) {
        super(ctx, layoutRes, textViewId, devices);
        this.layoutRes = layoutRes;
        this.textId = textViewId;
    }

    /**
     * Called only with non-null devices; row() handles the null case before calling it.
     */
    abstract String label(@NonNull T device);

    private View row(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused. It is assumed to come from layoutRes and to contain
        // textId.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        // Null entries in the list come back as null here. This is the "None" row, which a caller
        // can add, for example, at position 0.
        T d = getItem(position);
        ((TextView) v.findViewById(textId)).setText(d == null ? "None" : label(d));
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
