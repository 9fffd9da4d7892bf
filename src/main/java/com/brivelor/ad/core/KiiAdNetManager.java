/*
 * Loads the ad config over HTTP into a priority-sorted ration list and an Extra, then drives each
 * rotation: rotateAd picks a ration by weight and handle posts its adapter to the handler. An
 * adapter that fails calls rollover, which walks the list in priority order past every ration
 * already tried. One that succeeds ends in adShown, which turns the ration being tried into the
 * active one and counts an impression. The lists and the current and active pairs are used from
 * both the scheduler thread and the handler thread; rotateAd, rollover, adShown and pickRation
 * hold this manager's lock while using them. fetchConfig has to succeed before a rotation can
 * schedule the next one, since rotateThreadedDelayed reads extra.cycleTime.
 */
package com.brivelor.ad.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.adapters.KiiAdnetAdapter;
import com.brivelor.ad.obj.Extra;
import com.brivelor.ad.obj.Ration;
import com.brivelor.ad.obj.ServerInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the config from the ad server, picks the network to show in each rotation, rolls over
 * to the next one when a network fails, and counts impressions and clicks. Rotation work runs on
 * the scheduler; adapters are handed on to the handler, as they build views.
 */
public class KiiAdNetManager {
    private static final String TAG = "KiiAdnet SDK";

    /** Last known location, read by fetchConfig when the config's locationOn is 1. */
    public Location location;

    /**
     * Held weakly; once the Context is gone, fetchConfig does nothing.
     */
    private WeakReference<Context> contextReference;
    /**
     * Each adapter's handle() is posted here and never run on the scheduler thread.
     */
    private Handler handler;
    /**
     * Runs rotations and count requests; rotateAd clears its scheduled flag when the window is
     * hidden.
     */
    private Scheduler scheduler;
    private Visibility visibility;
    private ServerInfo serverInfo;
    private final Random random = new Random();

    /**
     * Written last in a successful fetchConfig, after rations, so a non-null value means the new
     * rations are in place; it stays null until then.
     */
    private volatile Extra extra;
    /**
     * Filled into the config and count URL formats; 0 when the package cannot be found.
     */
    private int versionCode;
    /** In priority order, 1 first. */
    private List<Ration> rations = new ArrayList<Ration>();
    /** Rations handed to an adapter in this rotation. */
    private final Set<Ration> triedRations = new HashSet<Ration>();
    /**
     * The ration and adapter handed out by the latest handle call, not yet confirmed as shown.
     */
    private Ration currentRation;
    private KiiAdnetAdapter currentAdapter;
    /**
     * The pair last confirmed by adShown; impressions and clicks are counted for activeRation.
     */
    private Ration activeRation;
    private KiiAdnetAdapter activeAdapter;

    public KiiAdNetManager(WeakReference<Context> contextReference, Handler handler, Scheduler scheduler, Visibility visibility, ServerInfo serverInfo) {
        this.contextReference = contextReference;
        this.handler = handler;
        this.scheduler = scheduler;
        this.visibility = visibility;
        this.serverInfo = serverInfo;
    }

    /**
     * Fetches the config; on any failure getExtra() stays null.
     */
    public void fetchConfig() {
        if (serverInfo == null) {
            Log.e(TAG, "No app-id and app-key: add them to AndroidManifest.xml as meta-data");
            return;
        }
        Context context = contextReference.get();
        if (context == null) {
            return;
        }
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }

