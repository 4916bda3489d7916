/*
 * Robolectric tests of the banner view VDOView against AdServer. Every test starts with a fetched
 * ad list and a running activity. The view is judged by the children it adds, by what the server
 * prints for tracking requests, and by the link intent a touch starts.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.Callable;

/** The banner view shows the ad server's banners in turn and opens the shown one's link. */
@RunWith(RobolectricTestRunner.class)
public class VDOViewTest {

    private ActivityController<Activity> controller;
    private Activity activity;

    private final Callable<Boolean> adReady = new Callable<Boolean>() {
        public Boolean call() {
            return VDO.isAdAvailable(44290, activity);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.startAdServer();
        // setup brings the activity through creation up to resumed and visible.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        VDO.initialize("app-key", activity);
        // isAdAvailable counts only video ads, so this waits until the fetch started by initialize
        // has stored its list.
        TestHost.await(adReady);
    }

    @After
    public void tearDown() {
        // Destroys the activity so that the next test builds a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void showsBannersInTurnAndATouchOpensTheShownOnesLink() throws Exception {
        VDOView view = new VDOView(activity);
        activity.setContentView(view);
        TestHost.showWindow(controller);
        // Tracking requests for b1 and then b2 show that the view displayed both banners in turn.
        TestHost.awaitPrinted("tvi for ad b1");
        TestHost.awaitPrinted("tvi for ad b2");
        // Style 0 swaps at once: the new banner replaces the old one.
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof ImageView);

        String link = touch(view);
        String prefix = System.getProperty("elmelia.server") + "/link/";
        // The link is the server's /link/ path followed by the shown banner's id. The click
        // request printed for that same id ties the click to that banner.
        assertTrue(link, link.startsWith(prefix));
        TestHost.awaitPrinted("tcl for ad " + link.substring(prefix.length()));
    }

    @Test
    public void skipsABannerWhoseImageIsMissingAndKeepsTheShownOneWhenARefreshFindsNone() throws Exception {
        // No image file is saved under this name, so Utils.openFile fails for it.
        AdModel.Banner missing = new AdModel.Banner();
        missing.id = "missing";
        missing.imageFile = "elmelia_missing.png";
        // With the store empty, the new view's first take finds nothing and starts a fetch.
        AdStore.setAds(Collections.<AdModel.Banner>emptyList(), Collections.<AdModel.Video>emptyList());
        VDOView view = new VDOView(activity);
        activity.setContentView(view);
        // The view's own fetch, then its first banner is one whose image is missing.
        TestHost.await(adReady);
        // Replaces the fetched list, so the next banner the view takes has no image. The view is
        // expected to move past it and show b1.
        AdStore.setAds(Collections.singletonList(missing), Collections.<AdModel.Video>emptyList());
        TestHost.showWindow(controller);
        TestHost.awaitPrinted("tvi for ad b1");

        // The next refresh finds no banner, and fetches the list again.
        AdStore.setAds(Collections.<AdModel.Banner>emptyList(), Collections.<AdModel.Video>emptyList());
        // The empty queue makes the view fetch again, and the video ad's return marks that fetch
        // as done. The touch then shows that b1 is still the shown banner.
        TestHost.await(adReady);
        assertEquals(System.getProperty("elmelia.server") + "/link/b1", touch(view));
    }

    private String touch(VDOView view) {
        // A press and a release at (10, 10). The link is read from the intent the activity was
        // asked to start.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        return link.getDataString();
    }

    @Test
    public void hidesBelowHalfTheBannerSizeAndShowsAgain() {
        VDOView view = new VDOView(activity);
        activity.setContentView(view);
        // Half of 320 x 48 is 160 x 24. 159 wide is under half, 320 x 48 is full size, and 23 high
        // is under half again.
        view.layout(0, 0, 159, 24);
        assertEquals(View.GONE, view.getVisibility());
        view.layout(0, 0, 320, 48);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.layout(0, 0, 320, 23);
        assertEquals(View.GONE, view.getVisibility());
    }
}
