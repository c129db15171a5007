/*
 * Result of a version-check reply, held in public fields that the version XML parser fills. In the
 * tests, a product's force_update child of 1 gives 1 here. printInfo logs every field on one line.
 */
package com.velvalia.version;

import android.util.Log;

/**
 * 版本检测返回数据
 * 
 */
public class CheckVersionBackData {
	private static final String TAG = CheckVersionBackData.class.getSimpleName();

	public int code;	// 返回码
	public String message;	// 返回信息
	public String version;	// 版本号
	public String downloadUrl;	// 下载地址
	public String description;	// 版本描述
	public int force_update;	// 是否强制更新

	public void printInfo() {
		Log.i(TAG, "code: " + code + ", message: " + message + ", version: " + version + ", downloadUrl: "
				+ downloadUrl + ", description: " + description + ", force_update: " + force_update);
	}
}
