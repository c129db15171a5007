/*
 * Stand-in for the cloud speech SDK's recorder (a microphone and cloud recognition), which can't be
 * had here. The microphone "hears" only the text that setSpeech is given, by a test or a try; with
 * none, nothing is recognised. Recognition hands that text back once.
 */
package com.velvalia.hcicloudsdk.recorder;

import android.util.Log;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogItem;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;

public class ASRCommonRecorder {
	private static final String TAG = ASRCommonRecorder.class.getSimpleName();

	public enum RecorderEvent {
		RECORDER_EVENT_BEGIN_RECORD, RECORDER_EVENT_BEGIN_RECOGNIZE, RECORDER_EVENT_RECOGNIZE_COMPLETE
	}

	public static final int RECORDER_STATE_NOT_INIT = 0;
	public static final int RECORDER_STATE_IDLE = 1;
	public static final int RECORDER_STATE_RECORDING = 2;

	private static volatile String sSpeech;

	private ASRRecorderListener mListener;
	private int mState = RECORDER_STATE_NOT_INIT;

	/**
	 * Sets what the microphone hears until it is next recognised.
	 */
	public static void setSpeech(String speech) {
		sSpeech = speech;
	}

	public synchronized void init(ASRRecorderListener listener) {
		mListener = listener;
		mState = RECORDER_STATE_IDLE;
	}

	public synchronized int getRecorderState() {
		return mState;
	}

	/**
	 * Starts recording when idle: reports RECORDER_EVENT_BEGIN_RECORD and the volume.
	 */
	public void start(String capKey) {
		synchronized (this) {
			if (mState != RECORDER_STATE_IDLE) {
				return;
			}
			mState = RECORDER_STATE_RECORDING;
		}
		Log.i(TAG, "start, capKey: " + capKey);
		mListener.onRecorderEventStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD);
		String speech = sSpeech;
		mListener.onRecorderRecording(new byte[0], speech == null ? 0 : speech.length());
	}

	/**
	 * Stops recording and recognises what the microphone heard.
	 */
	public void stopAndRecog() {
		synchronized (this) {
			if (mState != RECORDER_STATE_RECORDING) {
				return;
			}
		}
		mListener.onRecorderEventStateChange(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE);
		AsrRecogResult result = new AsrRecogResult();
		String speech = sSpeech;
		sSpeech = null;
		if (speech != null) {
			result.getRecogItemList().add(new AsrRecogItem(speech));
		}
		mListener.onRecorderEventRecogFinsh(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, result);
		synchronized (this) {
			mState = RECORDER_STATE_IDLE;
		}
		mListener.onRecorderEventStateChange(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE);
	}

	public synchronized void release() {
		mState = RECORDER_STATE_NOT_INIT;
	}
}
