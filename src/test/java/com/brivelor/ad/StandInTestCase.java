package com.brivelor.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdServerStandIn;

/**
 * Starts the ad server stand-in around a test class. Each test writes its own configs under an
 * app id of its own, and reads back only the requests that carry it.
 */
public abstract class StandInTestCase {
    protected static AdServerStandIn server;
    private static Path configDir;

    @BeforeClass
    public static void startServer() throws Exception {
        configDir = Files.createTempDirectory("configs");
        server = new AdServerStandIn(configDir);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void resetTargeting() {
        KiiAdNetTargeting.resetData();
    }

    /** Writes the config of appId: cycleTime, locationOn, then rations as "nid type key weight priority". */
    protected static void config(String appId, int cycleTime, int locationOn, String... rations) throws Exception {
        StringBuilder json = new StringBuilder("{\"extra\": {\"cycleTime\": " + cycleTime + ", \"locationOn\": " + locationOn + "}, \"rations\": [");
        for (String ration : rations) {
            String[] f = ration.split(" ", -1);
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ").append("{\"nid\": \"" + f[0] + "\", \"type\": " + f[1]
                    + ", \"key\": \"" + f[2] + "\", \"weight\": " + f[3] + ", \"priority\": " + f[4] + "}");
        }
        Files.write(configDir.resolve(appId + ".json"), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Requests to path that carry appId, or for Amobee (no app id) whose query has it. */
    protected static List<AdServerStandIn.Request> requests(String path, String appId) {
        List<AdServerStandIn.Request> found = new ArrayList<AdServerStandIn.Request>();
        for (AdServerStandIn.Request request : server.getRequests()) {
            if (request.path.equals(path) && (appId.equals(request.appId) || request.query.contains("as=" + appId + "&"))) {
                found.add(request);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            runFor(20);
        }
    }

    /** Runs the main looper for about millis. */
    protected static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
