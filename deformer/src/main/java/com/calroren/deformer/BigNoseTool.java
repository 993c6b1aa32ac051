/*
 * Enlarges the nose with one ToolZoomInStrong pass below the eye midpoint, on repers laid out as
 * an x,y int pair per pixel. Like the eye tool, it zooms into a work square, averages the odd grid
 * points from their neighbours, and copies the square back clipped to the image, returning the
 * square's rect.
 */
package com.calroren.deformer;

import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;

public class BigNoseTool extends FaceTool {
	
	@Override
	Rect process(FaceDetector.Face face, int[] repers,int w,int h) {
        PointF midPoint = new PointF();
        face.getMidPoint(midPoint);
        float eyesDistance = face.eyesDistance();
        midPoint.x += eyesDistance / 32;
        // The zoom size is 3/4 of the eye distance, and the centre sits 17/27 of it below the
        // midpoint, e.g. 54 gives 40 and 34.
        final int nose_dest = (int)(eyesDistance*3/4);
        final int nose_x = (int)(midPoint.x);
        final int nose_y = (int)(midPoint.y + 17*eyesDistance / 27);
        
        // Percentage of the smaller side; integer division makes small faces 0.
        int power = 100*nose_dest/Math.min(w, h);
        
        final ToolZoomIn process_tool = new ToolZoomInStrong(power,1);
        process_tool.initTool( nose_x,nose_y, w, h);
        
        Rect rc = process_tool.getToolRect( nose_x,nose_y );
        
        final int tool_rad = rc.width() / 2;

        final int w1 = w - 1;
        final int h1 = h - 1;
        
		final int[] tool_rep = process_tool.allocWorkRep();
		int len = tool_rep.length;
        for (int i = 0; i < len; i++) {
        	tool_rep[i] = 0;
        }    
        // The averaging passes below treat tool_rep as (2r+1) squared x,y pairs after this call.
        process_tool.apply( repers, tool_rep, nose_x,nose_y );
        
    	int j,i, y, ind_rep,ind_res, len2; int rx,ry;
        // even rows: odd points get the average of their horizontal neighbours
        ind_rep = 1;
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
        ind_res  = rc.top*w + rc.left;
        rx = 0; ind_rep = 0; len = tool_rad*2 + 1;
        int len_real = len - 2;
        if (rc.right <= 0) len_real = 0;
        else if (rc.left < 0) {ind_res = rc.top*w; rx = -rc.left; ind_rep = rx; len_real = len - 2 - rx;}
        else if (rc.right >= w1) len_real = len - 2 - (rc.right - w1);
		if (len_real > 0) {
	        len_real *= 2; ind_rep *= 2; ind_res *= 2;   len *= 2; 
	        for (j = rc.top; j < rc.bottom - 2; j++) {
	            if (j >= 0 && j < h1)
	                System.arraycopy(tool_rep, ind_rep,repers, ind_res, len_real);
	            ind_res += w*2; ind_rep += len;
	        }
		}		
		return rc;
	}		
}
