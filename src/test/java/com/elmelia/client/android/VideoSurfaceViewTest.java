/*
 * Checks two things VideoSurfaceView does under Robolectric. A seek and a start asked for before
 * the player is prepared must be held, then applied once preparation ends. Measuring must fit the
 * video into the offered space at the video's own aspect ratio.
 */
package com.elmelia.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void startAndSeekAskedBeforePreparationAreAppliedAfterIt() {
        Uri uri = Uri.parse("http://localhost/video.mp4");
        // Robolectric's shadow player only accepts a data source it has media info for. This one
        // lasts 5000 ms and takes 100 ms of simulated time to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(5000, 100));
        VideoSurfaceView view = new VideoSurfaceView(activity);
        view.setVideoURI(uri);
        view.seekTo(1500);
        view.start();

        TestHost.createSurface(view);
        // Preparation is still 100 ms away, so the queued start must not have run yet.
        assertFalse(view.isPlaying());
        // Advancing the main looper by exactly the preparation delay finishes preparation. The
        // position must then equal the seek target, which shows the seek was applied along with
        // the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(view.isPlaying());
        assertEquals(1500, view.getCurrentPosition());
    }

    @Test
    public void measureKeepsTheVideosAspectRatio() {
        VideoSurfaceView view = new VideoSurfaceView(activity);
        // Both specs are exactly 1000 px, so the view must shrink the other side. For 640x360 that
        // gives 1000 by 360*1000/640 = 562.5, truncated to 562; for 360x640 the two sides swap.
        int square = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.videoWidth = 640;
        view.videoHeight = 360;
        view.measure(square, square);
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(562, view.getMeasuredHeight());
        view.videoWidth = 360;
        view.videoHeight = 640;
        view.measure(square, square);
        assertEquals(562, view.getMeasuredWidth());
        assertEquals(1000, view.getMeasuredHeight());
    }
}
