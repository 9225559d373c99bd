/*
 * Spinner adapter for USB devices. Each label is the product name, or the system device name when
 * no product name is available, followed by the vendor and product ids.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import java.util.List;

/** Attached USB devices for a spinner; a null entry reads "None". */
public class spUsbDevices extends DeviceSpinnerAdapter<UsbDevice> {
    public spUsbDevices(Context ctx, int layoutRes, int textViewId, List<UsbDevice> devices) {
        super(ctx, layoutRes, textViewId, devices);
    }

    @Override
    String label(@NonNull UsbDevice d) {
        String name = null;
        try {
            // getProductName can throw SecurityException before USB access is granted. The label
            // then falls back to getDeviceName.
            name = d.getProductName();
        } catch (SecurityException ignored) {
        }
        // The ids are concatenated as decimal ints, for example "Scale [VID 1234 / PID 5678]", not
        // as hex.
        return (name == null || name.isEmpty() ? d.getDeviceName() : name)
                + " [VID " + d.getVendorId() + " / PID " + d.getProductId() + "]";
    }
}
