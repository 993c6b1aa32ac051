// Stand-in for the old AdMob ad request.
package com.google.ads;

public class AdRequest {
}
