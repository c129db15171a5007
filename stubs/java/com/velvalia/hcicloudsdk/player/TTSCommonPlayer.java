/*
 * Stand-in for the cloud speech SDK's synthesis player (cloud synthesis and an audio device), which
 * can't be had here. It logs the text and capkey it is given, then "plays" for a time that grows
 * with the text on a thread of its own, reporting PLAYER_EVENT_BEGIN and PLAYER_EVENT_END.
 */
package com.velvalia.hcicloudsdk.player;

import android.util.Log;

public class TTSCommonPlayer {
	private static final String TAG = TTSCommonPlayer.class.getSimpleName();

	public enum PlayerEvent {
		PLAYER_EVENT_BEGIN, PLAYER_EVENT_END
	}

	public static final int PLAYER_STATE_NOT_INIT = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;

	/** How long one character takes to play */
	private static final int MILLIS_PER_CHAR = 100;

	private TTSPlayerListener mListener;
	private int mState = PLAYER_STATE_NOT_INIT;
	private Thread mPlayThread;

	public synchronized boolean init(TTSPlayerListener listener) {
		mListener = listener;
		mState = PLAYER_STATE_IDLE;
		return true;
	}

	public synchronized int getPlayerState() {
		return mState;
	}

	/**
	 * Plays the text when idle.
	 */
	public synchronized void play(final String text, String capKey) {
		if (mState != PLAYER_STATE_IDLE) {
			return;
		}
		Log.i(TAG, "play: " + text + ", capKey: " + capKey);
		mState = PLAYER_STATE_PLAYING;
		final TTSPlayerListener listener = mListener;
		mPlayThread = new Thread() {
			public void run() {
				listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BEGIN);
				try {
					sleep((long) text.length() * MILLIS_PER_CHAR);
				} catch (InterruptedException e) {
					Log.i(TAG, "stopped");
				}
				synchronized (TTSCommonPlayer.this) {
					if (mState == PLAYER_STATE_PLAYING) {
						mState = PLAYER_STATE_IDLE;
					}
				}
				listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END);
			}
		};
		mPlayThread.start();
	}

	public synchronized void stop() {
		if (mPlayThread != null) {
			mPlayThread.interrupt();
		}
	}

	public synchronized void release() {
		stop();
		mState = PLAYER_STATE_NOT_INIT;
	}
}
