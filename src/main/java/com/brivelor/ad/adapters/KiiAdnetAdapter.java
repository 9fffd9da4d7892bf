package com.brivelor.ad.adapters;

import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.obj.Ration;

import java.lang.ref.WeakReference;

/**
 * Shows one network's ad in the layout. handle() runs on the layout's handler, and the adapter
 * reports back through the manager: resetRollover and a ViewAdRunnable on success, rollover on
 * failure.
 */
public abstract class KiiAdnetAdapter {
    protected WeakReference<KiiAdNetLayout> kiiAdNetLayoutReference;
    protected Ration ration;

    public KiiAdnetAdapter(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
        this.kiiAdNetLayoutReference = new WeakReference<KiiAdNetLayout>(kiiAdNetLayout);
        this.ration = ration;
    }

    /**
     * The adapter for the ration's network type, or null for an unknown type.
     */
    public static KiiAdnetAdapter getAdapter(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
        switch (ration.type) {
        case 1:
            return new GoogleAdMobAdsAdapter(kiiAdNetLayout, ration);
        case 2:
            return new EventAdapter(kiiAdNetLayout, ration);
        case 3:
            return new GenericAdapter(kiiAdNetLayout, ration);
        case 31:
            return new AmobeeAdapter(kiiAdNetLayout, ration);
        case 32:
            return new AMoAdAdapter(kiiAdNetLayout, ration);
        default:
            return null;
        }
    }

    public abstract void handle();

    /**
     * Called when the adapter's view is replaced by the next ad.
     */
    public void willDestroy() {
    }
}
