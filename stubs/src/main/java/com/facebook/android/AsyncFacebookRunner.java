// Stand-in for the old Facebook Android SDK's request runner: no server can be reached, so every
// request (and logout) fails and is reported to the listener's onFacebookError.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
        listener.onFacebookError(new FacebookError("Facebook is not reachable"), state);
    }

    public void logout(Context context, RequestListener listener) {
        listener.onFacebookError(new FacebookError("Facebook is not reachable"), null);
    }
}
