/*
 * Two static methods, `init` and `stop`, that take an activity and have empty bodies.
 */
package com.calroren.deformerfree;

import android.app.Activity;

public class MyMobiBurn {
    static void init(Activity activity) {
    }
    static void stop(Activity activity) {
    }

}
