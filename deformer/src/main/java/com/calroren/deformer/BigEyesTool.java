/*
 * Enlarges both eyes of a detected face by running two ToolZoomInStrong passes over repers, which
 * holds an x,y int pair per pixel in rows of width w. Each pass zooms a square work array, fills
 * its odd grid points by averaging neighbours, and copies it back clipped to the image. The second
 * pass reads repers after the first has been written, so overlapping eye areas compound. The
 * returned rect runs from the first square's top-left to the second's bottom-right.
 */
package com.calroren.deformer;

import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

public class BigEyesTool extends FaceTool {

	BigEyesTool() {}

	@Override
	Rect process(FaceDetector.Face face, int[] repers,int w,int h) {
        PointF midPoint = new PointF();
        face.getMidPoint(midPoint);
        // Fixed eye height as an integer fraction of the image, e.g. h=1200 gives y=625.
        if (StartActivity.deformerDoc.patchBaba()) midPoint.y = h*(500+125)/1200;
        float eyesDistance = face.eyesDistance();
        // Nudges the centre right by 1/32 of the eye distance, e.g. 64 gives +2; the eyes then sit
        // half the distance to each side.
        midPoint.x += eyesDistance / 32;
        final int eyes_dest = (int)(eyesDistance*2/3);
        final int eye1_x = (int)(midPoint.x - eyesDistance / 2);
        final int eye2_x = (int)(midPoint.x + eyesDistance / 2);
        final int eye_y  =(int)(midPoint.y); 
        
        // Strength as a percentage of the smaller image side, e.g. eyes_dest 60 on 600 gives 10;
        // integer division gives 0 for tiny faces.
        int power = 100*eyes_dest/Math.min(w, h);
        
        final ToolZoomIn process_tool1 = new ToolZoomInStrong(power,1);
        final ToolZoomIn process_tool2 = new ToolZoomInStrong(power,1);
        
        process_tool1.initTool( eye1_x, eye_y,w ,h);
        process_tool2.initTool( eye2_x, eye_y,w ,h);
        
        Rect rc1 = process_tool1.getToolRect( eye1_x, eye_y );
        
        // Both tools get the same power, and this radius from the first square is reused for the
        // second pass.
        final int tool_rad = rc1.width() / 2;
        Rect rc2 = process_tool2.getToolRect( eye2_x, eye_y); 
        
        final int w1 = w - 1;
        final int h1 = h - 1;
        
        final int[] tool_rep = process_tool1.allocWorkRep();
        final int[] tool_rep2 = process_tool2.allocWorkRep();
        
		int len = tool_rep.length;
        for (int i = 0; i < len; i++) {
        	tool_rep2[i] = 0;
        	tool_rep[i] = 0;
        }    
        process_tool1.apply( repers, tool_rep,eye1_x, eye_y );
        
    	int j,i, y, ind_rep,ind_res, len2; int rx,ry;
        // even rows: odd points get the average of their horizontal neighbours
        ind_rep = 1;
        // Row pairs advance by 4*(2r+1) ints; e.g. r=2 gives rows of 5 points (10 ints), and point
        // 1's x at index 2 averages indices 0 and 4 while its y averages 1 and 5.
        for (y=0; y<tool_rad*2+1;y+=2) {
        	ind_res = ind_rep+1;
        	for (i = 1; i < tool_rad*2+1;i+=2) {
        		rx = (tool_rep[ind_res-2]+tool_rep[ind_res+2]);
            	ry = (tool_rep[ind_res-1]+tool_rep[ind_res+3]);
            	tool_rep[ind_res] = (rx/2);
            	tool_rep[ind_res+1]= (ry/2);
                ind_res+=2+2;
            }
        	ind_rep+= (tool_rad*2+1)*4;
        }
        
        // odd rows: every point gets the average of its vertical neighbours
        len = (tool_rad*2+1)*2;
        len2=len;
        ind_rep = len;
        // Starts at row 1 (offset len2) and averages the rows above and below, so the even rows
        // must already be complete.
        for (y=1; y<tool_rad*2+1;y+=2) {  		
        	ind_res = ind_rep;
        	for (i = 0; i < tool_rad*2+1;i++) {
        		rx = (tool_rep[ind_res-len2]+tool_rep[ind_res+len2]);
            	ry = (tool_rep[ind_res+1-len2]+tool_rep[ind_res+1+len2]);
            	tool_rep[ind_res] = (rx/2);
            	tool_rep[ind_res+1]= (ry/2);
                ind_res+=2;
            }
        	ind_rep += (tool_rad*2+1)*4;
        }
        // copy the work area back into repers, clipped to the image
        ind_res  = rc1.top*w + rc1.left;
        rx = 0; ind_rep = 0; len = tool_rad*2 + 1;
        int len_real = len - 2;
        if (rc1.right <= 0) len_real = 0;
        else if (rc1.left < 0) {ind_res = rc1.top*w; rx = -rc1.left; ind_rep = rx; len_real = len - 2 - rx;}
        else if (rc1.right >= w1) len_real = len - 2 - (rc1.right - w1);
		if (len_real > 0) {
	        // Point counts become int offsets, two ints per pixel.
	        len_real *= 2; ind_rep *= 2; ind_res *= 2;   len *= 2; 
	        for (j = rc1.top; j < rc1.bottom - 2; j++) {
	            // Rows outside the image are skipped, but both indices still advance to stay
	            // aligned.
	            if (j >= 0 && j < h1)
	                System.arraycopy(tool_rep, ind_rep,repers, ind_res, len_real);
	            ind_res += w*2; ind_rep += len;
	        }
		}
		
	    process_tool2.apply( repers,tool_rep2, eye2_x, eye_y );
        
        ind_rep = 1;
        for (y=0; y<tool_rad*2+1;y+=2) {
        	ind_res = ind_rep+1;
        	for (i = 1; i < tool_rad*2+1;i+=2) {
        		
        		rx = (tool_rep2[ind_res-2]+tool_rep2[ind_res+2]);
            	ry = (tool_rep2[ind_res-1]+tool_rep2[ind_res+3]);
            	tool_rep2[ind_res] = (rx/2);
            	tool_rep2[ind_res+1]= (ry/2);
            	
                ind_res+=2+2;
            }
        	ind_rep += (tool_rad*2+1)*4;
        }
        
        len = (tool_rad*2+1)*2;
        len2=len;
        ind_rep = len;
        for (y=1; y<tool_rad*2+1;y+=2) {  		
        	ind_res = ind_rep;
        	for (i = 0; i < tool_rad*2+1;i++) {
        		rx = (tool_rep2[ind_res-len2]+tool_rep2[ind_res+len2]);
            	ry = (tool_rep2[ind_res+1-len2]+tool_rep2[ind_res+1+len2]);
            	tool_rep2[ind_res] = (rx/2);
            	tool_rep2[ind_res+1]= (ry/2);
                ind_res+=2;
            }
        	ind_rep += (tool_rad*2+1)*4;
        }
        ind_res  = rc2.top*w + rc2.left;
        rx = 0; ind_rep = 0; len = tool_rad*2 + 1;
        len_real = len - 2;
        if (rc2.right <= 0) len_real = 0;
        else if (rc2.left < 0) {ind_res = rc2.top*w; rx = -rc2.left; ind_rep = rx; len_real = len - 2 - rx;}
        else if (rc2.right >= w1) len_real = len - 2 - (rc2.right - w1);
		if (len_real > 0) {
	        len_real *= 2; ind_rep *= 2; ind_res *= 2;   len *= 2; 
	        for (j = rc2.top; j < rc2.bottom - 2; j++) {
	            if (j >= 0 && j < h1)
	                System.arraycopy(tool_rep2,ind_rep,repers, ind_res, len_real);
	            ind_res += w*2; ind_rep += len;
	        }
		}
		return new Rect(rc1.left,rc1.top,rc2.right,rc2.bottom);
	}		
}
