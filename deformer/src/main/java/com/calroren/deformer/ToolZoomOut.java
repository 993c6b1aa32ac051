package com.calroren.deformer;

import android.graphics.Rect;

/**
 * Shrinks the image around the click point by sampling from points farther out.
 */
public class ToolZoomOut extends ToolLocal {
	
	public ToolZoomOut (int _scale, int _direction) {
		super(_scale, _direction);
		isTimed = true;
	}
	
	protected void do_apply(int cx, int cy, int[] rep, int offset, int[] outpt) {
		// calculate distance
		int x = cx - click_x;
		int y = cy - click_y;
		int f = power*2*this.expx((x*x+y*y)*MAX_POS/r2);
		// calculate shift along x and y coordinate
		int fx = x*f/MAX_PREC;
		int fy = y*f/MAX_PREC;
		
		do_shift(cx, cy, rep, offset, fx, fy, outpt);
	}

	public void apply(int[] rep_from, int[] rep_to, int ptAtX, int ptAtY) {
		// set start pointer to offset in original representation

		Rect rc = this.getToolRect(ptAtX, ptAtY);

		{
			int off_start = rc.top*w+rc.left;
			// set start pointer for destination representation
			int to_start = 0;   
			int[] outpt = new int[2];
	
			for (int y = rc.top; y < rc.bottom; y+=2) {
				int offset = off_start;  
				int to_rep_offset = to_start;
				if (y >= 0 && y < h)
					for (int x = rc.left; x < rc.right; x+=2) {
						if (x > 0 && x < w) // leave first column in stable position (0,1) 
						{
							do_apply(x, y, rep_from, offset, outpt);
							rep_to[to_rep_offset] =  outpt[0];  
							rep_to[to_rep_offset+1] = outpt[1];
						}
						to_rep_offset += 4;
						offset+=2;
					}
				off_start += w*2;
				to_start += 4*d;
			}
		}
	}
}
