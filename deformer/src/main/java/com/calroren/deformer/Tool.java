/*
 * Base for tools that edit a displacement field holding one (dx, dy) pair per pixel in 1/64-pixel
 * units. initTool must run before apply at each pointer position: it records the stroke direction
 * and length, then usePicSize derives rad, d and r2. Subclasses scale a shift by the expx falloff
 * and pass it to do_shift, which samples the existing field. terminateTool ends the stroke.
 */
package com.calroren.deformer;

import android.graphics.Rect;

public abstract class Tool {
	protected int power;
	protected int direction;
	protected int click_x;
	protected int click_y;
	protected int loc_power;
	protected int max_loc_power;
	
	/**
	 * 64 is fixed-point one: a shift of 64 is one pixel, and products of two such fractions are
	 * divided by PREC_SQR, 4096.
	 */
	public final static int PRECISION    =   64;
	public final static int PRECISION1 = PRECISION-1;
	public final static int PRECISION_DIV_2  = PRECISION/2;
	public final static int MAX_POS = PRECISION; 
	public final static int NO_WHERE = -4000;
	
	public final static int PREC_SQR = PRECISION*PRECISION;
   public final static int PREC1_SQR = PRECISION1*PRECISION1;
   public final static int MAX_PREC = PREC_SQR;
   public final static int MAX_PREC_DIV_2 = MAX_PREC/2;

	protected double alfa;
	protected int sina, cosa;
	protected Boolean isTimed;

	public Boolean timed() {
		return isTimed;
	}
	
	protected  int picW, picH;
	protected int w, h;
	protected int w1, h1;
	private final int[] mask = new int [MAX_POS];
	protected int rad;
	protected int r2;
	protected int d;
	protected int scale;

	public abstract void apply(int[] rep_from, int[] rep_to, int ptAtX, int ptAtY);
	public abstract Boolean isLocal();
	public abstract int[] allocWorkRep();

	public Tool() {
		scale = 12;
		power = PRECISION;
		direction = 1;
		click_x = NO_WHERE;
		click_y = NO_WHERE;
		isTimed = true;
	}

	public Tool(int _scale, int _direction) {
		scale = _scale;
		power = PRECISION;
		direction = _direction;
		click_x = NO_WHERE;
		click_y = NO_WHERE;
		isTimed = true;
	}
	
	/**
	 * Example: a 480x640 picture with scale 12 gives rad 57, d 115 and r2 3249.
	 */
	protected void usePicSize (int _picW, int _picH) {
		picW = _picW;
		picH = _picH;
		rad = Math.min(picW, picH)*scale/100;
		d = 2*rad+1;
		r2 = (int) ((float) rad*rad);	
		w = _picW;
		h = _picH;
	}


	/**
	 * The first call after construction or terminateTool copies the click into the previous
	 * position, so dx and dy are 0, alfa is 0, sina is 0 and cosa is 64. atan2 takes dx first, so
	 * sina follows dx.
	 */
	public void initTool(int _click_x, int _click_y, int _picW, int _picH) {
		if (click_x == NO_WHERE) {
			click_x = _click_x;
			click_y = _click_y;
		}
		
		int dx = _click_x - click_x;
		int dy = _click_y - click_y;
	
		alfa = Math.atan2(dx, dy);
		sina = (int) (PRECISION*Math.sin(alfa)); 
		cosa = (int) (PRECISION*Math.cos(alfa));
		
		click_x = _click_x;
		click_y = _click_y;
		
		w = _picW;
		w1 = w - 1;
		
		h = _picH; 
		h1 = h - 1;
		
		// The cap is half of rad as it stands before usePicSize, called below, recomputes it.
		loc_power = (int) Math.max(2.0, Math.sqrt((double) dx*dx + dy*dy));
		loc_power = Math.min(rad/2,loc_power);
		
		max_loc_power = Math.max(max_loc_power, loc_power);
		
		usePicSize(_picW, _picH);
	}
	

	
	public void terminateTool() {
		click_x = NO_WHERE;
		click_y = NO_WHERE;
		max_loc_power = 0;
	}

	/**
	 * Example: x = -70 gives i = -133/64 = -2, which is the floor, and later a0 = -70 + 128 = 58;
	 * plain division would give -1.
	 */
	protected void do_shift (int cx, int cy, int[] rep, int offset, int x, int y, int[] outpt) {
		// target point coordinates
		// if x,y > 0 simply divide by PRECISION 
		// else we have to analize sign due to rounding error
		int i =  (x >= 0) ? x : x - PRECISION + 1;
		i = i/PRECISION;
		
		int j =  (y >= 0) ? y : y - PRECISION + 1;
		j = j/PRECISION;
		
		int xx = cx +i;
		int yy = cy +j;

		if (xx < 0 || xx >= (w1 - 1) || yy < 0 || yy >= (h1 - 1)) {
			// if target point is out of bound then it is white point (0, 0)
			outpt[1] = 0;
			outpt[0] = 0;
		}
		else {  
			// Normal else calculate actual pixel coordinates cx+i, cy+j 
			// and apply standard linear interpolation
			i = Math.max(1-cx, Math.min(w-2-cx, i));
			j = Math.max(1-cy, Math.min(h-2-cy, j));
			offset += i + w*j;
			
			// left upper
			int r1x = rep[offset*2];
			// right upper
			int r2x = rep[(offset+1)*2];
			// left under
			int r3x = rep[(w+offset)*2];
			// right under
			int r4x = rep[(w+offset+1)*2];

			int r1y = rep[offset*2+1];
			int r2y = rep[(offset+1)*2+1];
			int r3y = rep[(w+offset)*2+1];
			int r4y = rep[(w+offset+1)*2+1];
			
			// The bilinear weights sum to 4096, so the mix of the four stored displacements comes
			// out in 1/64 pixel and is added to the shift.
			int a0 = (x - i*PRECISION);
			int a1 = PRECISION - a0;
			int b0 = (y - j*PRECISION);
			int b1 = PRECISION - b0;
			
			int f11 = a1*b1;
			int f01 = a0*b1;
			int f10 = a1*b0;
			int f00 = a0*b0;
			
			xx = x+(r1x*f11 + r2x*f01 + r3x*f10 + r4x*f00)/MAX_PREC;
			yy = y+(r1y*f11 + r2y*f01 + r3y*f10 + r4y*f00)/MAX_PREC;
			outpt[0] = xx;
			outpt[1] = yy;
		}
	}
	

	protected Rect getToolRect(int ptCenterx, int ptCentery) {
		return new Rect(-rad + ptCenterx, -rad + ptCentery, rad + ptCenterx, rad + ptCentery);
	}

	/**
	 * The table is built on first use, with mask[0] == 0 as the unfilled mark, as
	 * 64*exp(-4i²/4096): 64 at 0 and 23 at 32. Arguments of 64 and above give 0, which callers
	 * reach at distance rad.
	 */
	protected int expx (int x) {
		if (mask[0] == 0)
		for (int i=0; i < MAX_POS; i++)
			mask[i] = (int)  (PRECISION*Math.exp(-(i*i*4.0/PREC_SQR)));
				
		if (x<0)
			x = -x;
		return x < PRECISION? mask[x]: 0;
	}	
}
