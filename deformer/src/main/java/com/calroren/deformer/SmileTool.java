/*
 * Raises both mouth corners of a detected face. Two corner points are placed below the eye
 * midpoint and nudged right, and each is moved up and outward through Move.process with a radius
 * of half the eye distance. The result spans the left move's left and top and the right move's
 * right and bottom.
 */
package com.calroren.deformer;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

//smile deformation tool
public class SmileTool extends FaceTool
    {
    @Override
    Rect process(FaceDetector.Face face, int reperFeatures[], int w, int h)
	{
	PointF mid = new PointF();
	face.getMidPoint(mid);
	float dist = face.eyesDistance();
	float h_2 = 30;

	//shift right
	mid.x += dist/32;

	Point lh1 = new Point((int)(mid.x - 0.7F * dist/2), (int)(mid.y + h_2*dist/27));
	// For dist = 64 the target lies 16 px left of and 16 px above the corner.
	Point lh2 = new Point(lh1.x - (int)(dist/2)/2, lh1.y - (int)(dist/2)/2);
	Point rh1 = new Point((int)(mid.x + 0.7F*dist/2), (int)(mid.y + h_2*dist/27));
	Point rh2 = new Point(rh1.x + (int)(dist/2)/2, rh1.y - (int)(dist/2)/2);

	int x1 = w, x2 = 0, y1 = h, y2 = 0;

	// The move is applied twice to each corner.
	for(int i = 0; i < 2; i++)
		{
		Rect rc1 = Move.process(lh1, lh2, (int)(dist/2), reperFeatures, w, h);
		Rect rc2 = Move.process(rh1, rh2, (int)(dist/2), reperFeatures, w, h);

		x1 = Math.min(rc1.left, x1);
		x2 = Math.max(rc2.right, x2);

		y1 = Math.min(rc1.top, y1);
		y2 = Math.max(rc2.bottom, y2);
		}

	return new Rect(x1, y1, x2, y2);
	}
    }
