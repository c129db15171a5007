/*
 * Lazily created singleton holding account settings read as a Java properties file from the app's
 * assets. loadAccountInfo must run before the getters return real values. Until then, or if the
 * asset cannot be opened, each getter returns an empty string.
 */
package com.velvalia.open.sys;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 语音云帐号信息, 读取自 assets/AccountInfo.txt
 * 
 */
public class AccountInfo {
	private static final String TAG = AccountInfo.class.getSimpleName();

	private static AccountInfo mInstance;

	/** 帐号信息 */
	private Properties mAccountMap = new Properties();

	private AccountInfo() {
	}

	public static synchronized AccountInfo getInstance() {
		if (mInstance == null) {
			mInstance = new AccountInfo();
		}
		return mInstance;
	}

	/**
	 * 从 assets/AccountInfo.txt 加载帐号信息
	 * @param context
	 */
	public void loadAccountInfo(Context context) {
		// Loading into a fresh object and swapping it in afterwards means a failed load replaces
		// the old settings instead of keeping them.
		Properties accountMap = new Properties();
		try {
			InputStream in = context.getAssets().open("AccountInfo.txt");
			try {
				accountMap.load(in);
			} finally {
				// Closing in finally releases the asset stream even when load throws.
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "load AccountInfo.txt failed", e);
		}
		// Assigned even after an IOException, so the map may be empty or hold only the entries
		// read before the failure.
		mAccountMap = accountMap;
	}

	public String getAppKey() {
		return mAccountMap.getProperty("appKey", "");
	}

	public String getDeveloperKey() {
		return mAccountMap.getProperty("developerKey", "");
	}

	public String getCloudUrl() {
		return mAccountMap.getProperty("cloudUrl", "");
	}
}
