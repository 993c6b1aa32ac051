/*
 * Shows two bitmaps side by side: the initial one in the left half of the view and the deformed
 * one in the right. Each is fitted into its half using the initial bitmap's aspect ratio, inset by
 * a margin and framed with a rounded outline. setBitmaps stores the pair and takes the size from
 * the initial bitmap, so onDraw draws both bitmaps from that one source rectangle.
 */
package com.calroren.deformer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

//projects view - Split view for real time deformation
public class ProjectView extends View
    {
    private Bitmap bmInitial = null;
    private Bitmap bmDeformed = null;
    /**
     * Size of the initial bitmap; it keeps its previous value when setBitmaps gets a null initial
     * bitmap.
     */
    int bmWidth, bmHeight;

    public ProjectView(Context p_context)
	{
	super(p_context);
	}

    boolean hasBitmaps()
	{
	// Only the initial bitmap is checked, so the deformed one may still be null.
	return (bmInitial != null && !bmInitial.isRecycled());
	}

    void setBitmaps(Bitmap a_bmInitial, Bitmap a_bmDeformed)
	{
	bmInitial = a_bmInitial;
	if(bmInitial != null)
		{
		bmWidth = bmInitial.getWidth();
		bmHeight = bmInitial.getHeight();
		}
	bmDeformed = a_bmDeformed;
	}

    /**
     * An opaque rounded rectangle is drawn first as a mask, and with SRC_IN the bitmap is kept
     * only where that mask is, so pixels beyond the corners stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
	{
	Bitmap output =
	    Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(output);

	int color = 0xff424242;
	Paint paint = new Paint();
	Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	RectF rectF = new RectF(rect);
	float roundPx = pixels;

	paint.setAntiAlias(true);
	canvas.drawARGB(0, 0, 0, 0);
	paint.setColor(color);
	canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	canvas.drawBitmap(bitmap, rect, rect, paint);

	return output;
	}


    @Override
    protected void onDraw(Canvas canvas)
	{
	super.onDraw(canvas);
	try
		{
		int h = getHeight();
		int w = getWidth();

		//each half of the view shows one bitmap
		w /= 2;

		if(h == 0 || w == 0) return;

		Rect rc1 = new Rect();
		Rect rc2 = new Rect();

		// The aspect ratios are compared by cross-multiplying. For an 800x600 view (w = 400) and a
		// 1000x500 bitmap, 1000*600 > 500*400, so the bitmap spans the half's width and h1 =
		// 500*400/1000 = 200, centred at top 200.
		if(bmWidth * h > bmHeight * w) //wide
			{
			rc1.left = 0;
			rc1.right = w;
			rc2.left = w;
			rc2.right = w * 2;

			int h1 = (bmHeight * w / bmWidth);
			rc2.top = rc1.top = (h - h1) / 2;
			rc2.bottom = rc1.bottom = rc1.top + h1;
			}
		else
			{
			rc1.top = rc2.top = 0;
			rc1.bottom = rc2.bottom = h;

			int w1 = (bmWidth * h / bmHeight);
			rc2.left = rc1.left = (w - w1) / 2;
			rc2.right = rc1.right = rc1.left + w1;

			// The right rectangle is the left one moved by one half width.
			rc2.left += w;
			rc2.right += w;
			}

		// The margin is 5% of the half width; in the example d = 20, so rc1 becomes (20, 220, 380,
		// 380).
		int d = w / 20;
		rc1.left += d;
		rc2.left += d;
		rc1.right -= d;
		rc2.right -= d;
		rc1.top += d;
		rc2.top += d;
		rc1.bottom -= d;
		rc2.bottom -= d;

		float scale = ((float)rc1.height()) / bmHeight;
		// When the target is smaller than the bitmap, both stored bitmaps are replaced by copies
		// at the display scale and the size is updated, so the next draw computes scale against
		// the new size.
		if(scale < 0.99)
			{
			Matrix m = new Matrix();
			m.postScale(scale, scale);

			Bitmap bm1 = null;
			if(bmInitial != null)
				{
				bm1 = Bitmap.createBitmap(bmInitial, 0, 0, bmWidth, bmHeight, m, true);
				bmInitial = bm1;
				}

			if(bmDeformed != null)
				{
				bm1 = Bitmap.createBitmap(bmDeformed, 0, 0, bmWidth, bmHeight, m, true);
				bmDeformed = bm1;
				}
			if(bmInitial != null)
				{
				bmWidth = bmInitial.getWidth();
				bmHeight = bmInitial.getHeight();
				}
			}

		Rect rcSrc = new Rect(0, 0, bmWidth, bmHeight);
		if(bmInitial != null) canvas.drawBitmap(bmInitial, rcSrc, rc1, null);
		if(bmDeformed != null)
			canvas.drawBitmap(bmDeformed, rcSrc, rc2, null);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width and the corner radius are both half the margin.
		float strokeW = d / 2.f;
		paint.setStrokeWidth(strokeW);
		paint.setAntiAlias(true);
		paint.setColor(0xffacacaa);
		canvas.drawRoundRect(new RectF(rc1), strokeW, strokeW, paint);
		paint.setColor(0xff86b66d);
		canvas.drawRoundRect(new RectF(rc2), strokeW, strokeW, paint);
		}
	catch(Exception e)
		{
		e.toString();
		}
	}
    }
