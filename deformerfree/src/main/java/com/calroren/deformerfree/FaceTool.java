/*
 * Base for tools that work on the pixels around one face, given eye distance and midpoint, and
 * return a rectangle.
 */
package com.calroren.deformerfree;

import android.graphics.PointF;
import android.graphics.Rect;

public abstract class FaceTool {
	FaceTool() {
	}
	Rect getProcessRect() {
		return processRect;
	}
	abstract Rect process(float eyesDistance, PointF mp, int pixels[], int w, int h); 
	Rect processRect;
}
