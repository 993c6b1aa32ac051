/*
 * Lazily created singleton that owns a temp directory, DeformerPlus/temp, under the app storage
 * directory. The first creation, made only when external storage is mounted, makes the directory
 * and deletes entries older than six hours. getFileName builds a path that does not yet exist by
 * appending a counter.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class TempManager {
	String tmpPath = null;

	/**
	 * If storage is not mounted here, tmpPath stays null and getFileName creates the directory
	 * later.
	 */
	private TempManager(Context activity) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        	return;
        createDir(activity);
        
        File tmpDir = new File(tmpPath);
        File tmpFiles[] = tmpDir.listFiles();
        if (null == tmpFiles)
        	return;
        int n = tmpFiles.length;
        long curTime = System.currentTimeMillis();
        // 21,600,000 ms, which still fits in an int.
        long ms6hours = 60 * 60 * 1000 * 6;
        for (int i = 0; i < n; i++) {
        	File curFile = tmpFiles[i];
        	if (curTime - curFile.lastModified() > ms6hours)
        		curFile.delete();
        }
	}
	
	private static TempManager instance = null;
	
	/**
	 * Only the first Context passed in is used to build the instance.
	 */
	public static TempManager getTempManager(Context activity) {
		if (null == instance) {
			instance = new TempManager(activity);
		}
		return instance; 
	}
	
	private void createDir(Context activity) {
		tmpPath = Utils.getStorageDir(activity) + "/DeformerPlus/temp";
  		File dir = new File(tmpPath);
  		dir.mkdirs();
  		// The trailing slash lets callers append a file name directly.
  		tmpPath += "/";
	}
	
	String getFileName(Context activity, String startStr, String endStr, String extension) {
		String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        	return null;

        if (null == tmpPath)
        	createDir(activity); 

        // Example: "img", "_" and ".jpg" try img_.jpg first, then img_1.jpg, img_2.jpg, and so on
        // until a name is free.
        String nextName = tmpPath + startStr + endStr + extension;
        if (new File(nextName).exists()) {
        	int i = 1;
        	while(true) {
        		nextName = tmpPath + startStr + endStr + Integer.toString(i) + extension;
        		if (!new File(nextName).exists())
        			break;
        		i++;
        	}
        }
        return nextName;
	}

}
