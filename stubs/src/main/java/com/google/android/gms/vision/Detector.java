// Stand-in for Play Services vision's Detector: finds items of type T in a Frame.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    public abstract SparseArray<T> detect(Frame frame);

    // False when the detector's model is not on the device, so detect finds nothing.
    public abstract boolean isOperational();

    // Frees the detector's native resources; a stand-in detector holds none.
    public void release() {
    }
}
