package com.brivelor.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;

import com.brivelor.ad.StandInTestCase;
import com.brivelor.ad.obj.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KiiAdNetManagerTest extends StandInTestCase {
    @Test
    public void weightedPickFollowsTheWeightsAndNeverPicksWeightZero() throws Exception {
        // The fourth fields give weights 0, 1 and 3, so of 4000 picks about 1000 should be "rare"
        // and 3000 "often".
        config("weights", 30, 0, "never 1 u 0 1", "rare 1 u 1 2", "often 32 u 3 3");
        KiiAdNetManager manager = new KiiAdNetManager(new WeakReference<Context>(RuntimeEnvironment.getApplication()),
                new Handler(), new Scheduler(), new Visibility(), new ServerInfo("weights", "key", 0));
        manager.fetchConfig();

        Map<String, Integer> picks = new HashMap<String, Integer>();
        for (int i = 0; i < 4000; i++) {
            picks.merge(manager.pickRation().nid, 1, Integer::sum);
        }
        // No entry means "never" was not picked once.
        assertNull(picks.get("never"));
        // Any ratio from 2.5 to 3.5 passes.
        assertEquals(3.0, picks.get("often") / (double) picks.get("rare"), 0.5);
    }
}
