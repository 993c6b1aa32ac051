/*
 * Shows the image being deformed, forwards size changes and touches to the hosting DeformScreen,
 * remembers its bitmap so a recycled one is not drawn, and maps view coordinates back to image
 * coordinates through the inverted image matrix.
 */
package com.calroren.deformer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DeformScreenView extends ImageView {
	
	public DeformScreenView(Context context) {
		super(context);
		// The hosting context must be a DeformScreen, or the cast throws.
		deformScreen = (DeformScreen) context;
        setFocusable(true);
        setFocusableInTouchMode(true);
	}
	
	public DeformScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		deformScreen = (DeformScreen) context;
        setFocusable(true);
        setFocusableInTouchMode(true);
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes during layout are ignored so scaling always gets real dimensions.
		if (w > 0 && h > 0) deformScreen.InitialScaleBitmap(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (!deformScreen.ProcessMouseEvent(event))
    	{}
        // The touch is consumed whatever ProcessMouseEvent returns.
        return true;
    }	
    
    @Override
        public void setImageBitmap(Bitmap bm) {
        	curBitmap = bm;
        	super.setImageBitmap(bm);
        }
    
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing is skipped only when the current bitmap has been recycled.
		if (curBitmap==null || !curBitmap.isRecycled())
		super.onDraw(canvas);
	}
	
	/**
	 * Returns src itself when there is no matrix or it cannot be inverted.
	 */
	public PointF viewToImage(PointF src) {
		Matrix mx = getImageMatrix();
		if (mx != null) {
			Matrix curMatrix = new Matrix();
			if (mx.invert(curMatrix)) {
				float[] pt = { src.x, src.y };
        		curMatrix.mapPoints(pt);
        		return new PointF(pt[0], pt[1]);
			}
		}
		return src;
	}
	
    DeformScreen deformScreen;
    Bitmap curBitmap;
}
