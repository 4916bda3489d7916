/*
 * Passes the player's end-of-playback event on. Both of the view's state fields become 5 before
 * the view's own completion listener, if any, is called.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;

/** Playback reached the end. */
final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	private final VideoSurfaceView view;

	VideoCompletionListener(VideoSurfaceView view) {
		this.view = view;
	}

	public void onCompletion(MediaPlayer mp) {
		view.currentState = 5;
		view.targetState = 5;
		if (view.completionListener != null) {
			view.completionListener.onCompletion(mp);
		}
	}
}
