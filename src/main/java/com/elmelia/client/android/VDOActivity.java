/*
 * A full-screen player for one video ad. onCreate takes a matching ad out of AdStore, builds a
 * black layout around a VideoSurfaceView and wires its listeners. The lifecycle methods start,
 * pause and stop playback. A prepared video tracks an impression, a completed or failed one
 * finishes the activity, and a touch tracks a click and opens the link.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Plays a full-screen video ad of the type given in the extra vik_adType. A touch opens the ad's
 * link; the end of the video or an error closes the activity.
 */
public class VDOActivity extends Activity {

    private AdModel.Video ad;
    private int adType;
    private VideoSurfaceView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the type is 0.
        adType = getIntent().getIntExtra("vik_adType", 0);
        // Taking the ad removes it from the store, so it is not offered again. If none matches,
        // the activity finishes and videoView stays null.
        ad = AdStore.findVideo(adType, true);
        if (ad == null) {
            Utils.Logger.warn(this, "No video ad of type " + adType + " is ready");
            finish();
            return;
        }

        videoView = new VideoSurfaceView(this);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(layout);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Runs only once the player is prepared, so an impression is counted only for a
                // video that loaded.
                AdStore.track(ad, Utils.TrackingEvent.tvi);
                VDO.adShown(adType);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Set after the listeners, so they are in place when the view opens the video.
        videoView.setVideoURI(Uri.parse(ad.videoUrl));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoView is null when onCreate finished early for lack of an ad. The same check guards
        // onPause and onDestroy.
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        if (videoView != null) {
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
    }

    /** The video view lets touches through, so they reach the activity. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release counts as a click, and other actions get the default handling. The
        // click is tracked, the link is opened with ACTION_VIEW, and the activity finishes, so one
        // touch gives one click.
        if (ad != null && event.getAction() == MotionEvent.ACTION_UP) {
            AdStore.track(ad, Utils.TrackingEvent.tcl);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl)));
            finish();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
