// Stands in for com.google.android.gms.vision.face.FaceDetector (play-services-vision is not
// served). It reports itself not operational, as the real detector does until its model is on
// the device, so callers take a photo without the face check; detect finds no face.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    private FaceDetector() {
    }

    public boolean isOperational() {
        return false;
    }

    public SparseArray<Object> detect(Frame frame) {
        return new SparseArray<>();
    }

    public void release() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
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
