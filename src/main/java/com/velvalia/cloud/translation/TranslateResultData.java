/*
 * Outcome of one translation: a code, a message and the TranslateData that was sent. The fields
 * are package-private so the XML parser can overwrite them while it reads.
 */
package com.velvalia.cloud.translation;

/**
 * 翻译结果
 * 
 */
public class TranslateResultData {
	int resultCode;	// 返回码, 0 表示成功
	String resultMessage;	// 返回信息
	TranslateData translateData;	// 翻译数据, 成功时含有译文

	TranslateResultData(int resultCode, String resultMessage, TranslateData translateData) {
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
		this.translateData = translateData;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public TranslateData getTranslateData() {
		return translateData;
	}
}
