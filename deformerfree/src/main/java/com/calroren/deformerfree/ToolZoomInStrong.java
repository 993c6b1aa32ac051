package com.calroren.deformerfree;

public class ToolZoomInStrong extends ToolZoomIn {

	public ToolZoomInStrong(int _click_x, int _click_y, int _r2) {
		super(_click_x, _click_y, _r2);
		// Sets power to 1024 after the base constructor; everything else is the same as
		// ToolZoomIn.
		power = 1024;
	}
}
