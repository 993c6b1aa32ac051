/*
 * Applies a smile warp for a face whose width and centre come from the caller. It places two mouth
 * corners below the centre, pulls each one outward and upward twice through Move.process, and
 * returns a bounding rectangle of the changed area. The returned rectangle takes left and top only
 * from the left corner's result, and right and bottom only from the right one's.
 */
package com.calroren.deformerfree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class SmileTool extends FaceTool {

    @Override
    Rect process(float faceW, PointF center, int v[], int w, int h) {
        // Слегка подрегулируем
        center.x += faceW / 32;

        // Смещение уголков рта от центра
        float size = 0.7f * faceW / 2;

        // Worked example: faceW 270 gives size 94.5, and both corners sit 300 pixels below the
        // centre.
        Point left = new Point((int)(center.x - size), (int)(center.y + 30 * faceW / 27));
        int radius = (int)(faceW / 2);
        // With faceW 270 the radius is 135 and the shift is 67, so each corner is pulled 67 pixels
        // out and 67 up.
        int shift = radius / 2;
        Point left1 = new Point(left.x - shift, left.y - shift);
        Point right = new Point((int)(center.x + size), (int)(center.y + 30 * faceW / 27));
        Point right1 = new Point(right.x + shift, right.y - shift);

        int minx = w,
                maxx = 0,
                miny = h,
                maxy = 0;

        // Each pass calls Move.process again on the same points and the same array v, so the warp
        // is applied twice.
        for (int i = 0; i < 2; i++) {
            Rect rect = Move.process(left, left1, radius, v, w, h);
            Rect rect1 = Move.process(right, right1, radius, v, w, h);

            minx = Math.min(rect.left, minx);
            maxx = Math.max(rect1.right, maxx);
            miny = Math.min(rect.top, miny);
            maxy = Math.max(rect1.bottom, maxy);
        }

        return new Rect(minx, miny, maxx, maxy);
    }

}
