/*
 * Drives whole banners end to end: each test sets up the config reply for its own app id with
 * config, builds a KiiAdNetLayout in a fresh Activity through banner, then polls with waitFor
 * until the requests recorded for a path and app id reach the expected count. Each ration string
 * gives nid, type, key, weight and priority, the order fetchConfig reads them in, and the two
 * numbers before them are the cycle time in seconds and locationOn. The cases cover fetching and
 * rotating, the Japanese site, rollover by priority, an Amobee click, which touches count as
 * clicks, hidden windows and an unknown app id.
 */
package com.brivelor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.brivelor.ad.view.AmobeeView;
import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The banner's jobs, each through an Activity, KiiAdNetLayout and the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerJobsTest extends StandInTestCase {
    /**
     * Set by each banner call, so it is the Activity of the last banner built; the click test
     * reads the started intent from it.
     */
    private Activity activity;

    private KiiAdNetLayout banner(String appId, int siteId) {
        activity = Robolectric.setupActivity(Activity.class);
        // The app key is derived from the app id; siteId picks the server that both the config and
        // the counts go to.
        KiiAdNetLayout layout = new KiiAdNetLayout(activity, appId, "key-" + appId, siteId);
        activity.setContentView(layout);
        return layout;
    }

    @Test
    public void bannerFromCodeFetchesConfigShowsAdsAndRotates() throws Exception {
        config("job1", 1, 0, "a1 1 unit-1 1 1");
        // Set before the banner is built, since fetchConfig reads versionCode once and fills it
        // into every URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 7;
        KiiAdNetLayout layout = banner("job1", KiiAdNetLayout.SiteID.US);

        // An AdView child alone is not enough; the impression request proves adShown ran.
        waitFor("an impression", () -> layout.getChildAt(0) instanceof AdView && requests("/app/ad/exmet", "job1").size() == 1);
        assertEquals("api.brivelor.com", requests("/app/ad/getInfo", "job1").get(0).host);
        assertEquals("appver=7&client=2", requests("/app/ad/getInfo", "job1").get(0).query);
        // The country part may be empty, hence [A-Z]*.
        assertTrue(requests("/app/ad/exmet", "job1").get(0).query.matches("nid=a1&type=1&country_code=[A-Z]*&appver=7&client=2"));

        View first = layout.getChildAt(0);
        // With a 1-second cycle the same ration is picked again, but a new adapter adds a new view
        // and a second impression.
        waitFor("the next ad", () -> layout.getChildAt(0) != first && requests("/app/ad/exmet", "job1").size() == 2);
    }

    @Test
    public void siteJpTalksToTheJapaneseServer() throws Exception {
        config("job2", 30, 0, "j1 1 unit-1 1 1");
        banner("job2", KiiAdNetLayout.SiteID.JP);

        waitFor("an impression", () -> requests("/app/ad/exmet", "job2").size() == 1);
        // Both the config fetch and the impression count use the JP site's host.
        assertEquals("api-jp.brivelor.com", requests("/app/ad/getInfo", "job2").get(0).host);
        assertEquals("api-jp.brivelor.com", requests("/app/ad/exmet", "job2").get(0).host);
    }

    @Test
    public void failingNetworksRollOverByPriorityAndAllFailedWaitsForCycleTime() throws Exception {
        // AdMob with an empty key fails, then priority 1: Amobee with an empty space fails, 2: an
        // unknown type is passed over, 3: shown; 5 is never tried.
        config("job3", 30, 0, "picked 1  100 4", "last 1 unit-3 0 5", "first 31  0 1", "odd 99 x 0 2", "second 1 unit-2 0 3");
        KiiAdNetLayout layout = banner("job3", 0);
        waitFor("an impression", () -> requests("/app/ad/exmet", "job3").size() == 1);
        // Shown means adShown promoted the ration being tried to the active one.
        assertEquals("second", layout.getKiiAdNetManager().getActiveRation().nid);

        // Here every ration fails, so each rotation sends exactly one Amobee request and then
        // waits the 1-second cycle.
        config("job3-all", 1, 0, "admob 1  1 1", "amobee 31  0 2", "odd 99 x 0 3");
        int before = requests("/upsteed/wap/adrequest", "").size();
        KiiAdNetLayout failing = banner("job3-all", 0);
        waitFor("the Amobee request", () -> requests("/upsteed/wap/adrequest", "").size() == before + 1);
        // Half a second after the failure no second request may appear: rollover stops once all
        // were tried instead of starting over.
        runFor(500);
        assertEquals(before + 1, requests("/upsteed/wap/adrequest", "").size());
        waitFor("the next rotation", () -> requests("/upsteed/wap/adrequest", "").size() == before + 2);
        // Nothing was ever shown, so there is no view and no impression.
        assertEquals(0, failing.getChildCount());
        assertEquals(0, requests("/app/ad/exmet", "job3-all").size());
        // Hiding ends this banner's chain at its next rotation, so it stops sending requests.
        failing.dispatchWindowVisibilityChanged(View.GONE);
    }

    @Test
    public void amobeeAdComesFromTheServerAndItsLinkCountsAClick() throws Exception {
        config("job4", 30, 0, "am1 31 job4 1 1");
        // Test mode shows up in the Amobee request as the ts=1 suffix.
        KiiAdNetTargeting.setTestMode(true);
        KiiAdNetLayout layout = banner("job4", 0);

        waitFor("the Amobee ad", () -> layout.getChildAt(0) instanceof AmobeeView);
        AmobeeView view = (AmobeeView) layout.getChildAt(0);
        assertTrue(requests("/upsteed/wap/adrequest", "job4").get(0).query.endsWith("&ts=1"));
        String link = "http://rrmprod.amobee.com/click?as=job4";
        assertTrue(shadowOf(view).getLastLoadData().data.contains("<a href=\"" + link + "\">"));

        // True means the view handles the link itself: it counts a click for the active ration and
        // opens the link with ACTION_VIEW.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        waitFor("a click", () -> requests("/app/ad/exclick", "job4").size() == 1);
        assertTrue(requests("/app/ad/exclick", "job4").get(0).query.startsWith("nid=am1&type=31&"));
        // The intent is started from the banner's Activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
    }

    @Test
    public void touchUpCountsAClickOverAdMobButNotOverWebViewAds() throws Exception {
        config("job5", 30, 0, "c1 1 unit-1 1 1");
        // Type 32 shows its ad in a WebView, unlike the AdView of type 1.
        config("job5-web", 30, 0, "c2 32 sid-1 1 1");
        KiiAdNetLayout adMob = banner("job5", 0);
        KiiAdNetLayout amoad = banner("job5-web", 0);
        waitFor("both ads", () -> adMob.getChildAt(0) instanceof AdView && amoad.getChildAt(0) instanceof WebView);

        // A down and then an up over the AdMob banner is what counts as a click.
        adMob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
        adMob.dispatchTouchEvent(up);
        // A real WebView takes the touch, so the layout sees its ACTION_UP here.
        amoad.onInterceptTouchEvent(up);
        waitFor("a click", () -> requests("/app/ad/exclick", "job5").size() == 1);
        assertTrue(requests("/app/ad/exclick", "job5").get(0).query.startsWith("nid=c1&type=1&"));
        // Gives a wrongly counted click time to arrive before asserting there is none.
        runFor(300);
        assertEquals(0, requests("/app/ad/exclick", "job5-web").size());
    }

    @Test
    public void hiddenWindowStopsTheRotationAndShownAgainItStarts() throws Exception {
        config("job6", 1, 0, "v1 1 unit-1 1 1");
        KiiAdNetLayout layout = banner("job6", 0);
        waitFor("an impression", () -> requests("/app/ad/exmet", "job6").size() == 1);
        View shown = layout.getChildAt(0);

        // The next rotateAd sees the hidden window and stops; 2.5 seconds covers more than two
        // 1-second cycles.
        layout.dispatchWindowVisibilityChanged(View.GONE);
        runFor(2500);
        assertSame(shown, layout.getChildAt(0));
        assertEquals(1, requests("/app/ad/exmet", "job6").size());

        // Showing the window again starts a new chain.
        layout.dispatchWindowVisibilityChanged(View.VISIBLE);
        waitFor("the next ad", () -> layout.getChildAt(0) != shown && requests("/app/ad/exmet", "job6").size() == 2);
    }

    @Test
    public void unknownAppIdGetsNoConfigAndShowsNothing() throws Exception {
        // No config was set up for this app id, so the fetch fails.
        KiiAdNetLayout layout = banner("job7-unknown", 0);
        waitFor("the config request", () -> requests("/app/ad/getInfo", "job7-unknown").size() == 1);
        // Waiting past the request lets a late reply be handled before asserting that nothing came
        // of it.
        runFor(300);
        assertNull(layout.getKiiAdNetManager().getExtra());
        assertEquals(0, layout.getChildCount());
    }
}
