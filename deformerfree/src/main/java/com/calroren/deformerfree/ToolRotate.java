package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolRotate extends ToolLocal {
	
	/**
	 * Sine table over a half turn in fixed point: index 4096 is pi, values are scaled by 4096, so
	 * index 2048 holds 4096.
	 */
	private static int[] maskSin = new int[4096 + 1];
	private static int[] maskCos = new int[4096 + 1];
	
	public ToolRotate(int sc, int dir, int str) {
		super(sc, dir, str);
		isTimed = true;
		// Zeroing these sentinels makes sinx and cosx rebuild their tables on first use after each
		// new tool.
		maskSin[2048] = 0;
		maskCos[0] = 0;
	}
	
	/**
	 * Angle unit is pi/4096, so 8192 is a full turn; the result is sin scaled by 4096, e.g.
	 * sinx(2048) = 4096.
	 */
	int sinx(int rad) {
		if(maskSin[2048] == 0) {
			for(int i = 0; i <= 4096; i++) {
				maskSin[i] = (int)(Math.sin(i*3.14159265/4096.0)*4096.0);
			}
		}
		// For a negative angle, sin(-a) = -sin(a); the half-turn branch mirrors the table index.
		if(rad < 0) {
			if(-rad > 4096*2) {
				rad = -rad%(4096*2);
			} else {
				rad = -rad;
			}
			return (rad > 4096) ? maskSin[4096*2 - rad] : -maskSin[rad];
		} else {
			if(rad > 4096*2) {
				rad = rad%(4096*2);
			}
			return (rad > 4096) ? -maskSin[4096*2 - rad] : maskSin[rad];
		}
	}
	
	/**
	 * cos is even, so the sign of the angle is dropped and angles past pi are mirrored back into
	 * 0..4096.
	 */
	int cosx(int rad) {
		if(maskCos[0] == 0) {
			for(int i = 0; i <= 4096; i++) {
				maskCos[i] = (int)(Math.cos(i*3.14159265/4096.0)*4096.0);
			}
		}
		if(rad < 0) {
			rad = -rad;
		}
		if(rad > 4096*2) {
			rad = rad%(4096*2);
		}
		if(rad > 4096) {
			rad = 4096*2 - rad;
		}
		return maskCos[rad];
	}
	
	protected void do_apply(int x, int y, int[] src, int srcPos, int[] res) {
		int dx = x - click_x;
		int dy = y - click_y;
		int r = (dx*dx + dy*dy) << 6;
		r /= r2;
		int _r = expx(r);
		if(_r != 0) {
			// Rotation angle in pi/4096 units, growing with power and falloff; direction picks the
			// sense of turn.
			int dr = (int)(direction*2.0*power*_r*4096.0/262144.0 + 0.5);	//угол поворота
			//дейстительные координаты должны находится по формуле  
			//xDelta = (y - y0)*sin(phi) + (x - x0)*cos(phi)
			//yDelta = (y - y0)*cos(phi) - (x - x0)*sin(phi)
			//но чтобы работать в целых числах мы все умножим на 64 и некоторые коэфициенты
			//преобразуем в формат 4096 был такой sin x*y = x*sin y - те sin угла в этом формате будет десятичным вещественным числом а не целым
			double sin = sinx(dr)*64/4096.0;
			// Cut down from 4096 scale to 64 scale, the scale of the shifts.
			double cos = cosx(dr)*64/4096.0;
			// Offset is the rotated point minus the original, both scaled by 64, giving a shift
			// relative to the current position.
			int xNew = (int)(dx*cos + dy*sin - (dx<<6));
			int yNew = (int)(dy*cos - dx*sin - (dy<<6));
			do_shift(x, y, src, srcPos, xNew, yNew, res);
		} else {
			do_shift(x, y, src, srcPos, 0, 0, res);
		}
	}

	@Override
	public void apply(int[] oldImage, int[] newImage, int mouse_x, int mouse_y) {
		// NO_WHERE in either coordinate means no pointer position, so nothing is drawn.
		if(mouse_x == NO_WHERE || mouse_y == NO_WHERE) {
			return;
		}
		Rect box = getToolRect(mouse_x, mouse_y);
		int srcPos = box.top*w + box.left;
		int newPos = 0;
		int[] wrk = new int[2];
		// Works on a 2x2 grid: each sample writes two values and newPos moves 4 per step, so
		// newImage rows are d entries wide.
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
