/*
 * Abstract base for brush-style warp tools that build a displacement field. initTool records the
 * click, derives the drag direction (sina, cosa) and a capped drag length loc_power, and sizes the
 * kernel from the picture. Subclasses' apply then fill a buffer through do_shift, which adds a new
 * offset to the existing field v, sampled bilinearly at the target. Offsets and weights are
 * fixed-point in units of 1/PRECISION (64).
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

// базовый класс (не инструмент)
public abstract class Tool {

	// внутреннее состояние
	// Размер инструмента в процентах от меньшей стороны
	protected int scale;
	/**
	 * The fixed-point strength factor: 64 at full strength, 42 for strength 1 and 32 for strength
	 * 2.
	 */
	protected int power;
	// Размер изображения
	protected int picW, picH;
	protected int d;				// Размер ядра
	protected int rad;				// Радиус ядра
	protected int r2;				// rad*rad
	protected int strength;			// 1 - сила 2/3, 2 - сила 1/2
	protected int direction;
	// кликнутая точка
	protected int click_x, click_y;
	/**
	 * w and h are the image size; w1 and h1, set in initTool, are one less and serve as bounds.
	 */
	protected int w, h, w1, h1;
	protected Boolean isTimed = true;

	public Boolean timed(){
		return isTimed;
	}
	
	/**
	 * strength stays 0 here, so power is full and loc_power is never reduced.
	 */
	public Tool() {
		scale = 12;
		power = PRECISION;
		direction = 1;
		click_x = click_y = NO_WHERE;
		isTimed = true;
	}
	public Tool(int sc, int dir, int str){
		scale = sc;
		power = PRECISION;
		direction = dir;
		strength = str;
		if (strength == 1){
			power = PRECISION * 2 / 3;
		}else if (strength == 2){
			power = PRECISION / 2;
		}
		click_x = click_y = NO_WHERE;
		isTimed = true;
	}
	public static final int NO_WHERE = -4000;	// точка не задана
	
	protected void usePicSize(int pw, int ph){
		picW = pw;
		picH = ph;
		// Example: a 1000x1500 picture with scale 12 gives rad 120, d 241 and r2 14400.
		rad = (Math.min(pw, ph) * scale) / 100;
		d = 2 * rad + 1;
		r2 = rad * rad;
		w = pw;
		h = ph;
	}
	
	// Инициализация перед применением к заданной точке
	public void initTool(int x, int y, int _w, int _h) {
		// On the first call there is no earlier point, so dx and dy are 0 and atan2 gives 0, which
		// makes sina 0 and cosa 64.
		if (click_x == NO_WHERE) {
			click_x = x;
			click_y = y;
		}
		// Расстояние до предыдущей точки
		int dx = x - click_x;
		int dy = y - click_y;
		// угол смещения
		alfa = Math.atan2(dx, dy);
		// atan2(dx, dy) swaps the usual order, so sina follows the x component and cosa the y; a
		// drag of (30,40) gives sina 38 and cosa 51.
		sina = (int)(Math.sin(alfa) * PRECISION);
		cosa = (int)(Math.cos(alfa) * PRECISION);
		click_x = x;
		click_y = y;
		w = _w;
		w1 = w - 1;
		h = _h;
		h1 = h - 1;
		// Drag length in pixels, at least 2. The half-radius cap below uses rad from the previous
		// usePicSize call, because usePicSize runs only at the end.
		loc_power = (int)Math.max(2.0, Math.sqrt((double)dx * dx + dy * dy));
		// Не больше половины радиуса
		loc_power = Math.min(rad / 2, loc_power);
		if (strength == 1){
			loc_power = loc_power * 2 / 3;
		}else if (strength == 2){
			loc_power = loc_power / 2;
		}
		max_loc_power = Math.max(max_loc_power, loc_power);
		usePicSize(_w, _h);
	}
	
	// После того, как все применилось, подчищаем
	public void terminateTool() {
		max_loc_power = 0;
	}
	
	// Смещение одного пикселя
	protected void do_shift(int x, int y, int v[], int vp, int dx, int dy, int fxy[]) {
		// dx and dy are in 1/PRECISION pixels; v holds an (x,y) offset pair per pixel, and vp is
		// used as the linear index of (x,y) in a w-wide grid.
		if (v == null)
			return;
		// номер ячейки
		int deltax, deltay;
		// коодинаты
		deltax = dx >= 0 ? dx : dx - PRECISION + 1;
		// With the division below, this rounds toward minus infinity: dx = -10 gives (-10-63)/64 =
		// -1, with a fraction of 54.
		deltay = dy >= 0 ? dy : dy - PRECISION + 1;
		deltax /= PRECISION;
		deltay /= PRECISION;
		// Проверяем границы
		if (x + deltax < 0 || x + deltax >= w1 - 1 || y + deltay < 0 || y + deltay >= h1 - 1) {
			// A target near or past the edge gives a zero result, so the 2x2 read stays in range.
			fxy[0] = fxy[1] = 0;
			return;
		}
		// The test above lets column or row 0 through; this clamp lifts it to 1.
		deltax = Math.max(1 - x, Math.min(w - 2 - x, deltax));
		deltay = Math.max(1 - y, Math.min(h - 2 - y, deltay));
		// 4 ближайших точки
		int out_x0y0 = (vp + deltax + deltay * w) * 2;
		int out_x1y0 = (vp + deltax + deltay * w + 1) * 2;
		int out_x0y1 = (vp + deltax + (deltay + 1) * w) * 2;
		int out_x1y1 = (vp + deltax + 1 + (deltay + 1) * w) * 2;
		int out_x0y0x = v[out_x0y0];
		int out_x1y0x = v[out_x1y0];
		int out_x0y1x = v[out_x0y1];
		int out_x1y1x = v[out_x1y1];
		int out_x0y0y = v[out_x0y0 + 1];
		int out_x1y0y = v[out_x1y0 + 1];
		int out_x0y1y = v[out_x0y1 + 1];
		int out_x1y1y = v[out_x1y1 + 1];
		// подобные треугольники
		int x0 = 1 * PRECISION - (dx - deltax * PRECISION);
		int x1 = dx - deltax * PRECISION;
		int y0 = 1 * PRECISION - (dy - deltay * PRECISION);
		int y1 = dy - deltay * PRECISION;
		// коэффициенты
		int x0y0 = x0 * y0;
		int x1y0 = x1 * y0;
		int x0y1 = x0 * y1;
		int x1y1 = x1 * y1;
		// The existing offset is interpolated at the target and added to the new shift, so the
		// stroke builds on earlier deformation.
		int shifx = (x0y0 * out_x0y0x + x1y0 * out_x1y0x + x0y1 * out_x0y1x + x1y1 * out_x1y1x) / PREC_SQR;
		int shify = (x0y0 * out_x0y0y + x1y0 * out_x1y0y + x0y1 * out_x0y1y + x1y1 * out_x1y1y) / PREC_SQR;
		// Смещаем исходную точку
		fxy[0] = dx + shifx;
		fxy[1] = dy + shify;
	}
	
	/**
	 * A square of side 2*rad centred on (x,y), or an empty rectangle while no click has been
	 * recorded.
	 */
	protected Rect getToolRect(int x, int y) {		
		if (click_x != NO_WHERE && click_y != NO_WHERE) {
			Rect rect = new Rect(-rad + x, -rad + y, rad + x, rad + y);
			return rect;
		}
		else
			return new Rect(0, 0, 0, 0);
	}
	// Длина вектора со смещением
	protected int loc_power;
	// Наибольшее значение loc_power до вызова terminateTool
	protected int max_loc_power;
	// Определение цели для дальнейшего использования
	abstract public void apply(int v[], int fxy[], int x, int y);
	
	protected double alfa;
	protected int sina, cosa;
	public static final int 
					PRECISION 			= 64, 
					PRECISION1			= PRECISION - 1,
					PRECISION_DIV_2 	= PRECISION / 2, 
					PREC_SQR 			= PRECISION * PRECISION,
					PREC1_SQR 			= PRECISION1 * PRECISION1;
	public abstract int[] allocWorkRep();
	
	// y = PRECISION * exp(-4 * x^2 / PREC_SQR)
	protected int expx(int x) {
		// The table is static and shared; mask[0] becomes 64 once filled, so the fill runs a
		// single time.
		if (mask[0] == 0) {
			for (int i = 0; i < MAX_POS; i++) {
				mask[i] = (int)(PRECISION * Math.exp(-4.0 * (i * i) / PREC_SQR));
			}
		}
		// Inputs of 64 or more give 0; x = 32 gives 64*exp(-1), or 23.
		x = x < 0 ? -x : x;
		if (x < MAX_POS)
			return mask[x];
		else
			return 0;
	}
	public static final int MAX_PREC = PRECISION * PRECISION;
	public static final int MAX_PREC_DIV_2 = PRECISION * PRECISION / 2;
	public static final int MAX_POS = PRECISION;
	private static final int mask[] = new int[PRECISION];
	
	abstract public Boolean isLocal();
}
