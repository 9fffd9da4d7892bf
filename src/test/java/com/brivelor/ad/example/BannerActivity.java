package com.brivelor.ad.example;

import android.app.Activity;
import android.os.Bundle;

import com.brivelor.ad.KiiAdNetLayout;

/**
 * The app's part of the example: a screen with a banner. App id, app key and site come from
 * -Dexample.appId, -Dexample.appKey and -Dexample.site (0 US, 1 JP).
 */
public class BannerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new KiiAdNetLayout(this, System.getProperty("example.appId", "sample-app"),
                System.getProperty("example.appKey", "sample-key"), Integer.getInteger("example.site", 0)));
    }
}
