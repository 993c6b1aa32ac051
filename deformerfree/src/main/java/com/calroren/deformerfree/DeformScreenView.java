/*
 * Shows the working bitmap and passes touches to the hosting DeformScreen; the context casts
 * require that activity as host. A size change triggers its initial scaling. Each touch first
 * reaches a gesture detector, so a double tap runs the shared document's magic step. viewToImage
 * maps touch positions into bitmap pixels through the inverted image matrix.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

// The class to display active bitmap
public class DeformScreenView extends AppCompatImageView {
    DeformScreen deformScreen;
    GestureDetector gestureDetector;
    Bitmap curBitmap;


    public DeformScreenView(Context context) {
        super(context);
        deformScreen = (DeformScreen) context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public DeformScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        deformScreen = (DeformScreen) context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        {

            // Skips the zero sizes a view can report before layout.
            if (w > 0 && h > 0)
                deformScreen.InitialScaleBitmap(w, h);
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, even those rejected next, so double taps are still
        // recognised.
        gestureDetector.onTouchEvent(event);
        // When the screen asks to ignore the event, false leaves it unconsumed.
        if (deformScreen.DontProcessMouseEvent(event))
            return false;

        boolean f = deformScreen.ProcessMouseEvent(event);

        // ProcessMouseEvent's result does not change the answer; events that reach it always
        // return true.
        if (!f)
        {
            return true;
        }
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        if (bmp != null) {
            // Keeps a mutable copy, so later edits leave the caller's bitmap unchanged.
            bmp = bmp.copy(bmp.getConfig(), true);
        }
        curBitmap = bmp;
        super.setImageBitmap(bmp);
    }

    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so drawing is skipped until a new one is set.
        if (curBitmap != null && curBitmap.isRecycled()) {
            return;

        }
        super.onDraw(canvas);
    }

    /**
     * Converts the view's x/y coords to image's pixel coords
     **/
    public PointF viewToImage(PointF P)
    {

        // Map the point through the inverted image matrix
        Matrix matrix = getImageMatrix();
        if (matrix == null)
            return P;
        PointF bitmapP = P;
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, the input point itself is returned unmapped.
        if (matrix.invert(inverse)) {
            float[] values = {P.x, P.y};
            inverse.mapPoints(values);
            bitmapP = new PointF(values[0], values[1]);
        }
        return bitmapP;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // The whole image is processed, wherever the tap is.
            DeformerDoc doc = DeformerDocFactory.getDoc();
            {
                doc.magic(deformScreen);
            }
            return true;
        }
    }
}
