/*
 * On any broadcast it calls the ads manager's boot hook when the device's API level is above 3.
 */
package com.calroren.deformerfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        {
            // Build.VERSION.SDK is a string, so it is parsed before comparing.
            if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                AdsManager.processBootReceiver(context);
            }
        }
    }
}
