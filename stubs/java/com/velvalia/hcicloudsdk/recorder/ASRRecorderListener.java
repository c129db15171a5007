/*
 * Stand-in for the cloud speech SDK's recorder callback, which can't be had here.
 */
package com.velvalia.hcicloudsdk.recorder;

import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;

public interface ASRRecorderListener {
	void onRecorderRecording(byte[] volumedata, int volume);

	void onRecorderEventStateChange(ASRCommonRecorder.RecorderEvent recorderEvent);

	void onRecorderEventRecogFinsh(ASRCommonRecorder.RecorderEvent recorderEvent, AsrRecogResult result);

	void onRecorderEventError(ASRCommonRecorder.RecorderEvent recorderEvent, int errorCode);

	void onRecorderEventRecogProcess(ASRCommonRecorder.RecorderEvent recorderEvent, AsrRecogResult result);
}
