/*
 * Static hooks taking a context or activity: `can` always returns false, and the start, stop and
 * permission methods have empty bodies, so calling them has no effect.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class MyOpenSignal {
    static boolean can(Context context) {
        return false;
    }

    public static void startDataCollection(final Activity activity) {
    }

    public static void stopDataCollection(Activity activity) {
    }

    public static void requestPermissions(final Activity activity, final View v) {
    }


}
