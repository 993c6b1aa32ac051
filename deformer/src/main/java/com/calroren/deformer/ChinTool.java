/*
 * Pulls the chin down by running Move.process twice from a point below the eye midpoint to one
 * chins/8 lower, returning the union of both passes' rects.
 */
package com.calroren.deformer;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

public class ChinTool extends FaceTool {

	@Override
	Rect process(FaceDetector.Face face, int[] repers,int w,int h) {
        PointF midPoint = new PointF();
        face.getMidPoint(midPoint);
        float eyesDistance = face.eyesDistance();
        midPoint.x += eyesDistance / 32;
        final int chin_x = (int)(midPoint.x );
        // For an eye distance of 54, the chin sits 100 below the midpoint, chins is 81, and the
        // move is 10 pixels.
        final int chin_y = (int)(midPoint.y + 50*eyesDistance / 27);
        int chins=(int)(3*eyesDistance / 2);
        Point on_face_point = new Point(chin_x, chin_y);
        Point on_space_point = new Point(on_face_point.x, on_face_point.y + chins/8);
        int x1,y1,x2,y2;
        // The bounds start inverted, so the first pass's rect sets them.
        x1 = w; x2 = 0; y1 = h; y2 = 0;
        for (int pass = 0; pass < 2; pass++) {
        	Rect r = Move.process( on_face_point, on_space_point, chins, repers, w, h);
            x1 = Math.min(r.left, x1); x2 = Math.max(r.right, x2);
            y1 = Math.min(r.top, y1); y2 = Math.max(r.bottom, y2);
        }
        return new Rect(x1,y1,x2,y2);
	}		
}
