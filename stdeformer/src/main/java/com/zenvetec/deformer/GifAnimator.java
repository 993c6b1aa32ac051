/*
 * Exposes native GIF-encoding functions from the "stdeformer" library to Java. Each NDK-suffixed
 * method forwards its arguments to the matching native method and returns that method's int
 * result.
 */
package com.zenvetec.deformer;

import android.graphics.Bitmap;

public class GifAnimator {
    static {
        // Runs once when the class is initialized, before any native call, and throws
        // UnsatisfiedLinkError if the library is missing.
        System.loadLibrary("stdeformer");
    }

    public native static int calcPalette(Bitmap bitmap);
    public native static int start(int width, int height, String filename, int fps, int dither);
    public native static int addFrame(Bitmap bitmap);
    public native static int end();

    public static int calcPaletteNDK(Bitmap bitmap)
    {
        return calcPalette(bitmap);
    }
    public static int startNDK(int width, int height, String filename, int fps, boolean dither)
    {
        // The native side takes dither as an int, so true is passed as 1 and false as 0.
        return start(width, height, filename, fps, dither ? 1 : 0);
    }
    public static int addFrameNDK(Bitmap bitmap)
    {
        return addFrame(bitmap);
    }
    public static int endNDK()
    {
        return end();
    }
}
