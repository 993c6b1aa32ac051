/*
 * Applies one strong zoom-in below a given point in a buffer of two ints per pixel and returns the
 * tool's rectangle. It follows the per-point steps of BigEyesTool: zoom into a zeroed scratch
 * buffer, average alternate samples from their neighbours, then copy the result back, clipped at
 * the image edges.
 */
package com.calroren.deformerfree;

import android.graphics.PointF;
import android.graphics.Rect;

public class BigNoseTool extends FaceTool {

    @Override
    Rect process(float eyesdist_f, PointF p_f, final int[] pixels, int bmpW, int bmpH) {
        {
            // Moves the caller's point right by 1/32 of the distance; the zoom centre lies 17/27
            // of the distance below it, 34 pixels for a distance of 54.
            p_f.x += eyesdist_f / 32.0f;
            int p_x = (int) (p_f.x);
            int p_y = (int) (p_f.y + eyesdist_f * 17 / 27);
            // Percent of the smaller side: distance 120 on a 600-pixel side gives 90*100/600 = 15.
            int zoom_prc = (int) (eyesdist_f * 3 / 4) * 100 / Math.min(bmpW, bmpH);
            ToolZoomIn tool = new ToolZoomInStrong(zoom_prc, 1, 0);
            tool.initTool(p_x, p_y, bmpW, bmpH);
            Rect tool_r2 = tool.getToolRect(p_x, p_y);
            int side2 = tool_r2.width() / 2;
            int right = bmpW - 1;
            int bottom = bmpH - 1;
            int[] rep = tool.allocWorkRep();
            int sidecnt2 = side2 * 2 + 1;
            // Zeroes the scratch buffer so samples the zoom does not write stay zero.
            for (int i = 0; i < rep.length; i++)
                rep[i] = 0;
            tool.apply(pixels, rep, p_x, p_y);
            {
                // smooth bitmap
                int pos_y = 2;
                // Even rows: each odd column becomes the average of its left and right neighbours.
                for (int y = 0; y < sidecnt2; y += 2) {
                    int pos = pos_y;
                    for (int x = 1; x < sidecnt2; x += 2) {
                        int p2 = rep[pos - 2];
                        int p3 = rep[pos - 1];
                        int p4 = rep[pos + 2];
                        int p5 = rep[pos + 3];
                        rep[pos] = (p2 + p4) / 2;
                        rep[pos + 1] = (p3 + p5) / 2;
                        pos += 4;
                    }
                    pos_y += 4 * sidecnt2;
                }
            }
            {
                // smooth bitmap
                int pos_y = 2 * sidecnt2;
                // Odd rows: every column becomes the average of the pixels above and below,
                // reading values the first pass filled.
                for (int x = 1; x < sidecnt2; x += 2) {
                    int pos = pos_y;
                    for (int y = 0; y < sidecnt2; y++) {
                        int p2 = rep[pos - 2 * sidecnt2];
                        int p3 = rep[pos - 2 * sidecnt2 + 1];
                        int p4 = rep[pos + 2 * sidecnt2];
                        int p5 = rep[pos + 2 * sidecnt2 + 1];
                        rep[pos] = (p2 + p4) / 2;
                        rep[pos + 1] = (p3 + p5) / 2;
                        pos += 2;
                    }
                    pos_y += 4 * sidecnt2;
                }
            }
            {
                // Copies sidecnt2 - 2 pixels per row back, trimmed at the left or right edge, with
                // kof skipping the scratch columns that fall left of column 0.
                int pos_x = tool_r2.top * bmpW + tool_r2.left;
                int kof = 0;
                int r2y = side2 * 2 - 1;
                if (tool_r2.right <= 0) r2y = 0;
                else if (tool_r2.left < 0) {
                    r2y += tool_r2.left;
                    pos_x = tool_r2.top * bmpW;
                    kof -= tool_r2.left;
                } else if (tool_r2.right >= right) {
                    r2y -= tool_r2.right - right;
                }
                if (r2y > 0) {
                    int j = kof * 2;
                    int ye = tool_r2.bottom - 2;
                    // Rows outside 0 to bmpH - 2 are skipped but still advance both indices.
                    for (int yy = tool_r2.top; yy < ye; yy++) {
                        if (yy >= 0 && yy < bottom) {
                            System.arraycopy(rep, j, pixels, pos_x * 2, r2y * 2);
                        }
                        j += 2 * sidecnt2;
                        pos_x += bmpW;
                    }
                }
            }
            // Returned unclipped, so it can reach outside the bitmap.
            return tool_r2;
        }
    }
}
