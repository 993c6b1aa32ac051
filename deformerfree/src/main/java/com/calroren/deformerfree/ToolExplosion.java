package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolExplosion extends ToolLocal {

	public ToolExplosion(int sc, int dir, int str) {
		super(sc, dir, str);
		isTimed = true;
		d = 0;
	}

	@Override
	public void initTool(int x, int y, int _w, int _h) {
		int oldd = d;
		super.initTool(x, y, _w, _h);

		// The random mask is regenerated only when the kernel size changes.
		if (d == oldd)
			return;

		RandDeform def = new RandDeform(RandDeform.BLOT, 200 * 16, 30, d);
		// The constructor has already built the random table with a spread of 50, so this reset
		// changes nothing: each new size gets a new random pattern.
		def.m_iRnd = 0;
		mask = allocWorkRep();
		int out[] = new int[2];
		int p = 0;
		for (int j = 0; j < d; j++) {
			for (int i = 0; i < d; i++) {
				def.GetShift(i, j, d, d, out);
				mask[p++] = out[0];
				mask[p++] = out[1];
			}
		}		
	}

	// mask содержит матрицу, генерация которой проведена заранее
	// все необходимые данные уже имеются
	int mask[];
	
	void do_apply(int x, int y, int v[], int vp, int out[]) {

		// приближаем к мишени
		x -= click_x;
		y -= click_y;

		// Gaussian falloff from the click point, scaled by stroke length and power.
		int dx = loc_power * 2 * power * expx((x * x + y * y) * PRECISION / r2);
		// рассчитываем данные с сохранением side effects
		int coord = ((x + rad) + (y + rad) * d) * 2;
		// Guards against reading past the d*d mask for points beyond the kernel.
		if (coord >= 2 * d * d)
			return;
		int offsx_int = mask[coord] * dx / PREC_SQR;
		int offsy_int = mask[coord + 1] * dx / PREC_SQR;

		x += click_x;
		y += click_y;

		do_shift(x, y, v, vp, offsx_int, offsy_int, out);
	}
	
	public void apply(int v[], int fxy[], int x, int y) {
		Rect rect = getToolRect(x, y);
		if (x == NO_WHERE || y == NO_WHERE) 

			return;
		int p0 = rect.top * w + rect.left;
		int shifts[] = new int[2];
		int rp;
		int k;
		int rk = 0;
		// Samples every second pixel; fxy rows advance d*4 ints, each sample taking four slots, of
		// which the first two are written.
		for (int j = rect.top; j < rect.bottom; j += 2) {
			if (j > 0 && j < h1) {
				rp = p0;
				k = rk;
				for (int i = rect.left; i < rect.right; i += 2) {
					if (i > 0 && i < w1) {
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
