/*
 * Stand-in for the cloud speech SDK's recognition item, which can't be had here.
 */
package com.velvalia.hcicloudsdk.common.asr;

public class AsrRecogItem {
	private String recogResult;

	public AsrRecogItem(String recogResult) {
		this.recogResult = recogResult;
	}

	public String getRecogResult() {
		return recogResult;
	}
}
