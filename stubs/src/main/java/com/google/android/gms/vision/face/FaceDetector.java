// Stand-in for Play Services vision's face detector, whose on-device model cannot be had here:
// it is never operational and finds no faces, so callers take their own fallback.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

public class FaceDetector extends Detector<Face> {
    public static final int ALL_LANDMARKS = 1;

    private FaceDetector() {
    }

    @Override
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<Face>();
    }

    @Override
    public boolean isOperational() {
        return false;
    }

    // Tracking and landmark settings have no effect on a detector without a model.
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
