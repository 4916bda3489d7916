/*
 * Robolectric tests of the full-screen video path as a game drives it through utils. initAd must
 * fetch a video ad and showAd must start VDOActivity. The activity must play the ad, track it,
 * open its link on a touch, and close at the end of the video or at once when no ad is ready.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalraro.AndroidUnityUtils.AndroidUnityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The game initialises ads from the ad server and shows a full-screen video ad. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private final AndroidUnityUtils utils = new AndroidUnityUtils();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        TestHost.startAdServer();
        // Every media source gets a 3000 ms duration and no preparation delay. The shadow player
        // therefore prepares at once and completes after 3000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initAdFetchesAVideoAdFromTheAdServer() throws Exception {
        // startAdServer emptied the store and this test has not fetched yet, so no ad is ready.
        assertFalse(utils.adIsReady(game));
        utils.initAd(game, "game-key");
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return utils.adIsReady(game);
            }
        });
    }

    /** Shows the ad as the game does, runs the VDOActivity started, creates its surface and plays. */
    private VDOActivity playAd() throws Exception {
        // Runs the fetch test as the first step, so each play begins with a ready video ad.
        initAdFetchesAVideoAdFromTheAdServer();
        assertTrue(utils.showAd(game, "game-key"));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(VDOActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity runs onCreate, which takes the video ad. That leaves the store
        // empty, so adIsReady is false.
        VDOActivity activity = Robolectric.buildActivity(VDOActivity.class, intent).setup().get();
        assertFalse(utils.adIsReady(game));

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the black FrameLayout from onCreate, and its first
        // child is the VideoSurfaceView.
        VideoSurfaceView video = (VideoSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        TestHost.createSurface(video);
        // Running the queued main-looper work lets the player prepare and start. The prepared
        // callback then sends the impression request for v1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());
        TestHost.awaitPrinted("tvi for ad v1");
        return activity;
    }

    @Test
    public void aTouchOnTheVideoAdTracksTheClickAndOpensTheLink() throws Exception {
        VDOActivity activity = playAd();
        // On the video, below the action bar that Robolectric's default theme adds.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 300, 0));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(System.getProperty("elmelia.server") + "/link/v1", link.getDataString());
        // The activity finishes right after opening the link.
        assertTrue(activity.isFinishing());
        TestHost.awaitPrinted("tcl for ad v1");
    }

    @Test
    public void theVideoAdClosesWhenItCompletes() throws Exception {
        VDOActivity activity = playAd();
        assertFalse(activity.isFinishing());
        // 3000 ms of looper time is the video's full duration, so the completion listener runs and
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vdoActivityFinishesWhenNoVideoAdIsReady() {
        // initAd is never called here, so the store is empty and onCreate finishes at once for
        // type 44290.
        Intent intent = new Intent(game, VDOActivity.class).putExtra("vik_adType", 44290);
        assertTrue(Robolectric.buildActivity(VDOActivity.class, intent).setup().get().isFinishing());
    }
}
