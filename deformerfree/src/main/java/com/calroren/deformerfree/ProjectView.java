/*
 * Draws the initial bitmap in the left half of the view and the deformed one in the right half.
 * Each is scaled to fit its half with its aspect ratio kept, inset by a margin and covered by a
 * frame image. setBitmaps supplies the pair and the size that onDraw scales by.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class ProjectView extends View {
    private Bitmap bmInitial = null;
    private Bitmap bmDeformed = null;
    int bmWidth;
    int bmHeight;
    /**
     * The static frames are loaded by the first view built and shared by all later instances.
     */
    private static Bitmap bmFrameVert;
    private static Bitmap bmFrameHorz;

    public ProjectView(Context context) {
        super(context);
        if (bmFrameVert == null)
            bmFrameVert = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.frame)).getBitmap();
        if (bmFrameHorz == null)
            bmFrameHorz = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.frame_horz)).getBitmap();
    }

    boolean hasBitmaps() {
        return bmInitial != null && !bmInitial.isRecycled();
    }
    /**
     * The size comes only from the initial bitmap and is the source rectangle for both bitmaps; a
     * null initial keeps the old size.
     */
    void setBitmaps(Bitmap bmInitial, Bitmap bmDeformed) {
        this.bmInitial = bmInitial;
        if (bmInitial != null) {
            bmWidth = bmInitial.getWidth();
            bmHeight = bmInitial.getHeight();
        }
        this.bmDeformed = bmDeformed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If no size was ever set, the else branch divides by zero and the empty catch leaves the
        // view blank.
        try {
            int nHeight = getHeight();
            int nHalfWidth = getWidth() / 2;
            if (nHeight == 0 || nHalfWidth == 0)
                return;
            Rect r1 = new Rect();
            Rect r2 = new Rect();

            // The bitmap is wider than a half slot, so it fills the width and is centred
            // vertically: 1000x500 in an 800x600 view gets height 400*500/1000 = 200 and top
            // (600-200)/2 = 200.
            if (bmWidth * nHeight > bmHeight * (nHalfWidth)) {
                r1.left = 0;
                r1.right = nHalfWidth;
                r2.left = nHalfWidth;
                r2.right = nHalfWidth * 2;

                int nCurrentHeight = (nHalfWidth) * bmHeight / bmWidth;
                r1.top = (nHeight - nCurrentHeight) / 2;
                r2.top = (nHeight - nCurrentHeight) / 2;
                r1.bottom = r1.top + nCurrentHeight;
                r2.bottom = r2.top + nCurrentHeight;
            } else {
                // Otherwise it fills the height: 500x1000 in 800x600 gets width 300 at left 50,
                // and the right box starts at 450.
                r1.top = 0;
                r2.top = 0;
                r1.bottom = nHeight;
                r2.bottom = nHeight;

                int nCurrentWidth = nHeight * bmWidth / bmHeight;
                r1.left = (nHalfWidth - nCurrentWidth) / 2;
                r1.right = r1.left + nCurrentWidth;
                r2.left = r1.left + nHalfWidth;
                r2.right = r1.right + nHalfWidth;
            }
            // The inset is a twentieth of the half width, 20 px for a 400 px half.
            int nOffset = nHalfWidth / 20;
            r1.top += nOffset;
            r2.top += nOffset;
            r1.left += nOffset;
            r2.left += nOffset;
            r1.right -= nOffset;
            r2.right -= nOffset;
            r1.bottom -= nOffset;
            r2.bottom -= nOffset;

            Rect r0 = new Rect(0, 0, bmWidth, bmHeight);
            // Square bitmaps get the vertical frame.
            Bitmap bmFrame = (bmWidth > bmHeight) ? bmFrameHorz : bmFrameVert;
            Rect rFrame = new Rect(0, 0, bmFrame.getWidth(), bmFrame.getHeight());

            if (bmInitial != null) {
                canvas.drawBitmap(bmInitial, r0, r1, null);
                canvas.drawBitmap(bmFrame, rFrame, r1, null);
            }
            if (bmDeformed != null) {
                canvas.drawBitmap(bmDeformed, r0, r2, null);
                canvas.drawBitmap(bmFrame, rFrame, r2, null);
            }
        } catch(Exception e) {
        }
    }
}
