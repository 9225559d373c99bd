/*
 * Spinner adapter for Bluetooth devices that labels each device as "name - address", or just the
 * address when no name is available.
 */
package com.solrinix.genesis_core.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

/** Bonded Bluetooth devices for a spinner; a null entry reads "None". */
public class spBTDevices extends DeviceSpinnerAdapter<BluetoothDevice> {
    public spBTDevices(Context ctx, int layoutRes, int textViewId, List<BluetoothDevice> devices) {
        super(ctx, layoutRes, textViewId, devices);
    }

    @Override
    String label(@NonNull BluetoothDevice d) {
        String name = null;
        try {
            // getName can throw SecurityException when Bluetooth permission has not been granted.
            // The label then falls back to the address alone.
            name = d.getName();
        } catch (SecurityException ignored) {
        }
        // A null or empty name drops the name and the separator, leaving only the address.
        return (name == null || name.isEmpty() ? "" : name + " - ") + d.getAddress();
    }
}
