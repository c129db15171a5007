/*
 * Mutable holder for one translation. The caller sets the source text and both language types,
 * which TranslationEngine.translate sends as form fields. The reply parser then writes destWord
 * into this same object.
 */
package com.velvalia.cloud.translation;

/**
 * 翻译数据: 原文, 译文和语言类型
 * 
 */
public class TranslateData {
	private String srcWord;	// 原文
	private String destWord;	// 译文
	private String sourceLanguageType;	// 原文语言: chinese 或 uyghur
	private String targetLanguageType;	// 译文语言: chinese 或 uyghur

	public String getSrcWord() {
		return srcWord;
	}

	public void setSrcWord(String srcWord) {
		this.srcWord = srcWord;
	}

	public String getDestWord() {
		return destWord;
	}

	public void setDestWord(String destWord) {
		this.destWord = destWord;
	}

	public String getSourceLanguageType() {
		return sourceLanguageType;
	}

	public void setSourceLanguageType(String sourceLanguageType) {
		this.sourceLanguageType = sourceLanguageType;
	}

	public String getTargetLanguageType() {
		return targetLanguageType;
	}

	public void setTargetLanguageType(String targetLanguageType) {
		this.targetLanguageType = targetLanguageType;
	}
}
