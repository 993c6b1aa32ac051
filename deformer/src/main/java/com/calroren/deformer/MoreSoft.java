package com.calroren.deformer;

public class MoreSoft {
    /** Back on the start screen: nothing more to offer, so the activity handles back itself. */
    public static void app_stoped(final StartActivity mContext) {
        mContext.processBackButton();
    }
}
