/*
 * Handles the prepared event for the view. It records the state and video size, calls the client
 * listener, then applies any pending seek and start.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

/** The video is prepared: ready to play, with a pending seek and start applied. */
final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	private final VideoSurfaceView view;

	VideoPreparedListener(VideoSurfaceView view) {
		this.view = view;
	}

	public void onPrepared(MediaPlayer mp) {
		view.currentState = 2;
		view.canPause = true;
		view.canSeekForward = true;
		view.videoWidth = mp.getVideoWidth();
		view.videoHeight = mp.getVideoHeight();
		// The size is stored before this runs, so the client listener sees the video's dimensions.
		if (view.preparedListener != null) {
			view.preparedListener.onPrepared(mp);
		}
		// A value of 0 skips the seek.
		if (view.seekWhenPrepared != 0) {
			view.seekTo(view.seekWhenPrepared);
		}
		if (view.targetState == 3) {
			view.start();
		}
	}
}
