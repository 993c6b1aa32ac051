// Stand-in for the old Facebook Android SDK's helpers: parseJson reads a reply with org.json and
// throws FacebookError when the reply is an error.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.get("error").toString());
        }
        return json;
    }
}
