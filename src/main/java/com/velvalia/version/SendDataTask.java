/*
 * A POST-style request task that defaults to a single attempt with a 20-second limit and forwards
 * a successful body to requestSuccess. Calling setDirty suppresses that callback, while failures
 * still go through requestFail.
 */
package com.velvalia.version;

import android.content.Context;

import java.io.IOException;

/**
 * 发送数据Task
 * 
 */
public abstract class SendDataTask extends RequestTask{
	/**
	 * Zero retries means the first timeout or error calls requestFail directly.
	 */
	private final int MAX_RETRY_COUNT_DEFAULT = 0;	// 最大重试次数
	/**
	 * Applies only while the request is still connecting.
	 */
	private final int MAX_REQUEST_TIME_DEFAULT = 20000;	// 最大等待请求时间(毫秒)
	
	private static final String TAG = SendDataTask.class.getSimpleName();
	/**
	 * Marked only by setDirty and checked only in dealResultData; it has no effect on
	 * RequestThread's own dirty flag.
	 */
	private boolean isDirty;
	
	/**
	 * @param context
	 * @param strUrl
	 * @param postData
	 * @param requestMethod
	 * @param dragonHttpHeader
	 */
	public SendDataTask(Context context, String strUrl, byte[] postData,	int requestMethod, DragonHttpHeader dragonHttpHeader) {
		super(context, strUrl, postData, requestMethod, dragonHttpHeader);
		setMaxRetryCount(MAX_RETRY_COUNT_DEFAULT);
		setMaxRequestTime(MAX_REQUEST_TIME_DEFAULT);
	}
	
	/**
	 * @param context
	 * @param strUrl
	 * @param postData
	 * @param requestMethod
	 * @param dragonHttpHeader
	 * @param maxRequestTime 最大请求时间（毫秒）
	 */
	public SendDataTask(Context context, String strUrl, byte[] postData,	int requestMethod, DragonHttpHeader dragonHttpHeader, int maxRequestTime) {
		super(context, strUrl, postData, requestMethod, dragonHttpHeader);
		setMaxRetryCount(MAX_RETRY_COUNT_DEFAULT);
		setMaxRequestTime(maxRequestTime);
	}
	
	@Override
	public void dealResultData(byte[] resultData) throws IOException {
		// A task marked dirty still finishes its request but discards the body silently, and calls
		// neither requestSuccess nor requestFail.
		if (!isDirty) {
			requestSuccess(resultData);
		}
	}
	
	/**
	 * Runs on the request thread, and resultData is null when a 200 response had an empty body.
	 */
	public abstract void requestSuccess(byte[] resultData);
	
	/**
	 * 设置脏数据
	 */
	public void setDirty() {
		isDirty = true;
	}
}
