// Stand-in for the old AdMob banner: an empty view that shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
    }

    /** No ad server here: the banner stays empty. */
    public void loadAd(AdRequest request) {
    }

    /** Holds nothing to release. */
    public void destroy() {
    }
}
