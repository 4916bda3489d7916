/*
 * Robolectric tests of the store against AdServer. One checks that a released banner rejoins the
 * queue and that taking the last banner triggers a new fetch. The other checks SimpleCache's
 * least-recently-used eviction.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final Callable<Boolean> videoReady = new Callable<Boolean>() {
        public Boolean call() {
            return AdStore.findVideo(44290, false) != null;
        }
    };

    @Test
    public void aReleasedBannerComesBackAndTakingTheLastFetchesAgain() throws Exception {
        TestHost.startAdServer();
        VDO.initialize("app-key", context);
        TestHost.await(videoReady);
        // Taking the video lets the test later detect a fresh fetch by the video coming back.
        AdStore.findVideo(44290, true);

        AdModel.Banner first = AdStore.nextAd(context);
        first.remainingTime = 1234;
        // Released with a changed remainingTime, so the later assertions show that the same object
        // comes back with that value.
        AdStore.release(first);
        AdStore.nextAd(context);
        AdStore.nextAd(context);
        assertSame(first, AdStore.nextAd(context));
        assertEquals(1234, first.remainingTime);
        // Still null right after the last take, because the fetch it started runs on its own
        // thread. Waiting for the video to reappear proves that fetch happened.
        assertNull(AdStore.findVideo(44290, false));
        TestHost.await(videoReady);
    }

    @Test
    public void simpleCacheDropsTheLeastRecentlyUsedEntry() {
        SimpleCache<String, Integer> cache = new SimpleCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading a makes b the least recently used, so putting c evicts b.
        cache.get("a");
        cache.put("c", 3);
        assertNull(cache.get("b"));
        assertEquals(Integer.valueOf(1), cache.get("a"));
        assertEquals(Integer.valueOf(3), cache.get("c"));
    }
}
