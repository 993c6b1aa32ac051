/*
 * Static helpers for support and storage: mailToSupport opens a chooser for a mailto intent whose
 * subject is the app name and version, about shows a title-less dialog whose email line calls
 * mailToSupport, and copyFile streams a named file into a given output.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	
	public static void mailToSupport(Activity activity) {
	   	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
			// Stays "???" if the package lookup throws, so the subject is still built.
			String version = "???";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}	    	
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getText(R.string.app_name) + " v." +
				version);
			// The chooser lets the user pick a mail app instead of a default handler.
			activity.startActivity(Intent.createChooser(intent, "Email"));
	}  
	
	
	public static void about(Activity activity) {
	    	Dialog dialog = new Dialog(activity);
	    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	dialog.setContentView(R.layout.about);
	    	
	    	TextView tv = (TextView)dialog.findViewById(R.id.version);
			String version = "???";
			try {
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
	    	tv.setText("v." + version);
	    					    	
	    	tv = (TextView)dialog.findViewById(R.id.email);
	    	tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg) {
					mailToSupport(activity);
				}
			});
	    	// The underline marks the email line as clickable, matching the listener set above.
	    	tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	    	tv.setText("support@mail.example");
	    	
	    	dialog.show();
	}
	
	/**
	 * getExternalFilesDir may return null when shared storage is unavailable; that null is
	 * returned as is.
	 */
	static File getStorageDir(Context context) {
		File storageDir = context.getExternalFilesDir(null);
		return storageDir;
	}

	/**
	 * Returns false on any exception; both streams are closed either way, out even though the
	 * caller supplied it.
	 */
	public static boolean copyFile(String name, OutputStream out) {	
		// Resources close in reverse order, so in closes before out.
		try (out; InputStream in = new FileInputStream(new File(name))) {
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, which ends the loop.
	        while((len=in.read(buf))>0){
	          out.write(buf,0,len);
	        }
	        return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	static boolean useHuawei(Activity activity) {
		return false;
	}

}
