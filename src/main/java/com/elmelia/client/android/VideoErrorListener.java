/*
 * Logs a player error under the view's tag, sets both state fields to -1, then calls the view's
 * own listener if one is set.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

/** Playback or setup failed. */
final class VideoErrorListener implements MediaPlayer.OnErrorListener {
	private final VideoSurfaceView view;

	VideoErrorListener(VideoSurfaceView view) {
		this.view = view;
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(view.tag, "Error: " + what + "," + extra);
		view.currentState = -1;
		view.targetState = -1;
		if (view.errorListener != null) {
			view.errorListener.onError(mp, what, extra);
		}
		// True whatever that listener returns, so MediaPlayer never follows with completion.
		return true;
	}
}
