package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolZoomIn extends ToolLocal {

	public ToolZoomIn(int sc, int dir, int str) {
		super(sc, dir, str);
		isTimed = true;
	}
	
	protected void do_apply(int x, int y, int[] src, int srcPos, int[] res) {
		int dx = x - click_x;
		int dy = y - click_y;
		int r = (dx*dx + dy*dy) << 6;
		r /= r2;
		// shift towards the click point, weighted by power and distance
		r = 2*power * expx(r);
		int dxNew, dyNew;
		// Negative sign pulls samples toward the click point, which magnifies the area around it.
		dxNew = - dx * r;
		dyNew = - dy * r;
		// Down to the field's units of 1/PRECISION pixel; the truncation toward zero keeps the
		// shift symmetric on both sides of the click.
		dxNew /= 4096;
		dyNew /= 4096;
		do_shift(x, y, src, srcPos, dxNew, dyNew, res);
	}
	

	@Override
	public void apply(int[] oldImage, int[] newImage, int mouse_x, int mouse_y) {
		if(mouse_x == NO_WHERE || mouse_y == NO_WHERE) {
			return;
		}
		Rect box = getToolRect(mouse_x, mouse_y);
		int srcPos = box.top*w + box.left;
		int newPos = 0;
		int[] wrk = new int[2];
		for(int y = box.top; y < box.bottom; y+=2) {
			if(y >= 0 && y < h) {
				int _srcPos = srcPos;
				int _newPos = newPos;
				for(int x = box.left; x < box.right; x+=2) {
					if(x > 0 && x < w) {
						do_apply(x, y, oldImage, _srcPos, wrk);
						newImage[_newPos] = wrk[0];		newImage[_newPos+1] = wrk[1];									
					}
					_newPos+=4;
					_srcPos+=2;
				}
			}
			srcPos += w*2;
			newPos += d*4;
		}
	}

}
