/*
 * Returns a lowercase two-letter country code, cached in Prefs after the first success. A null
 * result is not cached, so later calls query the phone again.
 */
package com.calroren.deformerfree;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class GetCountry {
	
    public static String getCountry(Context context) {
    	String cachedCountry = Prefs.getCountry(context);
    	if (cachedCountry != null) {
    		return cachedCountry;
    	}
    	String countryGuess = getCountryBasedOnSimCardOrNetwork(context);
    	if (countryGuess != null) {
    		Prefs.setCountry(context, countryGuess);
	    	return countryGuess;
    	}
    	return null;
    }
	
    /**
     * Prefers the SIM country and consults the network country only on non-CDMA phones. Only
     * two-letter codes are accepted, and any exception gives null.
     */
    private static String getCountryBasedOnSimCardOrNetwork(Context context) {
        try {
        	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                // Locale.US keeps the lowercasing independent of the device locale.
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) { }
        return null;
    }
    
    static final String COUNTRY = "COUNTRY";
	
}
