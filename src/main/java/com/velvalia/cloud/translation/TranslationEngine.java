/*
 * Posts a TranslateData as a form-encoded request to the translate_url resource and reports the
 * outcome on the main thread. translate builds the body and a Content-Type header, then starts a
 * SendDataTask. The task's success callback parses the XML reply, and its failure callback wraps
 * the task's error info. Both callbacks end in postResult, which calls translateResult and then
 * onFinish on the main looper.
 */
package com.velvalia.cloud.translation;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvalia.hcicloudasrandtts.R;
import com.velvalia.version.DragonHttpHeader;
import com.velvalia.version.RequestTask;
import com.velvalia.version.SendDataTask;

import java.nio.charset.StandardCharsets;

import org.apache.http.message.BasicHeader;

/**
 * 翻译引擎: 把原文 post 到 translate_url 指向的翻译服务器, 结果在主线程中回调
 * 
 */
public class TranslationEngine {
	private static final String TAG = TranslationEngine.class.getSimpleName();

	/** 请求失败或回复无法解析时的返回码 */
	static final int RESULT_CODE_FAILED = -1;

	private Context mContext;
	/**
	 * Bound to the main looper, so the listener runs on the UI thread whichever thread the task
	 * calls back on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public TranslationEngine(Context context) {
		mContext = context;
	}

	/**
	 * 翻译, 每次请求都先回调 translateResult, 再回调 onFinish
	 * @param listener
	 * @param translateData 原文和语言类型
	 */
	public void translate(final OnTranslateResultListener listener, final TranslateData translateData) {
		// Uri.Builder percent-encodes each value as UTF-8. getEncodedQuery yields
		// "src_word=...&source_language_type=...&target_language_type=...", ready to send as a
		// form body.
		String body = new Uri.Builder().appendQueryParameter("src_word", translateData.getSrcWord())
				.appendQueryParameter("source_language_type", translateData.getSourceLanguageType())
				.appendQueryParameter("target_language_type", translateData.getTargetLanguageType())
				.build().getEncodedQuery();
		DragonHttpHeader header = new DragonHttpHeader();
		header.getHeader().add(new BasicHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8"));

		new SendDataTask(mContext, mContext.getString(R.string.translate_url), body.getBytes(StandardCharsets.UTF_8),
				RequestTask.REQUEST_METHOD_POST, header) {

			@Override
			public void requestSuccess(byte[] resultData) {
				TranslateResultData translateResultData;
				try {
					translateResultData = new JT_xml_translate_parser().parse(
							new String(resultData, StandardCharsets.UTF_8), translateData);
				} catch (Exception e) {
					Log.e(TAG, "parse translate result failed", e);
					// Malformed XML or a non-numeric code ends up here as a failure result, so the
					// listener is still called instead of never hearing back.
					translateResultData = new TranslateResultData(RESULT_CODE_FAILED, ERROR_INFO_PARSE_ERROR, translateData);
				}
				postResult(listener, translateResultData);
			}

			@Override
			public void requestFail(int errorCode, String errorInfo) {
				Log.e(TAG, "translate request failed, error code = " + errorCode);
				// The listener never sees errorCode; it always gets RESULT_CODE_FAILED (-1)
				// together with the task's errorInfo text.
				postResult(listener, new TranslateResultData(RESULT_CODE_FAILED, errorInfo, translateData));
			}
		}.start();
	}

	/**
	 * 抛到主线程回调
	 */
	private void postResult(final OnTranslateResultListener listener, final TranslateResultData translateResultData) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.translateResult(translateResultData);
				listener.onFinish();
			}
		});
	}
}
