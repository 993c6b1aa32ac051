/*
 * Detects up to NUM_FACES faces in a bitmap and applies a FaceTool to each found face, merging the
 * rects each tool reports.
 */
package com.calroren.deformer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.FaceDetector;

public class FaceProcess {

    public static final int NUM_FACES = 4;
    public FaceDetector.Face[] faces = new FaceDetector.Face[NUM_FACES];

    public int facesFound;
    
    FaceProcess(Bitmap bmp) {
    	Bitmap bmp_org = bmp;
    	int w = bmp_org.getWidth();
    	int h = bmp_org.getHeight();
    	// FaceDetector needs an even width, so an odd one is rescaled one pixel narrower, e.g. 401
    	// becomes 400; face coordinates then refer to that scaled bitmap.
    	if (w != (w/2)*2) { // Round bitmap size
     	   int w2 = (w/2)*2;
     	   bmp_org = Bitmap.createScaledBitmap(bmp_org,w2,h,true);    	   
    	   w = bmp_org.getWidth();
    	   h = bmp_org.getHeight();
    	}
        FaceDetector faceDetector = new FaceDetector(w,h,NUM_FACES);
        facesFound = faceDetector.findFaces(bmp_org, faces);        
    }
    
    public void draw(Canvas canvas, Point offset) {    
    }

    /**
     * The union starts as the full 0,0,w,h image, so the result never shrinks below it and only
     * grows where a tool reaches outside.
     */
    Rect process(int[] repers,int w, int h,FaceTool tool) {
    	int left = 0, top = 0; int bottom = h;  int right = w;
                    
        for (int i = 0; i < facesFound; i++) {
            FaceDetector.Face face = faces[i];        
            Rect r = tool.process(face, repers, w,h);
            left = Math.min(left,r.left);
            right = Math.max(right,r.right);
            top = Math.min(top,r.top);
            bottom = Math.max(bottom,r.bottom);
        }
    	return new Rect(left,top,right,bottom);    	
    }

    
    public int numFaces(){
        return facesFound;
    }


}
