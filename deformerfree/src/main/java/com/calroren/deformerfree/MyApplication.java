/*
 * Application class built on the multidex base; `onCreate` only calls the superclass.
 */
package com.calroren.deformerfree;

import androidx.multidex.MultiDexApplication;

public class MyApplication extends MultiDexApplication {
    @Override
    public void onCreate() {

        super.onCreate();
    }

}
