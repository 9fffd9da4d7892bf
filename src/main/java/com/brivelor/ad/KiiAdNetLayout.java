/*
 * Ad container view that gets an app id, key and site either from its constructor or from manifest
 * meta-data, then runs an ad cycle on a Scheduler. Construction calls init, which queues an
 * InitRunnable. That job creates the KiiAdNetManager on first run, fetches config, and either
 * retries every 30 seconds or hands off to rotateAd. One Visibility object is shared by the
 * layout, every InitRunnable and the manager; onWindowVisibilityChanged sets it, which stops the
 * cycle when the window is hidden and restarts it when shown. Touch releases inside the view are
 * counted as clicks, and onMeasure caps the size at optional maxima.
 */
package com.brivelor.ad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.brivelor.ad.core.KiiAdNetManager;
import com.brivelor.ad.core.Scheduler;
import com.brivelor.ad.core.Visibility;
import com.brivelor.ad.obj.Ration;
import com.brivelor.ad.obj.ServerInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class KiiAdNetLayout extends RelativeLayout {
    /**
     * Meta-data keys that readServerInfoFromBundle looks up in AndroidManifest.xml.
     */
    private static final String KIIADNET_APP_ID = "app-id";
    private static final String KIIADNET_APP_KEY = "app-key";
    private static final String KIIADNET_SITE = "site";

    /**
     * Numeric site ids passed to ServerInfo; the constructors that take no site use US.
     */
    public interface SiteID {
        public static final int US = 0;
        public static final int JP = 1;
    }

    /**
     * Strings accepted as the site meta-data value, which readServerInfoFromBundle maps to SiteID.
     */
    private interface SiteCode {
        public static final String US = "US";
        public static final String JP = "JP";
    }

    // Handler on which transitions and runnables are queued
    private final Handler handler = new Handler();
    /**
     * Held weakly so the view and its queued jobs do not keep the Activity alive; getActivity
     * returns null once it is collected.
     */
    private WeakReference<Activity> activityReference;
    /**
     * Connection settings copied into each InitRunnable; stays null when the XML constructor finds
     * no manifest meta-data.
     */
    private ServerInfo mServerInfo;

    /**
     * Optional size caps applied in onMeasure; 0, the value init sets, means no cap.
     */
    private int maxWidth;
    private int maxHeight;

    /**
     * Created by InitRunnable on its first run, so it is null until then and every user must
     * check.
     */
    private KiiAdNetManager kiiAdNetManager;
    /**
     * Shared with every InitRunnable and the manager; onWindowVisibilityChanged writes it and
     * InitRunnable reads it to decide whether to keep running.
     */
    private Visibility visibility = new Visibility();
    /**
     * Runs InitRunnable jobs; its scheduled flag marks an active cycle so visibility changes do
     * not start a second one.
     */
    private final Scheduler scheduler = new Scheduler();

    public KiiAdNetLayout(Activity activity, String appId, String appKey) {
        this(activity, appId, appKey, SiteID.US);
    }

    public KiiAdNetLayout(Activity activity, String appId, String appKey, int siteId) {
        // The view is built on the application context; the Activity is reachable only through the
        // weak reference set in init.
        super(activity.getApplicationContext());
        mServerInfo = new ServerInfo(appId, appKey, siteId);
        init(activity);
    }

    /**
     * constructor from xml
     *
     * @param context
     * @param attrs
     */
    public KiiAdNetLayout(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        // Keys must load before init, because init copies mServerInfo into the queued
        // InitRunnable; init's cast throws ClassCastException if the inflating context is not an
        // Activity.
        loadKiiAdnetKey(context);
        init((Activity) context);
    }

    /**
     * Load kii adnet key from AndroidManifest.xml
     *
     * @param context
     */
    protected void loadKiiAdnetKey(Context context) {
        String packageName = context.getPackageName();
        // The context's own class name is used as the activity component, so the lookup matches
        // only when the context is that Activity.
        String activityName = context.getClass().getName();
        PackageManager packageManager = context.getPackageManager();

        // Try to load the meta-data stored at the Activity level in
        // AndroidManifest.xml.
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(packageName, activityName),
                    PackageManager.GET_META_DATA);
            Bundle bundle = activityInfo.metaData;
            // Activity-level meta-data wins whenever a bundle exists, even if it lacks the app
            // keys.
            if (bundle != null) {
                readServerInfoFromBundle(bundle);
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing activity component ends the lookup here, without trying the application
            // meta-data.
            return;
        }

        // No Activity-level meta-data; try the Application level in
        // AndroidManifest.xml.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle == null) {
                return;
            }
            readServerInfoFromBundle(bundle);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
    }

    /**
     * read server info from bundle
     *
     * @param bundle
     */
    private void readServerInfoFromBundle(Bundle bundle) {
        // Absent keys come back null and are passed to ServerInfo unchanged.
        String appId = bundle.getString(KIIADNET_APP_ID);
        String appKey = bundle.getString(KIIADNET_APP_KEY);
        String site = bundle.getString(KIIADNET_SITE);
        // Any site other than exactly US or JP falls back to US; the match is case-sensitive, so
        // "JP" gives SiteID.JP but "jp" gives SiteID.US.
        int siteId = SiteID.US;
        if (site == null) {
            siteId = SiteID.US;
        } else if (SiteCode.US.equals(site)) {
            siteId = SiteID.US;
        } else if (SiteCode.JP.equals(site)) {
            siteId = SiteID.JP;
        }
        mServerInfo = new ServerInfo(appId, appKey, siteId);
    }

    /**
     * init adview handler
     *
     * @param activity
     */
    protected void init(Activity activity) {
        activityReference = new WeakReference<Activity>(activity);

        //schedule init handler job.
        scheduler.setScheduled(true);
        // The flag is raised before queuing, so a visibility change that arrives before the job
        // runs sees an active cycle and queues nothing more.
        scheduler.schedule(new InitRunnable(this, scheduler, visibility, mServerInfo), 0, TimeUnit.SECONDS);

        // Controls whether the scrollbars are visible
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        maxWidth = 0;
        maxHeight = 0;
    }

    /**
     * Creates the manager if needed, fetches the config and starts the ad rotation
     */
    private static class InitRunnable implements Runnable {
        /**
         * Weak references let a pending or retrying job end quietly once the layout or scheduler
         * has been collected.
         */
        private WeakReference<KiiAdNetLayout> kiiAdNetLayoutReference;
        private ServerInfo serverInfo;
        private WeakReference<Scheduler> schedulerReference;
        private Visibility visibility;

        public InitRunnable(KiiAdNetLayout kiiAdNetLayout, Scheduler scheduler, Visibility visibility, ServerInfo serverInfo) {
            this.kiiAdNetLayoutReference = new WeakReference<KiiAdNetLayout>(kiiAdNetLayout);
            this.schedulerReference = new WeakReference<Scheduler>(scheduler);
            this.visibility = visibility;
            this.serverInfo = serverInfo;
        }

        public void run() {
            KiiAdNetLayout kiiAdNetLayout = kiiAdNetLayoutReference.get();
            if (kiiAdNetLayout == null) {
                return;
            }
            Activity activity = kiiAdNetLayout.getActivity();
            if (activity == null) {
                return;
            }

            Scheduler scheduler = schedulerReference.get();
            if (scheduler == null) {
                return;
            }

            // The first run creates the manager on the application context and stores it in the
            // layout, where onWindowVisibilityChanged and the adapters reach it through
            // getKiiAdNetManager.
            KiiAdNetManager kiiAdNetManager = kiiAdNetLayout.getKiiAdNetManager();
            if (kiiAdNetManager == null) {
                kiiAdNetManager = new KiiAdNetManager(new WeakReference<Context>(activity.getApplicationContext()), kiiAdNetLayout.handler, scheduler, visibility, this.serverInfo);
                kiiAdNetLayout.kiiAdNetManager = kiiAdNetManager;
            }

            // window hidden. stop the schedule.
            if (!visibility.get()) {
                // Clearing the flag lets the next change to VISIBLE start a new job.
                scheduler.setScheduled(false);
                return;
            }

            // Fetch the config; retry later if it is not ready yet
            kiiAdNetManager.fetchConfig();
            // A null getExtra means no config yet, so this same runnable requeues itself 30
            // seconds later, repeating until config arrives or the window hides.
            if (kiiAdNetManager.getExtra() == null) {
                scheduler.schedule(this, 30, TimeUnit.SECONDS); /*retry not-ready Ration in 30 secs.*/
            } else {
                // Rotate the ad in this thread to avoid excessive queueing
                kiiAdNetManager.rotateAd(kiiAdNetLayout);
            }
        }
    }

    /**
     * On window visibility change
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Written before the null-manager check so a job still pending from init reads the current
        // state.
        this.visibility.set(visibility == VISIBLE);

        // Before the first job has run there is nothing to restart; that pending job checks the
        // flag itself.
        if (kiiAdNetManager == null) {
            return;
        }

        // Restarts only when shown with no active cycle; e.g. VISIBLE while a 30-second retry is
        // already queued does nothing.
        if (visibility == VISIBLE && !scheduler.isScheduled()) {
            scheduler.setScheduled(true);
            // With config already loaded, rotation restarts directly; otherwise a fresh
            // InitRunnable fetches the config first.
            if (kiiAdNetManager.getExtra() != null) {
                // Rotate the ad right away
                kiiAdNetManager.rotateThreadedNow(this);
            } else {
                // start the rotation thread.
                scheduler.schedule(new InitRunnable(this, scheduler, this.visibility, mServerInfo), 0, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * get kiiadnet manger
     *
     * @return
     */
    public KiiAdNetManager getKiiAdNetManager() {
        return kiiAdNetManager;
    }

    /**
     * on intercept touch event
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every path returns false, so touches always reach the child ad view; the method only
        // records a click on ACTION_UP inside the view's drawing rectangle.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                Rect visibleRect = new Rect();
                getDrawingRect(visibleRect);
                if (visibleRect.contains((int) ev.getX(), (int) ev.getY())) {
                    Log.d("KiiAdnet SDK", "Intercepted ACTION_DOWN event");
                    if (kiiAdNetManager == null) {
                        return false;
                    }
                    Ration activeRation = kiiAdNetManager.getActiveRation();
                    if (activeRation != null) {
                        // only handle click if it is click-able adview type
                        if (activeRation.type == 31
                                || activeRation.type == 34
                                || activeRation.type == 32
                                ) {
                            return false;
                        }
                        // Send click-tracking pings (Note: Asynchronous)
                        kiiAdNetManager.countClick();
                    }
                    break;
                }
                return false;
            default:
                break;
        }

        return false;
    }

    /**
     * max width of view
     *
     * @param maxWidth
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * max height of view
     *
     * @param maxHeight
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // E.g. maxWidth 320 with a 480-pixel spec becomes AT_MOST 320; a 200-pixel spec, or
        // maxWidth 0, leaves the spec as given.
        if (maxWidth > 0 && widthSize > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        if (maxHeight > 0 && heightSize > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * get activity
     *
     * @return
     */
    public Activity getActivity() {
        // Null once the Activity has been collected; InitRunnable and the adapters check for that.
        return activityReference.get();
    }
}
