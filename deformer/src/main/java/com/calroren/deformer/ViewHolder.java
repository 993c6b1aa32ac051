/*
 * View-side hooks that refresh the controls and image and map view points to image coordinates.
 */
package com.calroren.deformer;

import android.graphics.PointF;

public interface ViewHolder {
	public void updateUndoRedo();
	public void updatePower(int power);
	public void updatePlayState();
	void updateImage();
	PointF viewToImage(PointF point);
}
