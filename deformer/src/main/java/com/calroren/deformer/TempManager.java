/*
 * Hands out unique temporary file paths under <external storage>/<base>/temp/. When storage is
 * mounted, the constructor creates that folder and deletes files in it that are older than six
 * hours. getFileName creates the folder on demand if the constructor skipped it, and returns null
 * while storage is unmounted.
 */
package com.calroren.deformer;

import android.os.Environment;

import java.io.File;

public class TempManager {
	
	String tmpPath = null;

	public TempManager(String base)
	{
		this.base = base;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) 
		{
			return;	
		}

		createDir();
		// Clear old TMP files
		long ct = System.currentTimeMillis();
		// 6*1000*60*60 = 21,600,000 ms, which is six hours.
		long threshold = 6*1000*60*60; // 6 hours
		
		File dir = new File(tmpPath);
		File[] files = dir.listFiles();
		if (files==null) return;
		int l = files.length;
		for (int i = 0; i < l; i++)
		{
			if (ct - files[i].lastModified() > threshold)
				files[i].delete();
		}		
	}

	String base;

	private void createDir()
	{
		// The trailing "/" is appended only after mkdirs, so callers can join file names straight
		// onto tmpPath.
		tmpPath = Environment.getExternalStorageDirectory() + "/" + base +"/temp";

		File f = new File(tmpPath);
		f.mkdirs();
		
		tmpPath += "/";		
	}
	

	/**
	 * Tries base+suffics+ext first, then puts 1, 2, … before the extension until a name is free;
	 * with "Caricature" and ".jpg" this gives Caricature.jpg, then Caricature1.jpg.
	 */
	String getFileName(String base, String suffics, String ext )
	{
		// Check environment
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) 
		{
			return null;	
		}

		if (tmpPath == null)
			createDir();
		
		String fileName = tmpPath + base + suffics + ext; 
		File file = new File(fileName);
		if (file.exists()) {
			int n = 1;
			for (;;) {
				fileName = tmpPath + base + suffics + Integer.toString(n) + ext;
				file = new File(fileName);
				if (!file.exists())
					break;
				n++;
			}
		}
		return fileName; 
	}
	

}
