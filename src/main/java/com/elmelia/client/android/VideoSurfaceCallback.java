/*
 * Ties the player to the view's surface. Creation stores the holder and opens the video, a size
 * change records the surface size and resumes a wanted start, and destruction drops the holder and
 * releases the player.
 */
package com.elmelia.client.android;

import android.view.SurfaceHolder;

/** Opens the video once the surface exists and releases the player when it goes. */
final class VideoSurfaceCallback implements SurfaceHolder.Callback {
	private final VideoSurfaceView view;

	VideoSurfaceCallback(VideoSurfaceView view) {
		this.view = view;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Stored first, so openVideo runs with the new holder in place.
		view.surfaceHolder = holder;
		view.openVideo();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		view.surfaceWidth = width;
		view.surfaceHeight = height;
		// Starts only when a player exists and targetState is 3, the same value
		// VideoPreparedListener checks before starting.
		if (view.mediaPlayer != null && view.targetState == 3) {
			view.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		view.surfaceHolder = null;
		view.releasePlayer(true);
	}
}
