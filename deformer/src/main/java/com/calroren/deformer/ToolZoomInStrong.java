/*
 * Zoom-in with power 1024, sixteen times the default 64.
 */
package com.calroren.deformer;

public class ToolZoomInStrong extends ToolZoomIn {
	public ToolZoomInStrong (int _scale, int _direction) {
		super(_scale, _direction);
		power = 1024;
	}
}
