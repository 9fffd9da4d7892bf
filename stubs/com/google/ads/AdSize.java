/*
 * Stand-in for the Google AdMob Ads SDK, an ad service that is not rebuilt here: only the members
 * this library calls, so that its adapter runs. Not shipped in the library jar.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
