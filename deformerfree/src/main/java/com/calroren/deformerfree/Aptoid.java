/*
 * Lazily creates one shared Aptoid that reports every purchase query as made and never consumes an
 * activity result.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.content.Intent;

public class Aptoid {
    private static Aptoid mAptoid;

    public static Aptoid getAptoid(Activity activity) {
        {
            if (mAptoid == null) {
                mAptoid = new Aptoid();
            }
        }
        return mAptoid;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isPurchase(Activity activity, boolean showMessage) {
        return true;
    }
}
