/*
 * Drag tool: points near the pointer take their displacement from behind the stroke, so content is
 * pushed along the direction of movement. The strength is set by the stroke length and the
 * Gaussian falloff.
 */
package com.calroren.deformer;

import android.graphics.Rect;

public class ToolMove extends ToolLocal {
	
	public ToolMove(int _scale, int _direction) {
		super(_scale, _direction);
		isTimed = false;
	}

	void do_apply(int cx, int cy, int[] rep, int offset, int[] outpt) {
		int x = cx - click_x;
		int y = cy - click_y;
		// calculate distance
		int f = loc_power*this.expx((x*x+y*y)*MAX_POS/r2);
		// calculate parallel shift in direction of alfa
		f /= 2;
		// Example at the center with loc_power 10, power 64 and a stroke along +x (sina 64): f =
		// 640/2 = 320, and fx = -320*64*64/4096 = -320, which samples 5 pixels back.
		int fx = - f*sina*power/MAX_PREC;
		int fy = - f*cosa*power/MAX_PREC;

		do_shift(cx, cy, rep, offset, fx, fy, outpt);
	}

	public void apply(int[] rep_from, int[] rep_to, int ptAtX, int ptAtY) {
		
		if (ptAtX != NO_WHERE && ptAtY != NO_WHERE) {
			Rect rc = this.getToolRect(ptAtX, ptAtY);

		// set start pointer to offset in original representation
				int off_start = rc.top*w+rc.left;
				int to_start = 0;
				int[] outpt = new int[2];

				// Only every second row and column is computed. rep_to is a local grid d pairs
				// wide and advances two pairs per step.
				for (int y = rc.top; y < rc.bottom; y+=2) {
					int offset = off_start;
					int to_rep_offset = to_start;
					if (y > 0 && y < h1) { // leave first and last rows in stable position (0,1)
						for (int x = rc.left; x < rc.right; x+=2) {
							if (x > 0 && x < w1) {
								do_apply(x, y, rep_from, offset, outpt);
								rep_to[to_rep_offset] = outpt[0];
								rep_to[to_rep_offset+1] = outpt[1];
							}
           				to_rep_offset += 4;
             				offset+=2;
							}
						}
           			off_start += w*2;
             		to_start += 4*d;
					}
		}
	}
	
}
