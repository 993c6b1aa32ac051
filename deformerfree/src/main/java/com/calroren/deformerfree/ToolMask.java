/*
 * Warps with a stored displacement mask stretched over the square around the click. Every second
 * pixel is mapped into mask cells, its offset read and scaled to image size, and the result passed
 * to do_shift into the work buffer. The tool is untimed.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// применение маски
public class ToolMask extends ToolLocal {
	
	/**
	 * Eight bytes per cell: two little-endian ints, x then y, row-major with maskW cells per row.
	 */
	private byte[]mask;
	private int maskW;
	private int maskH;
	private int maskSize;
	
	public ToolMask(byte[] msk, int maskWidth, int maskHeight, int sc, int dir, int str) {
		super(sc, dir, str);
		mask = msk;
		maskW = maskWidth;
		maskH = maskHeight;
		maskSize = Math.max(maskW, maskH);
		isTimed = false;
	}

	protected void do_apply(int x, int y, int v[], int vp, int out[]) {
		// A non-square mask is centred in a maskSize square: a 40x30 mask gives dx0 0 and dy0 5.
		int dx1 = maskSize - maskW;
		int dx0 = dx1 / 2;
		int dy1 = maskSize - maskH;
		int dy0 = dy1 / 2;
		dx1 = dx0;
		dy1 = dy0;

		int offsx_int = 0;
		int offsy_int = 0;
		// приближаем к мишени
		int idx = (x - click_x) * maskSize / (rad * 2);
		int idy = (y - click_y) * maskSize / (rad * 2);
		int shx = idx + maskSize / 2;
		int shy = idy + maskSize / 2;
		shx -= dx1;
		shy -= dy1;
		// Pixels outside the mask get a zero shift but still go through do_shift.
		if (shx >= 0 && shx < maskW && shy >= 0 && shy < maskH) {
			int coord = ((shx) + (shy) * maskW) * 8;
		    ByteBuffer in = ByteBuffer.wrap(mask, coord, 8);  
		    in.order(ByteOrder.LITTLE_ENDIAN);        
		    int dx = in.getInt();
		    int dy = in.getInt();
			// The scaling factor is 2*rad/maskSize, for example 6 when rad is 120 and maskSize is
			// 40.
			int dxI = 2 * rad * dx / maskSize;
			int dyI = 2 * rad * dy / maskSize;
			offsx_int = dxI;
			offsy_int = dyI;
		}

		do_shift(x, y, v, vp, offsx_int, offsy_int, out);
	}
	
	public void apply(int v[], int fxy[], int x, int y) {
		if (x == NO_WHERE || y == NO_WHERE) 
	
			return;
		Rect rect = getToolRect(x, y);
		int p0 = rect.top * w + rect.left;
		int shifts[] = new int[2];
		int rp;
		int k;
		int rk = 0;
		// fxy is indexed as a d-wide grid of pairs, ((j-top)*d + (i-left))*2, and only every
		// second row and column is written.
		for (int j = rect.top; j < rect.bottom; j += 2) {
			// Row 0 is used and column 0 skipped, as in the zoom, rotate and local undo tools; move
			// and explosion skip every border row and column.
			if (j >= 0 && j < h) { 
				rp = p0;
				k = rk;
				for (int i = rect.left; i < rect.right; i += 2) {
					if (i > 0 && i < w) {
						do_apply(i, j, v, rp, shifts);
						fxy[k] = shifts[0];   
						fxy[k + 1] = shifts[1];
					}
					k += 4;
					rp += 2;
				}
			}
			p0 += w * 2;
			rk += d * 4;
		}
	}
}