        // Parsed into fresh objects, so a fetch that fails part way leaves the previous rations
        // and extra untouched.
        Extra newExtra = new Extra();
        List<Ration> newRations = new ArrayList<Ration>();
        try {
            // The config URL is a format string whose one argument is versionCode; get throws on
            // any reply other than 200, which lands in the catch below.
            JSONObject config = new JSONObject(get(String.format(serverInfo.getConfigUrl(), versionCode)));
            JSONObject extraJson = config.getJSONObject("extra");
            // cycleTime, nid, type, weight and priority are required: a missing one throws and
            // drops the whole config, while a missing locationOn reads as 0 and a missing key as
            // an empty string.
            newExtra.cycleTime = extraJson.getInt("cycleTime");
            newExtra.locationOn = extraJson.optInt("locationOn");
            JSONArray rationsJson = config.getJSONArray("rations");
            for (int i = 0; i < rationsJson.length(); i++) {
                JSONObject rationJson = rationsJson.getJSONObject(i);
                Ration ration = new Ration();
                ration.nid = rationJson.getString("nid");
                ration.type = rationJson.getInt("type");
                ration.key = rationJson.optString("key");
                ration.weight = rationJson.getDouble("weight");
                ration.priority = rationJson.getInt("priority");
                newRations.add(ration);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch the config", e);
            return;
        }
        // Ascending priority, with ties kept in server order since the sort is stable; for example
        // priorities 4, 5, 1, 2, 3 come out as 1, 2, 3, 4, 5, which is the order rollover walks.
        Collections.sort(newRations, new Comparator<Ration>() {
            public int compare(Ration a, Ration b) {
                return a.priority - b.priority;
            }
        });
        // The list is swapped rather than changed in place, under the lock that pickRation and
        // rollover hold while they iterate it.
        synchronized (this) {
            rations = newRations;
        }

        // With locationOn other than 1, location keeps whatever it held before; without the
        // permission getLastKnownLocation throws SecurityException and the fetch still succeeds.
        if (newExtra.locationOn == 1) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission", e);
            }
        }
        extra = newExtra;
    }

    public Extra getExtra() {
        return extra;
    }

    public Ration getActiveRation() {
        return activeRation;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Hands a ration picked by weight to its adapter; while the window is hidden, stops the
     * rotation chain so that onWindowVisibilityChanged can start it again.
     */
    public synchronized void rotateAd(KiiAdNetLayout kiiAdNetLayout) {
        // Hidden: no next rotation is queued, so the chain ends here until visibility returns.
        if (!visibility.get()) {
            scheduler.setScheduled(false);
            return;
        }
        Ration ration = pickRation();
        // Cleared before handle adds the picked ration, so this rotation's rollover can try every
        // other ration but not the one just picked.
        resetRollover();
        // No ration has weight, or there are no rations at all: nothing is shown and the next try
        // waits cycleTime.
        if (ration == null) {
            rotateThreadedDelayed(kiiAdNetLayout);
            return;
        }
        handle(kiiAdNetLayout, ration);
    }

    public void rotateThreadedNow(KiiAdNetLayout kiiAdNetLayout) {
        scheduler.schedule(new RotateRunnable(kiiAdNetLayout), 0, TimeUnit.SECONDS);
    }

    public void rotateThreadedDelayed(KiiAdNetLayout kiiAdNetLayout) {
        // Needs a fetched config: extra is null until fetchConfig succeeds.
        scheduler.schedule(new RotateRunnable(kiiAdNetLayout), extra.cycleTime, TimeUnit.SECONDS);
    }

    /**
     * Hands the next ration in priority order that has not been tried in this rotation to its
     * adapter; when none is left, the next rotation waits for cycleTime.
     */
    public synchronized void rollover(KiiAdNetLayout kiiAdNetLayout) {
        // rations is in priority order, so this takes the highest-priority untried one; an unknown
        // type in handle calls back here and moves on to the next.
        for (Ration ration : rations) {
            if (!triedRations.contains(ration)) {
                Log.d(TAG, "Rollover to nid=" + ration.nid + " type=" + ration.type);
                handle(kiiAdNetLayout, ration);
                return;
            }
        }
        // Every ration failed once in this rotation; the next rotateAd clears triedRations.
        Log.d(TAG, "Rollover: every network failed");
        rotateThreadedDelayed(kiiAdNetLayout);
    }

    public synchronized void resetRollover() {
        triedRations.clear();
    }

    public void countClick() {
        count(serverInfo.getClickUrl());
    }

    /**
     * The ration being tried is now shown: it becomes the active one, and the previous adapter
     * lets go of its view.
     */
    synchronized void adShown() {
        // The same adapter showing again keeps its view; only a replaced adapter is told to let
        // go.
        if (activeAdapter != null && activeAdapter != currentAdapter) {
            activeAdapter.willDestroy();
        }
        activeAdapter = currentAdapter;
        activeRation = currentRation;
        // Counted after activeRation is updated, so the impression URL carries the new ration.
        count(serverInfo.getImpUrl());
    }

    /**
     * A ration at random by weight, or null when no ration has weight.
     */
    synchronized Ration pickRation() {
        double total = 0;
        for (Ration ration : rations) {
            total += ration.weight;
        }
        // point lies in [0, total), and each ration owns a slice as wide as its weight, in list
        // order. With weights 0.2 and 0.8 and point 0.5, the first check fails, point drops to 0.3
        // and the second ration is picked. When total is 0, point is 0 and 0 < 0 never holds, so
        // the result is null.
        double point = random.nextDouble() * total;
        for (Ration ration : rations) {
            if (point < ration.weight) {
                return ration;
            }
            point -= ration.weight;
        }
        return null;
    }

    private void handle(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
        // Marked tried before the adapter is made, so rollover does not hand an unknown type out
        // again in the same rotation.
        triedRations.add(ration);
        final KiiAdnetAdapter adapter = KiiAdnetAdapter.getAdapter(kiiAdNetLayout, ration);
        if (adapter == null) {
            Log.w(TAG, "Unknown network type " + ration.type);
            rollover(kiiAdNetLayout);
            return;
        }
        // Set only for a real adapter; adShown later promotes this pair.
        currentRation = ration;
        currentAdapter = adapter;
        // The adapter's work runs later on the handler thread, after this manager's lock is
        // released.
        handler.post(new Runnable() {
            public void run() {
                adapter.handle();
            }
        });
    }

    /**
     * Asynchronous GET of the impression or click URL for the active ration.
     */
    private void count(String urlFormat) {
        // Read once, since adShown and countClick may run on different threads; before any ad is
        // shown there is nothing to count.
        Ration ration = activeRation;
        if (ration == null) {
            return;
        }
        // Arguments in this order: nid, type, the default locale's country (possibly empty),
        // versionCode.
        final String url = String.format(urlFormat, ration.nid, ration.type, Locale.getDefault().getCountry(), versionCode);
        // The request runs on the scheduler thread, so adShown and countClick return at once; a
        // failed count is only logged.
        scheduler.schedule(new Runnable() {
            public void run() {
                try {
                    get(url);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to count " + url, e);
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    private String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read each give up after 10 seconds with an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("app-id", serverInfo.getAppId());
        connection.setRequestProperty("app-key", serverInfo.getAppKey());
        try {
            // Any status but 200 becomes an IOException, so a refused config and a failed count
            // take the same path as a network error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the end of the stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every throw once the connection is opened.
            connection.disconnect();
        }
    }

    /**
     * Holds the layout weakly, so a rotation queued for cycleTime does not keep a discarded layout
     * alive; once the layout is collected, the chain stops.
     */
    private static class RotateRunnable implements Runnable {
        private WeakReference<KiiAdNetLayout> kiiAdNetLayoutReference;

        public RotateRunnable(KiiAdNetLayout kiiAdNetLayout) {
            this.kiiAdNetLayoutReference = new WeakReference<KiiAdNetLayout>(kiiAdNetLayout);
        }

        public void run() {
            KiiAdNetLayout kiiAdNetLayout = kiiAdNetLayoutReference.get();
            if (kiiAdNetLayout != null) {
                // Goes through the layout's own manager on each run.
                kiiAdNetLayout.getKiiAdNetManager().rotateAd(kiiAdNetLayout);
            }
        }
    }
}
