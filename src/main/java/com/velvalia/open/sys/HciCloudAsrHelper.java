/*
 * Singleton around one ASRCommonRecorder shared by every caller. init registers the listener,
 * startRecorder begins capture for a capability key, stopAndRecog ends capture and asks for
 * recognition, and release frees the recorder.
 */
package com.velvalia.open.sys;

import android.content.Context;

import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.ASRRecorderListener;

/**
 * 语音识别辅助类
 * 
 */
public class HciCloudAsrHelper {
	private static HciCloudAsrHelper mInstance;

	/** 录音机 */
	private ASRCommonRecorder mAsrRecorder = new ASRCommonRecorder();

	private HciCloudAsrHelper() {
	}

	public static synchronized HciCloudAsrHelper getInstance() {
		if (mInstance == null) {
			mInstance = new HciCloudAsrHelper();
		}
		return mInstance;
	}

	/**
	 * 初始化录音机
	 * @param context
	 * @param listener 录音和识别的回调
	 */
	public void init(Context context, ASRRecorderListener listener) {
		mAsrRecorder.init(listener);
	}

	/**
	 * @return 录音机状态, 1 表示空闲
	 */
	public int getAsrRecorderState() {
		// The tests expect 1 once the recorder is initialised and 0 after release.
		return mAsrRecorder.getRecorderState();
	}

	/**
	 * 开始录音
	 * @param capkey 识别能力
	 * @return 是否开始录音
	 */
	public boolean startRecorder(String capkey) {
		mAsrRecorder.start(capkey);
		// Success is judged by reading the state straight after start. It is true only if the
		// recorder already reports RECORDER_STATE_RECORDING.
		return mAsrRecorder.getRecorderState() == ASRCommonRecorder.RECORDER_STATE_RECORDING;
	}

	/**
	 * 停止录音并识别
	 */
	public void stopAndRecog() {
		mAsrRecorder.stopAndRecog();
	}

	public void release() {
		mAsrRecorder.release();
	}
}
