/*
 * Applies a deformation template, read from an asset under templates/, to one face. process reads
 * the template header and compressed mask, then scales and places the mask using the eye distance
 * and midpoint. ToolMask fills a work buffer, gaps in that buffer are filled by averaging
 * neighbours, and its rows are copied back into pixels with clipping at the image edges.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.Inflater;

public class FileFaceTool extends FaceTool {
	private String fileName;
	Activity parent;
	
	FileFaceTool(Activity parent, String fileName) {
		this.fileName = fileName;
		this.parent = parent;
	}
	
	// Reads a little-endian 32-bit integer
	private int readint(InputStream s) {
		try {
			int b1 = s.read();
			int b2 = s.read();
			int b3 = s.read();
			int b4 = s.read();
			// Assembles the value with b1 as the lowest byte and b4 as the highest; any exception
			// gives 0.
			return ((b3 | (b4 << 8)) << 16) | (b1 | (b2 << 8));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	Rect process(float eyesDistance, PointF mp, int[] pixels, int w, int h) {
		// Read mask from file
		try {
			// Layout: seven little-endian ints (width, height, centerX, centerY, rounding,
			// dataLength, packedSize), then packedSize zlib-compressed bytes that inflate to
			// dataLength bytes of mask.
			InputStream stream = parent.getAssets().open("templates/" + fileName);
			int width = readint(stream);
			int height = readint(stream);
			int centerX = readint(stream);
			int centerY = readint(stream);
			int rounding = readint(stream);
			int dataLength = readint(stream);
			int packedSize = readint(stream);
			
			byte[] m = new byte[packedSize];
			new DataInputStream(stream).readFully(m, 0, packedSize);
			Inflater decompresser = new Inflater();
	        decompresser.setInput(m, 0, packedSize);

	        byte[] filedata = new byte[dataLength];
			decompresser.inflate(filedata);
			decompresser.end();

			stream.close();
			  
			// Shift effect center
			mp.x += eyesDistance / (2.0f * 16.0f);
			// Calculate max mask dimension
			float baseSize = Math.max(width, height) * eyesDistance;
			// Calculate effect center in pixels
			int effectCenterX = (int) mp.x + (int)((width / 2 - centerX) * eyesDistance / rounding);
			// Offsets the midpoint by the mask centre's distance from the mask middle, scaled by
			// eyesDistance/rounding: width 64, centerX 30, eyesDistance 100 and rounding 16 give
			// (32-30)*100/16 = 12 pixels. mp was already shifted right by eyesDistance/32 above,
			// and the caller sees that change.
			int effectCenterY = (int) mp.y + (int)((height / 2 - centerY) * eyesDistance / rounding);
			// Calculate effect strength
			final int baseStrength = 50;
			// Example: a 64x48 mask with eyesDistance 100 and rounding 16 gives baseSize 6400,
			// then 6400/16 = 400 and 400*50 = 20000, which divided by min(w,h) = 800 gives
			// strength 25; integer division truncates.
			int effectStrength = (int) (baseSize / rounding) * baseStrength / Math.min(w, h);
			
			ToolMask modifier = new ToolMask(filedata, width, height, effectStrength, 1, 0);
			
			modifier.initTool(effectCenterX, effectCenterY, w, h);
			Rect R = modifier.getToolRect(effectCenterX, effectCenterY);
			// Half the tool rectangle width; it sizes the work buffer below.
			int radius = R.width()/2;
			
			int realRight = w - 1;
			int realBottom = h - 1;
			
			int[] modPixels;
			
			modPixels = modifier.allocWorkRep();
			
			// Zeroes the work buffer before ToolMask writes into it.
			for (int i=0; i < modPixels.length; i++) {
				modPixels[i] = 0;
			}
			
			modifier.apply(pixels, modPixels, effectCenterX, effectCenterY);
			
			// Work buffer is gridSize x gridSize points, two ints per point
			int gridSize = radius*2 + 1;
			// Point (x, y) sits at index y*stride + 2x.
			int stride = gridSize * 2;
			
			// Fill odd points of even rows from horizontal neighbours
			int rowStart = 2;
			// Steps over the even rows, two rows (gridSize*4 ints) at a time; each odd column gets the
			// mean of its left and right neighbours.
			for (int y = 0; y < gridSize; y = y + 2) {
				int idxMod = rowStart;
				for (int x = 1; x < gridSize; x = x + 2) {
					int r1 = modPixels[idxMod - 2];
					int g1 = modPixels[idxMod - 1];
					int r2 = modPixels[idxMod + 2];
					int g2 = modPixels[idxMod + 3];
					modPixels[idxMod] = (r1+r2)/2;
					modPixels[idxMod + 1] = (g1+g2)/2;
					idxMod = idxMod + 4;
				}
				rowStart = rowStart + gridSize*4;
			}

			// Fill odd rows from vertical neighbours
			int rowStart1 = stride;
			// Each odd row becomes the mean of the rows above and below, which the loop above has
			// already completed.
			for (int i = 1; i < gridSize; i = i + 2) {
				int idxMod1 = rowStart1;
				for (int x = 0; x < gridSize; x++) {
					int r1 = modPixels[idxMod1 - stride];
					int g1 = modPixels[idxMod1 - stride + 1];
					int r2 = modPixels[idxMod1 + stride];
					int g2 = modPixels[idxMod1 + stride + 1];
					modPixels[idxMod1] = (r1+r2)/2;
					modPixels[idxMod1 + 1] = (g1+g2)/2;
					idxMod1 = idxMod1 + 2;
				}
				rowStart1 = rowStart1 + gridSize*4;
			}
			
			// Clip horizontally and copy the result back into the image
			int i1 = R.top*w + R.left;
			int count = gridSize - 2;
			int left = 0;
			int right = 0;
			if (R.right > 0) {
				// A rectangle past the left edge skips -R.left points of each buffer row and
				// starts at column 0: R.left of -5 with count 99 copies 94 points.
				if (R.left < 0) {
					i1 = R.top*w;
					left = -R.left;
					right = count - left;
				} else {
					// Near the right edge the copy is shortened by the overflow; if R.right <= 0,
					// right stays 0 and nothing is copied.
					if (R.right >= realRight) {
						right = count - (R.right - realRight);
					} else {
						right = count;
					}
				}
			}
			
			if (right > 0) {
				int idx2 = left * 2;
				i1 = i1 * 2;
				int length = right * 2;
				for (int y = R.top; y < R.bottom-2; y++) {
					// Rows above the image or at or past realBottom are skipped, but both indexes
					// still advance.
					if (y >= 0 && y < realBottom) {
						System.arraycopy(modPixels, idx2, pixels, i1, length);
					}
					i1 = i1 + 2*w;
					idx2 = idx2 + stride;
				}
			}
			return R;
		} catch (Exception e) {
			// Any failure, including a missing asset, yields null; processRandomTool skips such
			// faces.
			return null;
		}
	}

}
