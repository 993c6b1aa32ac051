/*
 * Holds the ad, consent and purchase hooks that activities call; most have empty bodies here. Only
 * three do anything: the connectivity check, hiding the ad area in startAdsInView, and the
 * optional finish in showWallAdd. None of these reads or writes the two static fields.
 */
package com.calroren.deformerfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

// Manager of displaying ads
public class AdsManager {
    static ProgressDialog progress;
    static Object interstitial;

    /**
     * Reports true only when an active network exists and is both connected and available; with no
     * active network the null result gives false.
     */
    static boolean checkInet(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null)
            return false;
        if (!ni.isConnected())
            return false;
        if (!ni.isAvailable())
            return false;
        return true;
    }

    public static void startAds(Activity activity) {
    }

    public static void stopAds(Activity activity) {
    }

    public static void stopAdsInView(Activity activity, View v) {
    }

    /**
     * Hides the view with id adsplace, so the activity's layout must contain it, and returns null
     * because no ad view is created.
     */
    public static View startAdsInView(Activity activity) {
        {
            // show no ads
            activity.findViewById(R.id.adsplace).setVisibility(View.GONE);
            return null;
        }
    }

    public static void processBootReceiver(Context context) {
    }

    public static void loadWallAdd(Activity activity) {
    }

    static void askInApp(Activity activity, boolean dblNo, boolean subsClicked) {
    }

    private static void showNotOguruWallAdd(Activity activity, boolean checked) {
    }

    /**
     * Its only effect is closing the activity when finishOnClosing is set; checked is ignored.
     */
    public static void showWallAdd(Activity activity, boolean checked, boolean finishOnClosing) {
        if (finishOnClosing) {
            activity.finish();
        }
    }

    private static void showConsent(Activity activity, View consentPrivacy) {
    }

    public static void checkGDPRDataUsage(Activity activity, View consentPrivacy) {
    }

    public static void initOnStart(StartActivity activity) {
    }

    public static void showDialogAdd(Activity activity, boolean checked, boolean b) {
    }
}
