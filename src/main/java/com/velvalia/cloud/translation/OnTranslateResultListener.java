package com.velvalia.cloud.translation;

/**
 * 翻译结果回调, 在主线程中调用
 * 
 */
public interface OnTranslateResultListener {
	/**
	 * 翻译结果, 返回码为 0 表示成功
	 * @param translateResultData
	 */
	void translateResult(TranslateResultData translateResultData);

	/**
	 * 翻译结束, 在 translateResult 之后调用
	 */
	void onFinish();
}
