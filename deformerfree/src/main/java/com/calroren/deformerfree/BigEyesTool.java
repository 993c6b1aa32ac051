/*
 * Applies a strong zoom-in at two points in a pixel buffer that holds two ints per pixel, half the
 * given distance to either side of a point. For each point it zooms into a scratch buffer and
 * overwrites alternate samples with neighbour averages. It then copies the buffer back into the
 * image, clipped at the edges. The points are handled in turn, so the second zoom reads pixels
 * already changed by the first. The caller's point is shifted in place.
 */
package com.calroren.deformerfree;

import android.graphics.PointF;
import android.graphics.Rect;

public class BigEyesTool extends FaceTool {
    BigEyesTool() {
    }

    @Override
    Rect process(float eyesdist_f, PointF p_f, final int[] pixels, int bmpW, int bmpH) {
        {
            // Shifts the caller's PointF right by 1/32 of the distance; with distance 64 and x
            // 200, x becomes 202 and the zoom centres are 170 and 234.
            p_f.x += eyesdist_f / 32.0f;
            int p_x = (int) (p_f.x - eyesdist_f / 2);
            int p_x2 = (int) (p_f.x + eyesdist_f / 2);
            int p_y = (int) (p_f.y);
            // Zoom strength as a percent of the smaller bitmap side, in integer arithmetic:
            // distance 120 on a 600-pixel side gives 80*100/600 = 13.
            int zoom_prc = (int) (eyesdist_f * 2 / 3) * 100 / Math.min(bmpW, bmpH);
            ToolZoomIn tool = new ToolZoomInStrong(zoom_prc, 1, 0);
            ToolZoomIn tool2 = new ToolZoomInStrong(zoom_prc, 1, 0);
            tool.initTool(p_x, p_y, bmpW, bmpH);
            tool2.initTool(p_x2, p_y, bmpW, bmpH);
            Rect tool_r2 = tool.getToolRect(p_x, p_y);
            // Half the tool's width; the second point reuses this and sidecnt2, both taken from
            // the first tool's rectangle.
            int side2 = tool_r2.width() / 2;
            Rect r2a = tool2.getToolRect(p_x2, p_y);
            int right = bmpW - 1;
            int bottom = bmpH - 1;
            int[] rep = tool.allocWorkRep();
            int[] rep1 = tool2.allocWorkRep();
            // Pixels per scratch row; a row holds 2*sidecnt2 ints because each pixel takes two.
            int sidecnt2 = side2 * 2 + 1;
            // Clears both scratch buffers in one loop bounded by rep's length, so samples the zoom
            // does not write start at zero.
            for (int i = 0; i < rep.length; i++) {
                rep1[i] = rep[i] = 0;
            }
            tool.apply(pixels, rep, p_x, p_y);
            {
                // smooth bitmap
                int pos_y = 2;
                // On rows 0, 2, 4 and so on, each odd column becomes the average of its left and
                // right neighbours, each of a pixel's two ints separately; with sidecnt2 = 5 the
                // rows start at ints 2, 22, 42 and columns 1 and 3 are set.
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
                // The outer counter steps over odd rows (1, 3, ...) and the inner counter walks
                // every column, setting each pixel to the average of the pixels above and below;
                // it runs after the row pass so it reads values that pass filled.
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
                // Destination index of the rectangle's top-left pixel; r2y, the pixels copied per
                // row, is sidecnt2 - 2, trimmed where the rectangle leaves the image.
                int pos_x = tool_r2.top * bmpW + tool_r2.left;
                int kof = 0;
                int r2y = side2 * 2 - 1;
                if (tool_r2.right <= 0) r2y = 0;
                else if (tool_r2.left < 0) {
                    // Left overflow, e.g. left = -3 with side2 = 10, gives 16 pixels per row,
                    // written from image column 0 and read from scratch column 3 (kof).
                    r2y += tool_r2.left;
                    pos_x = tool_r2.top * bmpW;
                    kof -= tool_r2.left;
                } else if (tool_r2.right >= right) {
                    // Right overflow drops the pixels past column bmpW - 1.
                    r2y -= tool_r2.right - right;
                }
                if (r2y > 0) {
                    int j = kof * 2;
                    int ye = tool_r2.bottom - 2;
                    // Copies rows from top up to bottom - 3, skipping rows above the image and
                    // rows at or below bmpH - 1; both indices advance on every row, copied or not,
                    // so they stay aligned.
                    for (int yy = tool_r2.top; yy < ye; yy++) {
                        if (yy >= 0 && yy < bottom) {
                            System.arraycopy(rep, j, pixels, pos_x * 2, r2y * 2);
                        }
                        j += 2 * sidecnt2;
                        pos_x += bmpW;
                    }
                }
            }
            // second eye
            tool2.apply(pixels, rep1, p_x2, p_y);
            {
                // smooth bitmap
                int pos_y = 2;
                // The second zoom ran on pixels that already hold the first result; rep1 now gets
                // the same two smoothing passes.
                for (int y = 0; y < sidecnt2; y += 2) {
                    int pos = pos_y;
                    for (int x = 1; x < sidecnt2; x += 2) {
                        int p2 = rep1[pos - 2];
                        int p3 = rep1[pos - 1];
                        int p4 = rep1[pos + 2];
                        int p5 = rep1[pos + 3];
                        rep1[pos] = (p2 + p4) / 2;
                        rep1[pos + 1] = (p3 + p5) / 2;
                        pos += 4;
                    }
                    pos_y += 4 * sidecnt2;
                }
            }
            {
                // smooth bitmap
                int pos_y = 2 * sidecnt2;
                for (int x = 1; x < sidecnt2; x += 2) {
                    int pos = pos_y;
                    for (int y = 0; y < sidecnt2; y++) {
                        int p2 = rep1[pos - 2 * sidecnt2];
                        int p3 = rep1[pos - 2 * sidecnt2 + 1];
                        int p4 = rep1[pos + 2 * sidecnt2];
                        int p5 = rep1[pos + 2 * sidecnt2 + 1];
                        rep1[pos] = (p2 + p4) / 2;
                        rep1[pos + 1] = (p3 + p5) / 2;
                        pos += 2;
                    }
                    pos_y += 4 * sidecnt2;
                }
            }
            {
                // Same clipped copy-back for the second rectangle, into the same pixels array.
                int pos_x = r2a.top * bmpW + r2a.left;
                int r2y = side2 * 2 - 1;
                int kof = 0;
                if (r2a.right <= 0) r2y = 0;
                else if (r2a.left < 0) {
                    r2y += r2a.left;
                    pos_x = r2a.top * bmpW;
                    kof -= r2a.left;
                } else if (r2a.right >= right) {
                    r2y -= r2a.right - right;
                }
                if (r2y > 0) {
                    int ye = r2a.bottom - 2;
                    int j = kof * 2;
                    for (int yy = r2a.top; yy < ye; yy++) {
                        if (yy >= 0 && yy < bottom) {
                            System.arraycopy(rep1, j, pixels, pos_x * 2, r2y * 2);
                        }
                        j += 2 * sidecnt2;
                        pos_x += bmpW;
                    }
                }
            }
            // Box from the first rectangle's left and top to the second's right and bottom; it is
            // not clipped and can extend past the bitmap.
            Rect r = new Rect(tool_r2.left, tool_r2.top, r2a.right, r2a.bottom);
            return r;
        }
    }

}
