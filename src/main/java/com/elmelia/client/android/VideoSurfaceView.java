package com.elmelia.client.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * States used here: -1 error, 0 idle, 1 preparing, 3 started, 4 paused. isInPlaybackState treats
 * every other non-error, non-idle, non-preparing state as ready.
 */
final class VideoSurfaceView extends SurfaceView implements
		MediaController.MediaPlayerControl {
	String tag = "VVidView";

	int videoWidth;

	int videoHeight;

	int surfaceWidth;

	int surfaceHeight;

	// all possible internal states
	int currentState = 0;

	/**
	 * Kept apart from currentState so that start() or pause() called before preparation is
	 * remembered.
	 */
	int targetState = 0;

	// All the stuff we need for playing and showing a video
	SurfaceHolder surfaceHolder = null;

	MediaPlayer mediaPlayer = null;

	private int cachedDuration;

	int bufferPercentage;

	private Context context;

	private Uri uri;

	private FileDescriptor fileDescriptor;

	MediaPlayer.OnPreparedListener preparedListener;

	MediaPlayer.OnCompletionListener completionListener;

	MediaPlayer.OnErrorListener errorListener;

	int seekWhenPrepared; // recording the seek position while preparing

	boolean canPause;

	boolean canSeekForward;

	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeChangedListener(
			this);

	private MediaPlayer.OnPreparedListener internalPreparedListener = new VideoPreparedListener(
			this);

	private MediaPlayer.OnCompletionListener internalCompletionListener = new VideoCompletionListener(
			this);

	private MediaPlayer.OnErrorListener internalErrorListener = new VideoErrorListener(this);

	private MediaPlayer.OnInfoListener infoListener = new VideoInfoListener(
			this);

	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new VideoBufferingListener(
			this);

	private SurfaceHolder.Callback surfaceCallback = new VideoSurfaceCallback(
			this);

	public VideoSurfaceView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// Keeps the video aspect ratio by shrinking one side; cross-multiplying avoids a
			// division. For example, a 640x360 video in 1000x1000 gets a height of 360 * 1000 /
			// 640 = 562.
			if (videoWidth * height > videoHeight * width) {
				height = videoHeight * width / videoWidth;
			} else if (videoWidth * height < videoHeight * width) {
				width = videoWidth * height / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Used to initialize the common variables
	 * 
	 */
	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		// Older Android versions need push buffers for MediaPlayer to draw on this surface; newer
		// ones ignore the setting.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = 0;
		targetState = 0;
	}

	/*
	 * Common method used to set the video URL. Also calls the method to open
	 * the media
	 */

	public final void setVideoURI(Uri uri) {
		seekWhenPrepared = 0;
		this.uri = uri;
		openVideo();
		requestLayout();
		invalidate();
	}

	/*
	 * Set video via fileDescriptor
	 */

	public final void setVideoFileDescriptor(FileDescriptor fileDescriptor) {
		seekWhenPrepared = 0;
		this.uri = null;
		this.fileDescriptor = fileDescriptor;
		openVideo();
		requestLayout();
		invalidate();
	}

	/*
	 * This method is used to stop the media player.
	 */

	public final void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			targetState = 0;
		}
	}

	/*
	 * This method is used for creating a new MediaPlayer instance and
	 * initiasing it with the required parameters for playing the media.
	 */

	final void openVideo() {

		// Called from each source setter and waits until both a surface and a source exist. When
		// both sources are set, the URI wins.
		if (surfaceHolder == null || (uri == null && fileDescriptor == null)) {
			// Not ready for playback just yet, will try again later
			return;
		}

		// Tell the music playback service to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		context.sendBroadcast(i);

		// we shouldn't clear the target state, because somebody might have
		// called start() previously
		releasePlayer(false);

		try {
			mediaPlayer = new MediaPlayer();

			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(internalPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);

			// Reset so that getDuration asks the new player.
			cachedDuration = -1;
			mediaPlayer.setOnCompletionListener(internalCompletionListener);
			mediaPlayer.setOnErrorListener(internalErrorListener);
			mediaPlayer.setOnInfoListener(infoListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			bufferPercentage = 0;
			if (uri != null) {
				mediaPlayer.setDataSource(context, uri);
			} else {
				mediaPlayer.setDataSource(fileDescriptor);
			}
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			// we don't set the target state here either, but preserve the
			// target state that was there before.
			currentState = 1;
		} catch (IOException ex) {
			Log.w(tag, "Unable to open content: u=" + uri + ", f="
					+ fileDescriptor, ex);
			// The error listener receives the half-set-up player that is still held in mediaPlayer.
			currentState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		} catch (IllegalArgumentException ex) {
			Log.w(tag, "Unable to open content: u=" + uri + ", f="
					+ fileDescriptor, ex);
			currentState = -1;
			targetState = -1;
			internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
	}

	/*
	 * Register a callback to be invoked when the media file is loaded and ready
	 * to go.
	 */
	public final void setOnPreparedListener(
			MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	/*
	 * Register a callback to be invoked when the end of a media file has been
	 * reached during playback.
	 */

	public final void setOnCompletionListener(
			MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	/*
	 * Register a callback to be invoked when an error occurs during playback or
	 * setup.
	 */
	public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	/*
	 * releasePlayer() is a method used for releasing the media player
	 * resources.
	 */
	void releasePlayer(boolean cleartargetstate) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			if (cleartargetstate) {
				targetState = 0;
			}
		}
	}

	/*
	 * onTouchEvent() is the method that is used to handle touch events.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Returns false, so touches pass through to the parent.
		return false;
	}

	/*
	 * onTrackballEvent method is used to handle the trackball events.
	 */
	@Override
	public final boolean onTrackballEvent(MotionEvent ev) {
		return false;
	}

	/*
	 * onKeyDown method is for handling the keypad keys.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * Start the media player.
	 */
	@Override
	public final void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = 3;
		}
		// Recorded even when not ready, so a pending start is kept.
		targetState = 3;
	}

	/*
	 * This method is used for pausing the media play.
	 */
	@Override
	public final void pause() {
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = 4;
			}
		}
		targetState = 4;
	}

	/*
	 * Get the duration of the Video. Returns the duration in milliseconds.
	 */

	@Override
	public final int getDuration() {
		if (isInPlaybackState()) {
			// Only a positive duration is cached. Zero or a negative value is queried again on
			// every call.
			if (cachedDuration > 0) {
				return cachedDuration;
			}
			cachedDuration = mediaPlayer.getDuration();
			return cachedDuration;
		}
		cachedDuration = -1;
		return cachedDuration;
	}

	/*
	 * This method will return the current timestamp of the playing media
	 */
	@Override
	public final int getCurrentPosition() {
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/*
	 * Seek to particular position in the media.
	 */
	@Override
	public final void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			// Stored until preparation finishes; a later seek in playback state clears it.
			seekWhenPrepared = msec;
		}
	}

	/**
	 * Status of the media playing.
	 */
	@Override
	public final boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	/**
	 * @returns the buffer percentage
	 */
	@Override
	public final int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercentage;
		}
		return 0;
	}

	/**
	 * @returns true if we are in playback state. Otherwise false.
	 */
	private boolean isInPlaybackState() {
		return (mediaPlayer != null && currentState != -1
				&& currentState != 0 && currentState != 1);
	}

	@Override
	public final boolean canPause() {
		return canPause;
	}

	@Override
	public final boolean canSeekBackward() {
		// Backward seeking is never offered.
		return false;
	}

	@Override
	public final boolean canSeekForward() {
		return canSeekForward;
	}

	@Override
	public final int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}
}
