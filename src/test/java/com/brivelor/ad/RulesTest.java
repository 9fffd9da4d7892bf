/*
 * Checks the rules below the banner's jobs one at a time: what the AdMob request carries with and
 * without targeting, which sid the AMoAd page uses, how the XML constructor reads manifest
 * meta-data at activity and application level, how maxWidth and maxHeight cap measuring, and on
 * which thread the WebView networks answer their listeners. Tests that need ads share one Activity
 * and build each banner through shownAd, which waits for the first child view.
 */
package com.brivelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.brivelor.ad.view.AmobeeView;
import com.brivelor.ad.view.LeadboltWebView;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the banner's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends StandInTestCase {
    /**
     * One Activity holds every layout a test builds.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private View shownAd(String appId) throws Exception {
        // Returns the first ad view, whichever network built it.
        KiiAdNetLayout layout = new KiiAdNetLayout(activity, appId, "key");
        waitFor("an ad", () -> layout.getChildCount() == 1);
        return layout.getChildAt(0);
    }

    @Test
    public void adMobRequestCarriesTheTargeting() throws Exception {
        // locationOn is 1 here, so fetchConfig reads the last known network location set below.
        config("targeting", 30, 1, "t1 1 unit-1 1 1");
        KiiAdNetTargeting.setTestMode(true);
        KiiAdNetTargeting.setGender(KiiAdNetTargeting.Gender.FEMALE);
        KiiAdNetTargeting.setBirthDate(new GregorianCalendar(1974, Calendar.MARCH, 5));
        KiiAdNetTargeting.addKeyword("tenor sax");
        // In test mode the request's one test device is the hash getEncodedDeviceId makes from
        // this ANDROID_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(35.5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        AdRequest request = ((AdView) shownAd("targeting")).getRequest();
        assertEquals(AdRequest.Gender.FEMALE, request.getGender());
        // The birth date reaches the request as year, month and day digits with no separators.
        assertEquals("19740305", request.getBirthday());
        assertEquals(Collections.singleton("tenor sax"), request.getKeywords());
        assertEquals(Collections.singleton("90DAD17FCFF9DC007EECF3757E79146E"), request.getTestDevices());
        assertEquals(35.5, request.getLocation().getLatitude(), 0);

        // Outside test mode, with no targeting and locationOn 0
        KiiAdNetTargeting.resetData();
        config("no-location", 30, 0, "t2 1 unit-1 1 1");
        request = ((AdView) shownAd("no-location")).getRequest();
        assertNull(request.getGender());
        assertNull(request.getBirthday());
        assertTrue(request.getTestDevices().isEmpty());
        // The LocationManager still holds a location, but with locationOn 0 fetchConfig never
        // reads it.
        assertNull(request.getLocation());
    }

    @Test
    public void amoadShowsTheRationSidOrInTestModeTheTestSid() throws Exception {
        config("amoad", 30, 0, "s1 32 real-sid 1 1");
        // The ration's key is the sid written into the page.
        assertTrue(shadowOf((WebView) shownAd("amoad")).getLastLoadDataWithBaseURL().data.contains("sid_real-sid "));

        // In test mode a second banner for the same app id uses the fixed test sid instead of the
        // ration's key.
        KiiAdNetTargeting.setTestMode(true);
        String html = shadowOf((WebView) shownAd("amoad")).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("sid_YOUR_AMOAD_TEST_SID "));
        assertFalse(html.contains("real-sid"));
    }

    /**
     * Meta-data in the form the manifest gives it: app-id, app-key and an optional site.
     */
    private static Bundle keys(String appId, String site) {
        Bundle bundle = new Bundle();
        bundle.putString("app-id", appId);
        bundle.putString("app-key", "key");
        bundle.putString("site", site);
        return bundle;
    }

    @Test
    public void xmlConstructorReadsTheManifestMetaData() throws Exception {
        // No meta-data at all: this banner never gets a config, which is checked at the end once
        // its manager exists.
        KiiAdNetLayout none = new KiiAdNetLayout(activity, null);

        PackageManager packageManager = activity.getPackageManager();
        // Application-level meta-data with no site goes to the default host.
        shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = keys("meta-app", null);
        new KiiAdNetLayout(activity, null);
        waitFor("the config request", () -> requests("/app/ad/getInfo", "meta-app").size() == 1);
        assertEquals("api.brivelor.com", requests("/app/ad/getInfo", "meta-app").get(0).host);

        // The activity level wins over the application level
        ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), 0);
        // Site JP switches the config host to the JP one.
        activityInfo.metaData = keys("meta-activity", "JP");
        shadowOf(packageManager).addOrUpdateActivity(activityInfo);
        new KiiAdNetLayout(activity, null);
        waitFor("the config request", () -> requests("/app/ad/getInfo", "meta-activity").size() == 1);
        assertEquals("api-jp.brivelor.com", requests("/app/ad/getInfo", "meta-activity").get(0).host);

        // Its manager may be created later, so the test waits for it, then gives a fetch time to
        // fail.
        waitFor("the manager", () -> none.getKiiAdNetManager() != null);
        runFor(200);
        assertNull(none.getKiiAdNetManager().getExtra());
    }

    @Test
    public void maxWidthAndHeightCapOnlyLargerOffers() {
        KiiAdNetLayout layout = new KiiAdNetLayout(activity, "measure", "key");
        layout.addView(new View(activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The caps only lower a larger offer: 480 by 100 becomes 320 by 50, while 200 by 40 is
        // kept.
        layout.setMaxWidth(320);
        layout.setMaxHeight(50);

        layout.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(320, layout.getMeasuredWidth());
        assertEquals(50, layout.getMeasuredHeight());

        layout.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(200, layout.getMeasuredWidth());
        assertEquals(40, layout.getMeasuredHeight());
    }

    @Test
    public void webViewNetworksAnswerTheirListenerOnTheUiThreadAfterLoadingOrFailing() throws Exception {
        // Listeners add from the UI thread while the test thread reads, hence a thread-safe list.
        List<String> heard = new CopyOnWriteArrayList<String>();
        new LeadboltWebView(activity, "section-9", new LeadboltWebView.AdListener() {
            // Each entry starts with whether the callback ran on the main looper.
            public void onReceived(LeadboltWebView view) {
                heard.add(onUiThread() + " " + shadowOf(view).getLastLoadData().data);
            }

            public void onFailedToReceive() {
                heard.add(onUiThread() + " failed");
            }
        }).loadAd();
        AmobeeView.AdListener amobee = new AmobeeView.AdListener() {
            public void onReceived(AmobeeView view) {
                heard.add(onUiThread() + " " + shadowOf(view).getLastLoadData().data);
            }

            public void onFailedToReceive() {
                heard.add(onUiThread() + " failed");
            }
        };
        new AmobeeView(activity, "space-9", amobee).loadAd();
        waitFor("both ads", () -> heard.size() == 2);
        // The Leadbolt page is written whole, with the section id inside its script.
        assertTrue(heard.contains("true <html><head></head><body><script type=\"text/javascript\">document.write('Ad of section section-9');\n</script></body></html>"));
        assertTrue(heard.toString(), heard.stream().anyMatch(h -> h.startsWith("true ") && h.contains("Ad of space space-9")));

        // With the network down
        server.stop();
        try {
            new AmobeeView(activity, "space-9", amobee).loadAd();
            waitFor("the failure", () -> heard.size() == 3);
        } finally {
            server.start();
        }
        assertEquals("true failed", heard.get(2));
    }

    /**
     * True when the calling thread's looper is the main one.
     */
    private static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
