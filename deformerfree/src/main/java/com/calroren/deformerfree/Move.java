/*
 * Moves a region of a map that holds two ints per point (point x,y starts at index 2*(y*width+x))
 * to around `center`. A `ToolMove` sized from `size` gives the affected rectangle and works into a
 * zeroed buffer. Two averaging passes fill the buffer's gaps, and the buffer is then copied back
 * into `pixels`, clipped to the image. The rectangle is returned to the caller.
 */
package com.calroren.deformerfree;

import android.graphics.Point;
import android.graphics.Rect;

public class Move {
    public static Rect process(Point oldcenter, Point center, int size, int[] pixels, int width, int height) {
        // Tool size as a percentage of the shorter image side, truncated: size 50 on a 400x300
        // image gives 5000/300 = 16.
        int psize=size*100/Math.min(width, height);

        ToolMove toolMove = new ToolMove(psize, 1, 0);
        toolMove.initTool(oldcenter.x, oldcenter.y, width, height);
        Rect rect=toolMove.getToolRect(center.x,center.y);

        int half = rect.width() / 2;

        int w1 = width - 1;
        int h1 = height - 1;
        int[] workRep = toolMove.allocWorkRep();
        for (int i = 0, l = workRep.length; i < l; ++i) {
            workRep[i] = 0;
        }
        // The tool is set up at `oldcenter` only to get the rectangle, then set up again at
        // `center` before `apply` works on the buffer.
        toolMove.initTool(center.x, center.y, width, height);

        toolMove.apply(pixels, workRep, center.x, center.y);

        // The buffer is addressed as `work_x` by `work_x` cells of two ints each; a rectangle 20
        // wide gives half 10 and `work_x` 21.
        int work_x = half * 2 + 1;
        // fill odd columns by averaging horizontal neighbours
        {
            // Runs only on even rows. Each step fills odd column dx from columns dx-1 and dx+1 and
            // moves two cells on. After `half` steps, p is at the start of the next row, so the
            // jump below skips that odd row and lands on column 1 two rows down.
            int p = 2;
            for (int dy = 0; dy < work_x; dy += 2) {
                for (int dx = 1; dx < work_x; dx += 2) {
                    int l = workRep[p - 2];
                    int u = workRep[p - 1];
                    int r = workRep[p + 2];
                    int b = workRep[p + 3];
                    workRep[p] = (l + r) / 2;
                    workRep[p + 1] = (u + b) / 2;
                    p += 4;
                }
                p += 2 + work_x * 2;
            }
        }
        // fill odd rows by averaging vertical neighbours
        {
            // Starts at row 1. Despite the names, the outer loop walks the odd rows and the inner
            // loop every column, reading the even rows above and below that the first pass
            // completed.
            int p = work_x * 2;
            for (int dx = 1; dx < work_x; dx += 2) {
                for (int dy = 0; dy < work_x; dy++) {
                    int l = workRep[p - work_x * 2];
                    int u = workRep[p - work_x * 2 + 1];
                    int r = workRep[p + work_x * 2];
                    int b = workRep[p + work_x * 2 + 1];
                    workRep[p] = (l + r) / 2;
                    workRep[p + 1] = (u + b) / 2;
                    p += 2;
                }
                p += work_x * 2;
            }
        }
        {
            int p, w, s;
            // A rectangle wholly left of the image copies nothing. With rect.left -3 and `work_x`
            // 21, s is 3: copying starts at image column 0, skips 3 buffer cells per row and
            // copies 16 cells.
            if (rect.right > 0) {
                if (rect.left < 0) {
                    p = (width) * rect.top;
                    s = -rect.left;
                    w = work_x - 2 - s;
                } else {
                    p = rect.top * width + rect.left;
                    s = 0;
                    if (rect.right < w1)
                        w = work_x - 2;
                    else
                        w = work_x - 2 - (rect.right - w1);
                }
            }
            else{
                w=0;
                p=0;
                s=0;
            }
            if (w > 0) {
                int o = s * 2;
                int pr = p * 2;
                int ww = 2 * w;
                // Rows outside the image are skipped, but both offsets still advance, so each
                // buffer row stays aligned with its image row.
                for (int y = rect.top; y < rect.bottom - 2; y++) {
                if(y>=0&&y<h1) {
                    System.arraycopy(workRep, o, pixels, pr, ww);
                }
                    pr += width * 2;
                    o += work_x * 2;

                }
            }
        }

        return rect;
    }
}
