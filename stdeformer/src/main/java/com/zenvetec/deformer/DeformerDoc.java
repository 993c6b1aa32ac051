package com.zenvetec.deformer;

import android.graphics.Bitmap;

/**
 * Loading "stdeformer" in the static initializer binds every native method before its first call.
 * If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
 */
public class DeformerDoc {
    static {
        System.loadLibrary("stdeformer");
    }

    public native static int calcImgFullSize(Bitmap bitmap, Bitmap overlay, int [] bounds, int kind, int font, int size, int[] rect);
    public native static int calcImgRectNoInterpolate(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] numbers, int do_shape);
    public native static int calcImgRectInterpolate(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] numbers, int do_shape);
    public native static int effectHandDraw(Bitmap bitmap, Bitmap bitmap_result, int strength);

    /**
     * Each NDK wrapper passes its arguments to the matching native method unchanged and returns
     * its int result as is.
     */
    public static int calcImgRectNoInterpolateNDK(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] numbers, int do_shape)
    {
        return calcImgRectNoInterpolate(bitmap, bitmap_result, left, top, right, bottom, numbers, do_shape );
    }
    public static int calcImgRectInterpolateNDK(Bitmap bitmap, Bitmap bitmap_result, int left, int top, int right, int bottom, int[] numbers, int do_shape)
    {
       return calcImgRectInterpolate(bitmap, bitmap_result, left, top, right, bottom, numbers, do_shape );
    }
    public static int calcImgFullSizeNDK(Bitmap bitmap, Bitmap overlay, int [] bounds, int kind, int font, int size, int[] rect)
    {
        return calcImgFullSize(bitmap, overlay, bounds, kind, font, size, rect);
    }
    public static int HandDrawNDK(Bitmap bitmap, Bitmap bitmap_result, int strength)
    {
        return effectHandDraw(bitmap, bitmap_result, strength);
    }

}
