package com.brivelor.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.obj.Ration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.time.Duration;

import standin.AdServerStandIn;

/**
 * Runs the banner as an app does, with Robolectric as the host and the ad server stand-in as the
 * server, and prints what happens: mvn -B -q test -Dtest=BannerExample. Not a test: it asserts
 * nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {
    private KiiAdNetLayout layout;
    private View shown;

    @Test
    public void run() throws Exception {
        // The library's log (rollovers, failures) and the stand-in's requests go to the console
        ShadowLog.stream = System.out;
        AdServerStandIn server = new AdServerStandIn(Paths.get("stubs/config"));
        server.start();
        try {
            ViewGroup content = (ViewGroup) Robolectric.setupActivity(BannerActivity.class).findViewById(android.R.id.content);
            layout = (KiiAdNetLayout) content.getChildAt(0);
            runFor(Integer.getInteger("example.seconds", 15) * 1000, false);
            // One touch in the banner, over an ad that counts clicks
            if (runFor(15000, true)) {
                System.out.println("touch in the banner");
                layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                runFor(1000, false);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the app for millis, printing each ad shown; with untilClickable, stops at a non-WebView ad. */
    private boolean runFor(long millis, boolean untilClickable) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            if (untilClickable && shown != null && !(shown instanceof WebView)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            View view = layout.getChildAt(0);
            if (view != null && view != shown) {
                shown = view;
                Ration ration = layout.getKiiAdNetManager().getActiveRation();
                System.out.println("shown: type=" + ration.type + " nid=" + ration.nid + " view=" + view.getClass().getName());
                if (view instanceof WebView) {
                    ShadowWebView webView = shadowOf((WebView) view);
                    System.out.println("  loaded: " + (webView.getLastLoadData() != null ? webView.getLastLoadData().data
                            : webView.getLastLoadDataWithBaseURL().data));
                }
            }
        }
        return false;
    }
}
