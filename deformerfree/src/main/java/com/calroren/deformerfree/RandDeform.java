/*
 * Builds a table of per-angle radius offsets from random control values joined by smooth or linear
 * ramps. GetShift reads the table to move each pixel of a w by h image toward or away from the
 * centre. The constructor sets the type, amplitude and segment count, then fills the table once
 * through InitSmoothGenerator.
 */
package com.calroren.deformerfree;

public class RandDeform {
    static final int HOLE = 0;                              // проколоть дырку
    static final int SPLASH = 1;
    static final int BURST = 2;
    static final int BLOT = 3;
    static final int QUAKE = 4;
    static final int SANDS = 5;

    int m_iRnd;
    int m_iType;
    int m_i_max;

    int m_pi;
    int m_iNum;
    int[] m_shf;

    RandDeform(int iType, int i_max, int iNum, int iSmooth) {
        m_iType = iType;
        m_i_max = i_max;
        m_iNum = iNum;
        m_iRnd = 50;
        InitSmoothGenerator(iSmooth);
    }

    abstract class Use {
        abstract int use(int n, int cx, int x_0, int x_1);
    }

    class Neuton extends Use {
        int use(int n, int cx, int x_0, int x_1) {
            // Cubic ease from x0 at n = 0 to x1 at n = cx-1: cx 5, x0 0, x1 100 and n 2 give
            // 100*4/16*(3-1) = 50.
            return (int)(x_0 + (double)(x_1 - x_0) * n * n / (cx - 1) / (cx - 1) * (3.0-2.0*n/(cx - 1)));
        }
    }

    class Neuton2 extends Use {
        int use(int n, int cx, int x_0, int x_1) {
            // Linear ramp; at the loop's last step, n = cx-1, it stops one step short of x1.
            return x_0 + n * (x_1 - x_0) / cx;
        }
    }

    int irand(int a, int b) {
        if(a<=b)return a+(int)((b-a+1)*Math.random()); else return b+(int)((a-b+1)*Math.random());
    }

    int GetRandom(int iCurr) {
        // Odd points come from the high band and even ones from the low band, 0 to m_iRnd/200 of
        // m_i_max, so the outline alternates.
        if(iCurr%2==1)return irand(m_i_max-(int)((long)m_i_max * m_iRnd / 200),m_i_max);
        return irand(0,(int)((long)m_i_max * m_iRnd / 200));
    }

    boolean InitSmoothGenerator(int iSmooth) {
        int a0 = (int)(Math.atan2(iSmooth, iSmooth) * 5000.0);
        int a1 = (int)(Math.atan2(iSmooth, 1.0 + iSmooth) * 5000.0);
        int iNum2 = m_iNum * 2;                    
        // Table entries per half turn, later cut to a multiple of m_iNum: iSmooth 1 gives a0 3926,
        // a1 2318 and 1+15708/1608 = 10, which becomes 8 when m_iNum is 4.
        m_pi = (a0 - a1) != 0 ? Math.min(1 + (int)(15708 / Math.abs(a0 - a1)), 15708) : 15708;
        m_pi = Math.max(1, m_pi / m_iNum);
        m_pi *= m_iNum;
        int len = 1 + 15 + m_pi * 2;
        m_shf = new int[len];
        for (int i = 0; i < len; i++) m_shf[i] = 0;

        if (m_iType == HOLE || m_iType == SPLASH)return true;  // no distortions required
        Use use;
        // BURST and BLOT keep positive offsets, while QUAKE and SANDS negate them; HOLE and SPLASH
        // left the table all zero above.
        int signed = -1;
        int storeframe = m_pi / m_iNum;
        switch (m_iType) {
            case BURST:
                use = new Neuton2();
                signed = 1;
                break;
            case BLOT:
                use = new Neuton();      
                signed = 1;
                break;
            case QUAKE:
                use = new Neuton2();
                break;
            default:
                use = new Neuton();
                break;
        }
        int x0, x1, inverseframe;
        int first = x0 = GetRandom(0) * signed;
        x1 = GetRandom(1) * signed;
        // 2*m_iNum segments of storeframe entries fill indices 0 to 2*m_pi-1, and each segment
        // starts at the value where the previous one ended.
        for (int j = 0; j < iNum2; j++) {
            int l0 = storeframe * j;
            for (int j2 = 0; j2 < storeframe; j2++) {m_shf[l0 + j2] = use.use(j2, storeframe, x0, x1);
            }
            x0 = x1;
            inverseframe=iNum2 - (j + 1);
            x1 = inverseframe == 0 ? first : GetRandom(j) * signed;
        }
        return true;
    }

    void GetShift(int x, int y, int w, int h, int[] shift) {
        int w8 = 8 * (w + 1);
        int h8 = 8 * (h + 1);

        int pi = m_pi;
        // Offsets from the centre are in sixteenths of a pixel, and dy2 rescales y to the width
        // for the radius.
        int dx = ((x * 16) - (w * 8));
        int dy = ((y * 16) - (h * 8));

        int mx = (int)(Math.sqrt(128.0 * w * w));
        int dy2 = (dy * w) / h;
        if (dy2 != 0 || dx != 0) {
            int dist = (int)Math.sqrt((double)dy2 * dy2 + (double)dx * dx);
            // The index lies strictly between -m_pi and m_pi; negative values wrap to the upper
            // half of the table.
            int i = (int)(pi * Math.atan2(dy, dx) / 3.1416);
            int m = mx + m_shf[i < 0 ? 2 * pi + i : i];
            if (m > 0) {
                // The radius is scaled by mx/m. For w=h=100, x=75, y=50 and offset 100: dist 400,
                // mx 1131, d 367, so the shift is (367+808)>>4 - 75 = -2.
                int d = (int)((long)mx * dist / m);
                if (d > 0) {
                    dx = (int)((long)d * dx / dist);
                    dy = (int)((long)d * dy / dist);
                } else
                    dx = dy = 0;
            } else
                dx = dy = 0;
        }
        // Adding 8(w+1) undoes the centring with rounding, so a zero offset gives a zero shift:
        // (16x+8)>>4 = x.
        shift[0] = ((dx + w8) >> 4) - x;
        shift[1] = ((dy + h8) >> 4) - y;
    }
}
