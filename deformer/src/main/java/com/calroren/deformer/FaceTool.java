/*
 * Base for per-face deformations: process edits repers around one face and returns the area it
 * touched.
 */
package com.calroren.deformer;

import android.graphics.Rect;
import android.media.FaceDetector;

public abstract class FaceTool {
	
	FaceTool() {}
	
	abstract Rect process(FaceDetector.Face face, int[] repers,int w,int h);
	
	Rect getProcessRect()
	{
		return processRect;
	}
	
	Rect processRect;
}
