package com.calroren.deformer;

import android.graphics.Rect;

/**
 * Pushes pixels along a fixed random field. Its strength falls off from the brush centre and grows
 * with drag speed.
 */
public class ToolExplosion extends ToolLocal {
	int[] mask;

	public ToolExplosion (int _scale, int _direction) {
		super(_scale, _direction);
		// Setting d to 0 here makes the first initTool see a changed d and build the field.
		d = 0;
		isTimed = true;
	}
	
	public void initTool (int _click_x, int _click_y, int _picW, int _picH) {

		int dOld = d;
		super.initTool(_click_x, _click_y, _picW, _picH);
		// The random field depends only on the brush diameter, so it is rebuilt only when d
		// changes.
		if (d != dOld) {
			RandDeform rnd = new RandDeform(RandDeform.BLOT, 3200, 30, d);   
			// The constructor has already built the random table with a spread of 50, so this
			// reset changes nothing: each new size gets a new random pattern.
			rnd.m_iRnd = 0;

			mask = allocWorkRep();   
			int offset = 0;
			// fill the mask with random shifts
			int pt[] = new int[2];
			for (int y = 0; y < d; y++) {
				for (int x = 0; x < d; x++) {

					rnd.GetShift(x, y, d, d, pt);
					mask[offset++] = pt[0];
					mask[offset++] = pt[1];
				}
			}					

		}
			

	}

	void do_apply(int cx, int cy, int[] rep, int offset, int[] outpt) {
		// calculate distance
		int x = cx - click_x;
		int y = cy - click_y;
		int f = loc_power*2*this.power*expx((x*x+y*y)*MAX_POS/r2);
		// Index of (x, y) in the d-by-d field, relative to the brush's top-left corner.
		int off = ((rad+y)*d+(rad+x))*2;
	
		// This only guards the upper end. Points are expected to lie within rad of click, which
		// keeps off non-negative.
		if (off < d*2*d) {
			int ptx = mask[off];
			int pty = mask[off+1];
			// then multiply pt to f and divide by MAX_PREC
			int fx = (ptx*f)/MAX_PREC;
			int fy = (pty*f)/MAX_PREC;
			do_shift(cx, cy, rep, offset, fx, fy, outpt);
		}
	}

	public void apply(int[] rep_from, int[] rep_to, int ptAtX, int ptAtY) {
		Rect rc = this.getToolRect(ptAtX, ptAtY);

		if (ptAtX != NO_WHERE && ptAtY != NO_WHERE) {
			// set start pointer to offset in original representation
			int off_start = rc.top*w+rc.left;
			
			// set start pointer for destination representation
			int to_start = 0;
			int[] outpt = new int[2];
			// Every second row and column is visited. Each output entry takes 4 ints, which is two
			// pixels' pairs, so the destination advances by 4*d ints per row.
			for (int y = rc.top; y < rc.bottom; y+=2) {
				int offset = off_start;  
				int to_rep_offset = to_start;
				// The outer rows and columns are skipped, so their displacements stay unchanged.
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
