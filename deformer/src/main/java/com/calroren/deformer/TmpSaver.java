/*
 * Contract for saving a photo or animation to a temporary file and reporting the saved file's
 * name.
 */
package com.calroren.deformer;

import android.os.Handler;

public interface TmpSaver {
	public boolean SaveTmpPhoto(Handler handler);
	public boolean SaveTmpAnimation(Handler handler);
	public String GetTmpSavedFileName();

}
