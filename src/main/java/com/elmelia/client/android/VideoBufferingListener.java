/*
 * Copies the player's buffering percentage, from 0 to 100, into the view's bufferPercentage field
 * on each update.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

/** Keeps how much of the video is buffered. */
final class VideoBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	private final VideoSurfaceView view;

	VideoBufferingListener(VideoSurfaceView view) {
		this.view = view;
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		view.bufferPercentage = percent;
	}
}
