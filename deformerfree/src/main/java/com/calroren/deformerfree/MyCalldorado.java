/*
 * Reports whether the device supports telephony. The other members are hooks that do nothing:
 * `can` always answers false, `init` and the settings method have empty bodies. The private method
 * passes a permission request to `RequestPermissions`.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;

import java.lang.reflect.Method;

public class MyCalldorado {
    public static boolean hasTelephony(final Activity activity) {
        final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        final PackageManager packageManager = activity.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        try {
            // `hasSystemFeature` is looked up and called by reflection; any exception or
            // non-Boolean result falls through to false.
            final Method method = packageManager.getClass().getMethod("hasSystemFeature", new Class[]{String.class});
            final Object o = method.invoke(packageManager, new Object[]{PackageManager.FEATURE_TELEPHONY});
            if (o instanceof Boolean) {
                return (Boolean) o;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Always false.
     */
    public boolean can(Activity activity) {
        return false;
    }

    public void init(Activity activity, View v) {
    }

    /**
     * Private and not called from this class.
     */
    private void requestPermissions(final Activity activity, final View v) {
        RequestPermissions.requestCalldoradoPermission(activity, v);
    }

    public static void createCalldoradoSettingsActivity(Activity activity) {
    }


}
