/*
 * Copies the player's new video size into the view and requests a layout, so measuring runs again
 * with that size.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

/** Keeps the video's size and lays the view out again for it. */
final class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
	private final VideoSurfaceView view;

	VideoSizeChangedListener(VideoSurfaceView view) {
		this.view = view;
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		view.videoWidth = mp.getVideoWidth();
		view.videoHeight = mp.getVideoHeight();
		view.requestLayout();
	}
}
