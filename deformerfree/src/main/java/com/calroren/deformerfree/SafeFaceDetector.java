package com.calroren.deformerfree;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;

/**
 * Hands detection on to the wrapped detector; when it throws, the result is empty instead.
 */
public class SafeFaceDetector extends Detector<Face> {
	private Detector<Face> delegate;

	public SafeFaceDetector(Detector<Face> delegate) {
		this.delegate = delegate;
	}

	@Override
	public SparseArray<Face> detect(Frame frame) {
		try {
			return delegate.detect(frame);
		} catch (Exception e) {
			return new SparseArray<Face>();
		}
	}

	@Override
	public boolean isOperational() {
		return delegate.isOperational();
	}
}
