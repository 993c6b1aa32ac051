/*
 * On a broadcast, parses the platform SDK level and passes the context to
 * AdsManager.processBootReceiver only above level 3.
 */
package com.calroren.deformer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String VERSION = Build.VERSION.SDK;
		int versionSDK = Integer.parseInt(VERSION);    
		if (versionSDK > 3) {
			AdsManager.processBootReceiver(context);
		}
	}
	
}
