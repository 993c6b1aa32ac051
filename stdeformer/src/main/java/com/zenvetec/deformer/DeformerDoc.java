package com.zenvetec.deformer;

import android.graphics.Bitmap;

/**
 * The static initializer loads "stdeformer" before any native method here is called; each native
 * method is linked to its C function in it on its first call.
 * If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
 */
public class DeformerDoc {
    static {
        System.loadLibrary("stdeformer");
    }

    public native static int calcImgFullSize(Bitmap bitmap, Bitmap bitmap_result, int[] repers, int imageWidth, int imageHeight, int power, int[] progress);
    public native static int calcImgRectNoInterpolate(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] repers, int power);
    public native static int calcImgRectInterpolate(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] repers, int power);
    public native static int effectHandDraw(Bitmap bitmap, Bitmap bitmap_result, int effectType);

    /**
     * Each NDK wrapper passes its arguments to the matching native method unchanged and returns
     * its int result as is.
     */
    public static int calcImgRectNoInterpolateNDK(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] repers, int power)
    {
        return calcImgRectNoInterpolate(bitmap, bitmap_result, left, top, right, bottom, repers, power );
    }
    public static int calcImgRectInterpolateNDK(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] repers, int power)
    {
       return calcImgRectInterpolate(bitmap, bitmap_result, left, top, right, bottom, repers, power );
    }
    public static int calcImgFullSizeNDK(Bitmap bitmap, Bitmap bitmap_result, int[] repers, int imageWidth, int imageHeight, int power, int[] progress)
    {
        return calcImgFullSize(bitmap, bitmap_result, repers, imageWidth, imageHeight, power, progress);
    }
    public static int HandDrawNDK(Bitmap bitmap, Bitmap bitmap_result, int effectType)
    {
        return effectHandDraw(bitmap, bitmap_result, effectType);
    }

}
