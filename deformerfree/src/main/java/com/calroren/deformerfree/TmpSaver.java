/*
 * Declares saving a photo, a full photo, an MP4 or a GIF animation with a Handler, plus reading
 * the saved file name.
 */
package com.calroren.deformerfree;

import android.os.Handler;

public interface TmpSaver {
	String GetTmpSavedFileName();
	boolean SaveTmpPhoto(Handler handler);
	boolean SaveTmpPhotoFull(Handler handler);
	boolean SaveTmpAnimationMP4(Handler handler);
	boolean SaveTmpAnimationGIF(Handler handler);
}
