/*
 * Swirl tool: each point near the pointer is rotated about the click position by an angle that
 * shrinks with the Gaussian falloff, and direction sets the sense of rotation. Rotations use
 * integer sine and cosine tables that all instances share, covering half a turn in 4096 steps.
 */
package com.calroren.deformer;

import android.graphics.Rect;

public class ToolRotate extends ToolLocal {

	public ToolRotate (int _scale, int _direction) {
		super(_scale, _direction);
		isTimed = true;
 		// Zeroing these entries marks both static tables as unfilled, so the next sinx or cosx
 		// call rebuilds them.
 		maskSin[MAX_PREC_DIV_2] = 0;
		maskCos[0] = 0;
	}
	
//  precalculated sinx*MAX_PREC
	private static int[] maskSin = new int [MAX_PREC+1];

	//  precalculated cosx*MAX_PREC
	private static int[] maskCos = new int [MAX_PREC+1];


	/**
	 * Argument x stands for x*PI/4096, the result is scaled by 4096, and the angle is folded by
	 * symmetry into 0..4096. Example: x = 6144, three quarter turns, becomes 2048 with a negated
	 * sign, giving -4096.
	 */
	int sinx(int x) {
		if (maskSin[MAX_PREC_DIV_2] == 0)
			for (int i=0; i <= MAX_PREC; i++)
				maskSin[i] = (int) (MAX_PREC*Math.sin(i*3.14159265 / MAX_PREC ));

		// PI/MAX_PREC = k

		// sin (-k*x) = -sin(k*x)
		// sin (2*PI - k*x) = -sin(k*x)
		int sign = 1;
		if (x < 0) {
			// sin (-k*x) = -sin(k*x)
			x = -x;
			sign=-1;
		}
		if (x > 2*MAX_PREC)
			x = x % (2*MAX_PREC);


		if (x > MAX_PREC) {
			x = 2*MAX_PREC - x;
			sign = -sign;
		}
		return  sign>0 ? maskSin[x]: -maskSin[x];
	}

	int cosx(int x) {
		if (maskCos[0] == 0)
			for (int i = 0; i <= MAX_PREC; i++)
				maskCos[i] = (int) (MAX_PREC*Math.cos(i*3.14159265 / MAX_PREC ));

		if (x < 0)
			x = -x;
		if (x > 2*MAX_PREC)
			x = x % (2*MAX_PREC);

		if (x > MAX_PREC)
			x = 2*MAX_PREC - x;

		return maskCos[x];
	}

	protected void do_apply(int cx, int cy, int[] rep, int offset, int[] outpt) {
		int x = (cx - click_x);
		int y = (cy - click_y);
		int val = this.expx((x*x + y*y)*MAX_POS/r2);
		int fx=0, fy=0;
		if (val != 0) {
			// rotation angle depends on distance from the center
			double f = 2.0*direction*power*val*PRECISION_DIV_2/MAX_PREC_DIV_2;
			// calculate transformation matrix
			double s = PRECISION*sinx((int) (0.5+f))/(double) MAX_PREC;
			double c = PRECISION*cosx((int) (0.5+f))/(double) MAX_PREC;
			// rotate point x, y
			fx = (int) (x*c+y*s-x*PRECISION);
			fy = (int) (-x*s+y*c-y*PRECISION);
		}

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

			for (int y = rc.top; y < rc.bottom; y+=2) {
				int offset = off_start;
				int to_rep_offset = to_start;
				if (y >= 0 && y < h)
					for (int x = rc.left; x < rc.right; x+=2) {

						if (x > 0 && x < w) // leave first column in stable position (0,1)
						{
							do_apply(x, y, rep_from, offset, outpt);

							rep_to[to_rep_offset] = outpt[0];  
							rep_to[to_rep_offset+1] = outpt[1];
						}

						to_rep_offset += 4;
						offset += 2;
					}
				off_start += 2*w;
				to_start  += 4*d;
			}
		}
	}

	
	
}
