/*
 * Detector whose detect always returns null instead of any faces.
 */
package com.calroren.deformerfree;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

class HuaweiDetector {

	public SparseArray<Face> detect(Bitmap bitmap) {
		return null;
	}

}
