/*
 * Receives each newly tracked barcode from the vision pipeline and passes it to the creating
 * context. That context must implement BarcodeGraphicTrackerCallback, or the constructor throws
 * ClassCastException.
 */
package com.selbebex.planyo.app.barcode;

import android.content.Context;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTracker extends Tracker<Barcode> {
    private BarcodeGraphicTrackerCallback mListener;

    public interface BarcodeGraphicTrackerCallback {
        void onDetectedQrCode(Barcode barcode);
    }

    BarcodeTracker(Context context) {
        mListener = (BarcodeGraphicTrackerCallback) context;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        // Barcodes without a display value are dropped silently.
        if (item.displayValue != null) {
            mListener.onDetectedQrCode(item);
        }
    }

}
