// Stand-in for the old Facebook Android SDK's client: it keeps a session (token, expiry), but
// sign-in cannot be had here, so authorize never succeeds and reports an error to its listener.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    /** A token that has not expired (an expiry of 0 never expires). */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        listener.onFacebookError(new FacebookError("sign-in is not available"));
    }

    /** authorize starts no sign-in screen, so no result is pending here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }
}
