/*
 * Builds a table of radial shifts indexed by angle and uses it to displace points about the centre
 * of a w×h area. The constructor stores the type, strength and lobe count, then
 * InitSmoothGenerator fills m_shf with 2·m_iNum curve segments between random endpoints. GetShift
 * looks up a point's angle in that table and scales its distance from the centre by the entry
 * found.
 */
package com.calroren.deformer;

public class RandDeform
    {
    final static int HOLE = 0;
    final static int SPLASH = 1;
    final static int BURST = 2;
    final static int BLOT = 3;
    final static int QUAKE = 4;
    final static int SANDS = 5;
    int[] m_shf;
    int	  m_pi;

    //params
    int m_iType;
    int m_i_max;
    int m_iNum;
    int m_iRnd;

    RandDeform(int iType, int iStrength, int iNum, int iWidth)
	{
	m_iType = iType;
	m_i_max = iStrength;
	m_iNum = iNum;
	m_iRnd = 50;
	InitSmoothGenerator(iWidth);
	}

    /**
     * Returns an integer in the inclusive range between a and b, in either order.
     */
    int irand(int a, int b)
	{
	if(a <= b) return (int)(Math.random()*(b - a + 1)) + a;
	return (int)(Math.random()*(a - b + 1)) + b;
	}

    /**
     * With m_i_max = 100 and m_iRnd = 50 the band width is 25, so odd indices give 75..100 and
     * even ones 0..25.
     */
    int GetRandom(int i)
	{
	// Odd points take the high band and even ones the low band, so the outline alternates.
	if(i % 2 == 1)
		return irand(m_i_max - (int)(((long)m_i_max * m_iRnd)/200), 
			m_i_max);
	else
		return irand(0, (int)(((long)m_i_max * m_iRnd)/200));
	}

    abstract class Use
	{
	abstract int use(int x, int dx, int y0, int y1);
	}
    /**
     * Linear step from y0 at x = 0 toward y1 at x = dx.
     */
    class Neuton2 extends Use
	{
	int use(int x, int dx, int y0, int y1)
		{
		return (((y1 - y0) * x) / dx + y0);
		}
	}
    /**
     * Smoothstep curve from y0 at x = 0 to y1 at x = dx - 1, flat at both ends.
     */
    class Neuton extends Use
	{
	int use(int x, int dx, int y0, int y1)
		{
		double fx = x;
		double fd = dx - 1;
		return (int)(y0 + 
			((y1 - y0) * fx * fx / fd / fd * (3.-2.*fx/fd)));
		}
	}
    boolean InitSmoothGenerator(int length)
	{
	Use use;
	int i_m;
	int i, j, k, l;
	int vl[] = new int[2];
	int iNum = m_iNum*2;

	int iWidth = length;
	int iHeight = iWidth;

	int l1 = (int)(5000*Math.atan2(iWidth, iHeight));
	int l2 = (int)(5000*Math.atan2(iWidth, iHeight+1.));

	// l1 - l2 is the angle change, in 1/5000 rad, for a one-pixel step on the diagonal, and 15708
	// is π in those units, so m_pi counts about one entry per step over half a turn.
	m_pi = l1 - l2 != 0 ? 15708/Math.abs(l1 - l2)+1 : 15708;
		
	m_pi = Math.min(m_pi, 15708);
	m_pi /= m_iNum;
	l = Math.max(1, m_pi);
	// Rounds m_pi down to a multiple of m_iNum, so each segment has exactly l entries and the loop
	// fills 2·m_pi slots; the 16 extra slots stay zero.
	m_pi = m_iNum*l;
	m_shf = new int[m_pi*2+16];
	for(j = 0; j < m_pi*2+16; j++) m_shf[j] = 0;
	     
	switch(m_iType)
		{
		case HOLE:
		// These types keep an all-zero table, for which GetShift returns (0, 0).
		case SPLASH:return true;
		case BLOT:i_m = 1; use = new Neuton();break;
		case BURST:i_m = 1; use = new Neuton2();break;
		case QUAKE:i_m = -1; use = new Neuton2();break;
		case SANDS:
		default:i_m = -1; use = new Neuton();break;
		}


	//the last segment closes back to the first value
	int vl0 = (i_m)*GetRandom(0);
	vl[0] = vl0;
	vl[1] = GetRandom(1)*i_m;
	for(i = 0; i < iNum; i++)
		{
		for(j = 0, k = i*l; j < l; j++)
			{
			m_shf[k+j] = use.use(j, l, vl[0], vl[1]);
			}
		vl[0] = vl[1];
		if(iNum==i + 1)
			vl[1] = vl0;
		else
			vl[1] = i_m*GetRandom(i);
		}
	return true;
	}

    /**
     * Works in sixteenths of a pixel relative to the centre, with y stretched by w/h so distance
     * is measured as in a square; lMaxDist is half the diagonal of a w×w square.
     */
    void GetShift(int x, int y, int w, int h, int ptRet[])
	{
	int iW = w, iH = h;
	int iAddX = (iW + 1)*8, iAddY = (iH + 1)*8;
	int x1, y1, l, lNDist, iAngle;
		
	int ix = m_pi;
	int iA = m_i_max;

	x1 = (x << 4) - iW*8;
	y1 = (y << 4) - iH*8;
	l = (iW << 4) - iW*8;
	int lMaxDist = (int)Math.sqrt((double)iW*(long)iW*128);

	int x2 = x1;
	int y2 = y1;
	if(x1 !=0 || ( y1 * iW / iH) != 0)
		{
		int lDist = (int)Math.sqrt((double)(x1)*(double)(x1) + 
				(double)(y1 * iW / iH)*(double)(y1 * iW / iH));
		iAngle = (int)(Math.atan2(y1, x1) * ix / 3.1416);
		if(iAngle < 0) iAngle = (int)(iAngle + 2L*ix);
		l = m_shf[iAngle];
		// A positive entry shrinks the distance, pointing nearer the centre; a negative one pushes
		// outward.
		lNDist = ((l + lMaxDist) > 0 ? (lDist*lMaxDist)/(l + lMaxDist) : 0);
		if(lNDist > 0)
			{
			x2 = (x1 * lNDist / lDist);
			y2 = (y1 * lNDist / lDist);
			}
		else
			x2 = y2 = 0;
		}
	// Adds back the centre plus half a pixel so the shift by 4 rounds. For w = h = 100, the point
	// (50, 50) gives x2 = 808 and ptRet = (0, 0).
	x2 += iAddX;
	y2 += iAddY;
	ptRet[0] = (x2>>4) - x;
	ptRet[1] = (y2>>4) - y;
	}

    }
