package com.calroren.deformerfree;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a: each frame gets its own 256-colour table (median cut over a 15-bit
 * colour histogram) and LZW-compressed pixels.
 */
public class AnimatedGifEncoder {
	private OutputStream out;
	private int delay = 10;		// hundredths of a second per frame
	private int repeat = -1;	// -1 plays once, 0 loops forever
	private boolean firstFrame = true;

	public boolean start(String path) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(path));
			out.write("GIF89a".getBytes("US-ASCII"));
			firstFrame = true;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setFrameRate(float fps) {
		if (fps > 0)
			delay = Math.round(100f / fps);
	}

	public void setRepeat(int iter) {
		repeat = iter;
	}

	public void addFrame(int[] argb, int width, int height) throws IOException {
		if (firstFrame) {
			// Logical screen descriptor: the first frame's size, no global colour table.
			writeShort(width);
			writeShort(height);
			out.write(0x70);
			out.write(0);
			out.write(0);
			if (repeat >= 0) {
				out.write(new byte[] { 0x21, (byte) 0xff, 11 });
				out.write("NETSCAPE2.0".getBytes("US-ASCII"));
				out.write(new byte[] { 3, 1 });
				writeShort(repeat);
				out.write(0);
			}
			firstFrame = false;
		}
		int[] palette = new int[256];
		byte[] indices = quantize(argb, width * height, palette);

		// Graphic control extension: the delay, no transparency.
		out.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
		writeShort(delay);
		out.write(0);
		out.write(0);

		// Image descriptor with a local table of 256 colours.
		out.write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		out.write(0x87);
		for (int i = 0; i < 256; i++) {
			out.write(palette[i] >> 16);
			out.write(palette[i] >> 8);
			out.write(palette[i]);
		}
		writeLzw(indices);
	}

	public void finish() throws IOException {
		out.write(0x3b);
		out.close();
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private static int channel(int key, int c) {
		return (key >> (10 - 5 * c)) & 0x1f;
	}

	/**
	 * Median cut: the box holding the most pixels is split at the pixel median of its widest
	 * channel until there are 256 boxes; each box's colour is the mean of its pixels.
	 */
	private static byte[] quantize(int[] argb, int n, int[] palette) {
		int[] hist = new int[32768];
		for (int i = 0; i < n; i++) {
			int p = argb[i];
			hist[((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f)]++;
		}
		int used = 0;
		int[] colors = new int[32768];
		for (int k = 0; k < 32768; k++)
			if (hist[k] > 0)
				colors[used++] = k;

		int[] boxStart = new int[256];
		int[] boxEnd = new int[256];
		int[] boxCount = new int[256];
		int boxes = 1;
		boxEnd[0] = used;
		boxCount[0] = n;
		while (boxes < 256) {
			int b = -1;
			for (int i = 0; i < boxes; i++)
				if (boxEnd[i] - boxStart[i] > 1 && (b < 0 || boxCount[i] > boxCount[b]))
					b = i;
			if (b < 0)
				break;
			int s = boxStart[b], e = boxEnd[b];
			int widest = 0, range = -1;
			for (int c = 0; c < 3; c++) {
				int lo = 31, hi = 0;
				for (int i = s; i < e; i++) {
					lo = Math.min(lo, channel(colors[i], c));
					hi = Math.max(hi, channel(colors[i], c));
				}
				if (hi - lo > range) {
					range = hi - lo;
					widest = c;
				}
			}
			// Sorts by the widest channel: it goes above the 15 key bits, then is taken off again.
			for (int i = s; i < e; i++)
				colors[i] |= channel(colors[i], widest) << 15;
			Arrays.sort(colors, s, e);
			int half = 0, m = s;
			while ((half += hist[colors[m] & 0x7fff]) * 2 < boxCount[b] && m < e - 2)
				m++;
			m++;
			int count = 0;
			for (int i = s; i < e; i++) {
				colors[i] &= 0x7fff;
				if (i < m)
					count += hist[colors[i]];
			}
			boxStart[boxes] = m;
			boxEnd[boxes] = e;
			boxCount[boxes] = boxCount[b] - count;
			boxEnd[b] = m;
			boxCount[b] = count;
			boxes++;
		}

		short[] lookup = new short[32768];
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0, total = 0;
			for (int i = boxStart[b]; i < boxEnd[b]; i++) {
				int k = colors[i], h = hist[k];
				r += (long) h * channel(k, 0);
				g += (long) h * channel(k, 1);
				bl += (long) h * channel(k, 2);
				total += h;
				lookup[k] = (short) b;
			}
			if (total > 0)
				palette[b] = (int) (r * 255 / (31 * total)) << 16 | (int) (g * 255 / (31 * total)) << 8
						| (int) (bl * 255 / (31 * total));
		}

		byte[] indices = new byte[n];
		for (int i = 0; i < n; i++) {
			int p = argb[i];
			indices[i] = (byte) lookup[((p >> 9) & 0x7c00) | ((p >> 6) & 0x3e0) | ((p >> 3) & 0x1f)];
		}
		return indices;
	}

	// LZW state: codes are packed low bit first into data sub-blocks of up to 255 bytes.
	private static final int HSIZE = 9973;
	private int[] hashKey = new int[HSIZE];
	private int[] hashCode = new int[HSIZE];
	private int bits, nextCode, acc, accBits, blockLen;
	private byte[] block = new byte[255];

	private void writeLzw(byte[] pixels) throws IOException {
		final int clear = 256, eoi = 257;
		out.write(8);
		acc = 0;
		accBits = 0;
		blockLen = 0;
		resetTable();
		output(clear);
		int prefix = pixels[0] & 0xff;
		for (int i = 1; i < pixels.length; i++) {
			int c = pixels[i] & 0xff;
			int key = (prefix << 8) | c;
			int h = key % HSIZE;
			while (hashKey[h] != -1 && hashKey[h] != key)
				h = (h + 1) % HSIZE;
			if (hashKey[h] == key) {
				prefix = hashCode[h];
				continue;
			}
			output(prefix);
			if (nextCode < 4096) {
				hashKey[h] = key;
				hashCode[h] = nextCode++;
			} else {
				output(clear);
				resetTable();
			}
			prefix = c;
		}
		output(prefix);
		output(eoi);
		if (accBits > 0)
			writeByte(acc);
		if (blockLen > 0) {
			out.write(blockLen);
			out.write(block, 0, blockLen);
		}
		out.write(0);
	}

	private void resetTable() {
		Arrays.fill(hashKey, -1);
		bits = 9;
		nextCode = 258;
	}

	/**
	 * Writes one code, then widens the codes once the decoder's table, which runs one entry
	 * behind, reaches the current width.
	 */
	private void output(int code) throws IOException {
		acc |= code << accBits;
		accBits += bits;
		while (accBits >= 8) {
			writeByte(acc);
			acc >>>= 8;
			accBits -= 8;
		}
		if (nextCode >= (1 << bits) && bits < 12)
			bits++;
	}

	private void writeByte(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) {
			out.write(255);
			out.write(block);
			blockLen = 0;
		}
	}
}
