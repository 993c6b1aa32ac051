/*
 * Zoom-in tool whose constructor replaces the power set by the parent constructor with 1024.
 */
package com.calroren.deformerfree;

public class ToolZoomInStrong extends ToolZoomIn {

	public ToolZoomInStrong(int sc, int dir, int str) {
		super(sc, dir, str);
		power = 1024;
	}
}
