/*
 * Pushes the area below a point downward by running the Move warp twice on the same points, and
 * returns the union of the two changed rectangles.
 */
package com.calroren.deformerfree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class ChinTool extends FaceTool {
    @Override
    Rect process(float eyesdist_f, PointF p_f, final int[] pixels, int bmpW, int bmpH) {
        {
            p_f.x += eyesdist_f / 32.0f;
            // Start lies 50/27 of the distance below the shifted point; for distance 54 that is
            // 100 below, the diameter is 81 and the end point is 10 lower.
            Point start_p = new Point((int) p_f.x, (int) (p_f.y + eyesdist_f * 50 / 27));
            int diam = (int) (eyesdist_f * 3 / 2);
            Point end_p = new Point(start_p.x, start_p.y + diam / 8);
            // Starts inverted (left = bmpW, right = 0) so the first min and max take the first
            // result's edges.
            Rect rf = new Rect(bmpW, bmpH, 0, 0);
            for (int i = 0; i < 2; i++) {
                Rect r = Move.process(start_p, end_p, diam, pixels, bmpW, bmpH);
                rf.left = Math.min(r.left, rf.left);
                rf.right = Math.max(r.right, rf.right);
                rf.top = Math.min(r.top, rf.top);
                rf.bottom = Math.max(r.bottom, rf.bottom);
            }
            return rf;
        }
    }
}
