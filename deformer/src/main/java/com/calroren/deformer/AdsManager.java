/*
 * Builds an optional ad banner chosen by usedBanerAds and places it in the layout with id
 * adsplace; the other hooks do nothing. With usedBanerAds at 0, neither banner branch matches, so
 * startAdsInView returns null and stopAdsInView does nothing.
 */
package com.calroren.deformer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

public class AdsManager {
	
	static final int ADMOB_ID=1;
	static final int MOBCLIX_ID=2;
	static int usedBanerAds = 0;
	
	static final boolean USE_AIRPUSH = false;
	
	/**
	 * True only when there is an active network that reports both connected and available; a null
	 * active network gives false.
	 */
	static boolean checkInet(Activity activity) {
		ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
	}
	
	public static void startAds(Activity activity) {
	}
	
	public static void stopAds(Activity activity) {
	}
	
	/**
	 * Returns the created banner, or null when usedBanerAds matches neither id; the view is
	 * attached only if the adsplace layout exists.
	 */
	public static View startAdsInView(Activity activity)
	{
		View adView = null;
		if (usedBanerAds==MOBCLIX_ID) {
			adView = new MobclixMMABannerXLAdView(activity);
			LinearLayout layout = activity.findViewById(R.id.adsplace);
			if (layout!=null) layout.addView(adView);
		} else 
		if (usedBanerAds==ADMOB_ID) {
			adView = new AdView(activity, AdSize.BANNER, "a14e46762c43292");			
			LinearLayout layout = activity.findViewById(R.id.adsplace);		
			if (layout!=null) layout.addView(adView);
			AdRequest request = new AdRequest();
			((AdView)adView).loadAd(request);
		} 
		return adView;
	}
	
	/**
	 * Only an AdMob banner is destroyed, and the cast relies on usedBanerAds still holding the
	 * value it had when the view was created.
	 */
	public static void stopAdsInView(Activity activity, View adView)
	{
		if (usedBanerAds==ADMOB_ID && adView!=null)
		((AdView) adView).destroy();
	}
	
	public static void processBootReceiver(Context context)
	{
	}
}
