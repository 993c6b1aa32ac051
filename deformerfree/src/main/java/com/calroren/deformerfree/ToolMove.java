/*
 * Drag warp. After initTool stores the drag direction and length, apply visits every second pixel
 * inside the square around the click, away from the image border. For each pixel it computes an
 * offset against the drag vector, scaled by a Gaussian falloff and power, and composes it with the
 * existing field through do_shift. The tool is untimed.
 */
package com.calroren.deformerfree;

import android.graphics.Rect;

public class ToolMove extends ToolLocal {

    public ToolMove(int sc, int dir, int str) {
        super(sc, dir, str);
        isTimed = false;
    }

    void do_apply(int x, int y, int v[], int vp, int out[]) {

        // приближаем к мишени
        x -= click_x;
        y -= click_y;

        // The falloff index is squared distance * 64 / r2, so it reaches 64 (weight 0) at the
        // radius.
        int dx = loc_power * expx((x * x + y * y) * PRECISION / r2);
        int dir;

        // Поворачиваем
        dir = -(dx / 2);
        // At the centre, with loc_power 50, sina 38, cosa 51 and power 64, dir is -1600, giving
        // -950 and -1275, about 14.8 and 19.9 pixels, or half the drag.
        int offsx_int = sina * dir * power / PREC_SQR;
        int offsy_int = cosa * dir * power / PREC_SQR;

        x += click_x;
        y += click_y;

        do_shift(x, y, v, vp, offsx_int, offsy_int, out);
    }

    public void apply(int v[], int fxy[], int x, int y) {
        if (x == NO_WHERE || y == NO_WHERE)

            return;
        Rect rect = getToolRect(x, y);
        int p0 = rect.top * w + rect.left;
        int shifts[] = new int[2];
        int rp;
        int k;
        int rk = 0;
        for (int j = rect.top; j < rect.bottom; j += 2) {
            // Border rows and columns are skipped, and their fxy entries are left as they were.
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
