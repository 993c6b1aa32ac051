/*
 * Applies one move stroke to a displacement grid of w by h points, each stored as an x,y int pair.
 * A ToolMove fills a square patch around the target point, the gaps between its points are filled
 * by averaging, and the patch is copied back row by row, clipped at the image edges. The returned
 * rect marks the changed area.
 */
package com.calroren.deformer;

import android.graphics.Point;
import android.graphics.Rect;

public class Move {
	public static Rect process(Point from, Point to, int size, int[] repers, int w, int h) {
		// Brush size as a percent of the shorter side; for example, 50 on 480x800 gives 5000/480 =
		// 10.
		int pr = size * 100 / Math.min(w, h);
	
		ToolMove tool = new ToolMove(pr, 1);
		tool.initTool(from.x, from.y, w, h);
		
		Rect rc = tool.getToolRect(to.x, to.y);
		
		int rad = rc.width() / 2;

		int w1 = w - 1;
		int h1 = h - 1;

		int[] tool_rep = tool.allocWorkRep();

		int len = tool_rep.length;
		
		for(int i = 0; i < len; i++) {
			tool_rep[i] = 0;
		}

		tool.initTool(to.x, to.y, w, h);
		tool.apply(repers, tool_rep, to.x, to.y);
		
		int offset, offset_start;
		int dr = rad*2 + 1;
		
		offset_start = 2;
		// Each patch row holds dr points of two ints; this pass fills the odd columns of even rows
		// from their left and right neighbours.
		for(int y = 0; y < dr; y += 2) {
			offset = offset_start;
			for(int x = 1; x < dr; x += 2) {
				int x0 = tool_rep[offset - 2];
				int y0 = tool_rep[offset - 2 + 1];
				int x1 = tool_rep[offset + 2];
				int y1 = tool_rep[offset + 2 + 1];
				tool_rep[offset] = (x0 + x1) / 2;
				tool_rep[offset + 1] = (y0 + y1) / 2;
				offset += 4;
			}
			offset_start += (dr * 2) * 2;
		}

		int dr2 = dr * 2;
		offset_start = dr * 2;
		// This pass fills every point of the odd rows from the rows above and below; one row is
		// dr2 ints.
		for(int y = 1; y < dr; y += 2) {
			offset = offset_start;
			for(int x = 0; x < dr; x += 1) {
				int x0 = tool_rep[offset - dr2];
				int y0 = tool_rep[offset - dr2 + 1];
				int x1 = tool_rep[offset + dr2];
				int y1 = tool_rep[offset + dr2 + 1];
				tool_rep[offset] = (x0 + x1) / 2;
				tool_rep[offset + 1] = (y0 + y1) / 2;
				offset += 2;
			}
			offset_start += (dr * 2) * 2;
		}
		
		int length;
		offset = rc.top * w + rc.left;
		offset_start = 0;
		
		length = dr - 2;

		// Horizontal clip: with dr=21 and a left edge of -5, 14 points are copied, starting from
		// patch column 5.
		if(rc.right <= 0) //out left
			length = 0;
		else { //off left
			if(rc.left < 0) {
				offset = rc.top * w;
				offset_start = -rc.left;
				length = dr - 2 - offset_start; //correct for length
			} else if(rc.right >= w1) { //off right
				length = dr - 2 - (rc.right - w1);
			}
		}

		if(length <= 0) 
			return rc;
		
		offset_start *= 2;
		offset *= 2;
		length *= 2;
		int line_len = w * 2;
		int size_len = dr * 2;
		for(int y = rc.top; y < rc.bottom - 2; y += 1) {
			if(y >= 0 && y < h1) {
				System.arraycopy(tool_rep, offset_start, repers, offset, length);
			}
			offset += line_len;
			offset_start += size_len;
		}

		return rc;
	} 
}
