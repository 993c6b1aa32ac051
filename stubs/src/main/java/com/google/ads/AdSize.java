// Stand-in for the old AdMob banner size.
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
