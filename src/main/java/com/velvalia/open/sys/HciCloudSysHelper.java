/*
 * Singleton that initialises and releases the speech-cloud system using the values in AccountInfo.
 * AccountInfo.loadAccountInfo must have run first, or every value in the config is empty.
 */
package com.velvalia.open.sys;

import android.content.Context;

import com.velvalia.hcicloudsdk.HciCloudSys;

/**
 * 语音云系统初始化辅助类
 * 
 */
public class HciCloudSysHelper {
	private static HciCloudSysHelper mInstance;

	private HciCloudSysHelper() {
	}

	public static synchronized HciCloudSysHelper getInstance() {
		if (mInstance == null) {
			mInstance = new HciCloudSysHelper();
		}
		return mInstance;
	}

	/**
	 * 用 AccountInfo 中的帐号信息初始化语音云系统
	 * @param context
	 * @return 0 表示成功, 101 表示已经初始化, 其他为错误码
	 */
	public synchronized int init(Context context) {
		// The config is one comma-separated key=value string, e.g.
		// "appKey=K,developerKey=D,cloudUrl=U". Because init and release synchronize on this
		// instance, holding its lock delays them.
		AccountInfo accountInfo = AccountInfo.getInstance();
		String config = "appKey=" + accountInfo.getAppKey() + ",developerKey=" + accountInfo.getDeveloperKey()
				+ ",cloudUrl=" + accountInfo.getCloudUrl();
		return HciCloudSys.hciInit(config);
	}

	/**
	 * 释放语音云系统
	 */
	public synchronized void release() {
		HciCloudSys.hciRelease();
	}
}
