/*
 * Runs one scenario from start to end and prints each answer instead of asserting it. A game
 * activity started with autoRun and tournamentId extras first initialises the ad, asks until one
 * is ready, shows it and plays the video activity that the show started. It then calls the other
 * plug-in methods in turn. Last, a second activity holds a banner view until the banner changes
 * and a tap opens its link. All steps share Robolectric's queue of started activities, which
 * getNextStartedActivity drains one intent per call, so each read must directly follow the start
 * it means to see.
 */
package com.zalraro.AndroidUnityUtils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.elmelia.client.android.TestHost;
import com.elmelia.client.android.VDO;
import com.elmelia.client.android.VDOActivity;
import com.elmelia.client.android.VDOView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/**
 * The example: plays Unity's part (a game activity calling the plug-in as the game's scripts
 * would) and an app's part (an activity holding a banner view) against the ad-server stand-in,
 * with Robolectric as the Android host. Not one of the tests: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    private static void print(String what, Object answer) {
        System.out.println("example: " + what + " -> " + answer);
    }

    @Test
    public void unityGameAndBannerApp() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("autoRun", true).putExtra("tournamentId", 7);
        final Activity game = Robolectric.buildActivity(Activity.class, launch).setup().get();
        final AndroidUnityUtils utils = new AndroidUnityUtils();

        utils.initAd(game, "example-key");
        print("initAd(example-key)", "done");
        // A one-element array, since the anonymous Callable can only capture effectively final
        // locals; it counts how often readiness was asked.
        final int[] asked = {0};
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                asked[0]++;
                return utils.adIsReady(game);
            }
        });
        print("adIsReady", "true after " + asked[0] + " asks");
        print("showAd", utils.showAd(game, "example-key"));
        // The next intent the game started is the one showAd started, and it is run as
        // VDOActivity.
        playVideoAd(shadowOf(game).getNextStartedActivity());

        // Two passes: the first prints true and 7 from the launch intent, the second false and 0,
        // as each value is given only once.
        for (int i = 0; i < 2; i++) {
            print("consumeAutoRunFlag", utils.consumeAutoRunFlag(game));
            print("consumeAutoTournamentId", utils.consumeAutoTournamentId(game));
        }
        // An installed game with only the Tapjoy activity, so launchActivity below takes its
        // fallback.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.othergame";
        other.versionName = "1.0";
        ActivityInfo fallback = new ActivityInfo();
        fallback.packageName = other.packageName;
        fallback.name = "com.tapjoy.tapjoyPlugin.TapjoyPluginActivity";
        other.activities = new ActivityInfo[] {fallback};
        shadowOf(game.getPackageManager()).installPackage(other);
        print("packageIsInstalled(com.example.othergame)", utils.packageIsInstalled(game, "com.example.othergame"));
        print("packageIsInstalled(com.example.missing)", utils.packageIsInstalled(game, "com.example.missing"));
        String path = AndroidUnityUtils.getFilePath(game, "saves/slot1.dat");
        print("getFilePath(saves/slot1.dat)", path);
        print("makeFilePath(" + path + ")", AndroidUnityUtils.makeFilePath(path));
        print("canReachServer(localhost)", utils.canReachServer(game, "localhost"));
        print("canReachServer(no-such-host.invalid)", utils.canReachServer(game, "no-such-host.invalid"));
        utils.launchMarket(game, "com.example.othergame");
        print("launchMarket(com.example.othergame) started", shadowOf(game).getNextStartedActivity().getData());
        // Activity checking makes the launch fail unless the named activity is installed. It is
        // turned off again afterwards, so that later starts, such as the banner's link, are
        // recorded even though nothing installed resolves them.
        shadowOf(game.getApplication()).checkActivities(true);
        utils.launchActivity(game, "com.example.othergame", true, 7);
        print("launchActivity(com.example.othergame) started", shadowOf(game).getNextStartedActivity().getComponent().flattenToShortString());
        shadowOf(game.getApplication()).checkActivities(false);

        showBanners();
    }

    /** Runs VDOActivity from the intent showAd started, doing the device's part until the video completes. */
    private void playVideoAd(Intent intent) throws Exception {
        // Every data source gets a 2000 ms duration and no preparation delay, so the shadow player
        // accepts whatever bytes the server sends without decoding them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        final VDOActivity ad = Robolectric.buildActivity(VDOActivity.class, intent).setup().get();
        ViewGroup content = ad.findViewById(android.R.id.content);
        // Relies on VDOActivity's layout: the SurfaceView is the first child of the content view's
        // first child, and the cast fails if that changes.
        SurfaceView video = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        TestHost.createSurface(video);
        // Runs the pending main-looper tasks so that, with no preparation delay, the player is
        // prepared before its state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        MediaController.MediaPlayerControl player = (MediaController.MediaPlayerControl) video;
        print("VDOActivity's video playing", player.isPlaying() + ", " + player.getDuration() + " ms");
        // The activity ends itself once the video completes, so this wait spans the 2000 ms of
        // playback.
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return ad.isFinishing();
            }
        });
        print("VDOActivity after the video completed, finishing", ad.isFinishing());
    }

    /** An app's activity holding a banner view built in code, shown and focused, then touched. */
    private void showBanners() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity app = controller.get();
        VDO.initialize("example-key", app);
        final VDOView banner = new VDOView(app);
        app.setContentView(banner);
        TestHost.showWindow(controller);
        // The first wait ends when the banner has shown a view, and the second when that view is
        // replaced, so at least two ads have been shown before the log is read.
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getChildCount() > 0;
            }
        });
        final View first = banner.getChildAt(0);
        TestHost.await(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getChildAt(0) != first;
            }
        });
        // Each line under this tag that starts with lastAd = names an ad that was shown; the rest
        // of the line is printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Elmelia/VDOView")) {
            if (item.msg.startsWith("lastAd = ")) {
                print("VDOView showed", item.msg.substring("lastAd = ".length()));
            }
        }
        // A down and then an up at the same point, with no time between them, make a tap on the
        // banner.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        print("touch on the banner opened", shadowOf(app).getNextStartedActivity().getData());
        controller.pause().stop().destroy();
        Thread.sleep(500); // lets the click's tracking request leave before the run ends
    }
}
