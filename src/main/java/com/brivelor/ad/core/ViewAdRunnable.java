package com.brivelor.ad.core;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.brivelor.ad.KiiAdNetLayout;

import java.lang.ref.WeakReference;

/**
 * Run on the layout's handler: puts the ad view into the layout in place of the previous one and
 * tells the manager that the ration being tried is now shown.
 */
public class ViewAdRunnable implements Runnable {
    private WeakReference<KiiAdNetLayout> kiiAdNetLayoutReference;
    private View view;

    public ViewAdRunnable(KiiAdNetLayout kiiAdNetLayout, View view) {
        this.kiiAdNetLayoutReference = new WeakReference<KiiAdNetLayout>(kiiAdNetLayout);
        this.view = view;
    }

    public void run() {
        KiiAdNetLayout kiiAdNetLayout = kiiAdNetLayoutReference.get();
        if (kiiAdNetLayout == null) {
            return;
        }

        kiiAdNetLayout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        kiiAdNetLayout.addView(view, params);
        kiiAdNetLayout.getKiiAdNetManager().adShown();
    }
}
