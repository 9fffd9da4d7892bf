/*
 * Stand-in for the Google AdMob Ads SDK, an ad service that is not rebuilt here: only the members
 * this library calls, so that its adapter runs. Not shipped in the library jar.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A plain banner-sized view. loadAd answers on the UI thread: onReceiveAd for a non-empty ad
 * unit id, onFailedToReceiveAd(INVALID_REQUEST) for an empty one.
 */
public class AdView extends View implements Ad {
    private final String adUnitId;
    private AdListener listener;
    private AdRequest request;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
        setMinimumWidth(adSize.width);
        setMinimumHeight(adSize.height);
        setBackgroundColor(Color.LTGRAY);
        // A banner takes the touches on it, as the real one does.
        setClickable(true);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) {
                    return;
                }
                if (adUnitId != null && adUnitId.length() > 0) {
                    listener.onReceiveAd(AdView.this);
                } else {
                    listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
                }
            }
        });
    }

    public AdRequest getRequest() {
        return request;
    }

    public void destroy() {
        listener = null;
    }
}
