/*
 * Logs each info event's codes under the view's tag at debug level.
 */
package com.elmelia.client.android;

import android.media.MediaPlayer;
import android.util.Log;

/** Logs the player's information events. */
final class VideoInfoListener implements MediaPlayer.OnInfoListener {
	private final VideoSurfaceView view;

	VideoInfoListener(VideoSurfaceView view) {
		this.view = view;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(view.tag, "Info: " + what + "," + extra);
		// False leaves the event unhandled.
		return false;
	}
}
