/*
 * Restore tool: near the pointer, each point's displacement is pulled back toward zero, most
 * strongly at the click position. Repeated ticks gradually return the picture to its undeformed
 * state.
 */
package com.calroren.deformer;

import android.graphics.Rect;

public class ToolUndo extends ToolLocal {

	public ToolUndo (int _scale, int _direction) {
		super(_scale, _direction);
		isTimed = true;
	}
	
	protected void do_apply(int cx, int cy, int[] rep, int offset, int[] outpt) {
		// calculate distance
		int x = cx - click_x;
		int y = cy - click_y;
		int off = offset*2;
		// off reads this point's own stored displacement. Example at the center with power 64: f =
		// 64*64/8 = 512, so the shift is minus one eighth of that displacement, and do_shift adds
		// back the field sampled there.
		int f = power*this.expx((x*x+y*y)*MAX_POS/r2)/8;
		// shift back against the current displacement
		int fx = - rep[off]*f/MAX_PREC;
		int fy = - rep[off+1]*f/MAX_PREC;
		do_shift(cx, cy, rep, offset, fx, fy, outpt);
	}

	public void apply(int[] rep_from, int[] rep_to, int ptAtX, int ptAtY) {
		
		if (ptAtX != NO_WHERE && ptAtY != NO_WHERE)
		{	
			Rect rc = this.getToolRect(ptAtX, ptAtY);

			// set start pointer to offset in original representation
			int off_start = rc.top*w+rc.left;
			int to_start = 0; 
			int[] outpt = new int[2];
	
			int x = 0, y = 0;
			for (y = rc.top; y < rc.bottom; y+=2) {
				int offset = off_start;
				int to_rep_offset = to_start;
				if (y >= 0 && y < h)
					for (x = rc.left; x < rc.right; x+=2) {
						if (x > 0 && x < w) // leave first column in stable position (0,1) 
						{
							do_apply(x, y, rep_from, offset, outpt);
							rep_to[to_rep_offset]=  outpt[0];  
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
