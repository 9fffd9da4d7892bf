/*
 * Stand-in for the Google AdMob Ads SDK, an ad service that is not rebuilt here: only the members
 * this library calls, so that its adapter runs. Not shipped in the library jar.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
