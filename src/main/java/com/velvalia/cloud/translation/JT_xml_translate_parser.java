/*
 * Parses a translation server's XML reply with SAX into a TranslateResultData. parse first stores
 * a failure result (RESULT_CODE_FAILED with the parse-error message). The inner handler then
 * overwrites the code, the message and the destination word as the matching elements close. A
 * reply without a code element therefore keeps the failure code. Element text is collected in the
 * inherited m_Builder, which is cleared at every element start and end. The result lives in a
 * field that each parse call replaces.
 */
package com.velvalia.cloud.translation;

import com.velvalia.version.JT_abs_xml_parser;
import com.velvalia.version.RequestTask;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析xml翻译结果: code, message 和 dest_word
 * 
 */
class JT_xml_translate_parser extends JT_abs_xml_parser {
	private TranslateResultData translateResultData;

	/**
	 * 没有 code 的回复按解析错误处理
	 * @param strXml
	 * @param translateData 译文写入其中
	 */
	public TranslateResultData parse(String strXml, TranslateData translateData) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With namespace awareness on, endElement receives a non-empty localName, which is what
		// the handler compares against.
		factory.setNamespaceAware(true);
		// This default is what the caller gets back unless a code element overwrites it, even when
		// the XML parses cleanly.
		translateResultData = new TranslateResultData(TranslationEngine.RESULT_CODE_FAILED,
				RequestTask.ERROR_INFO_PARSE_ERROR, translateData);
		factory.newSAXParser().parse(getInputStream(strXml), new TranslateResultHandler());
		return translateResultData;
	}

	/**
	 * 翻译结果处理类
	 * 
	 */
	class TranslateResultHandler extends DefaultHandler {
		// 开始解析文档
		@Override
		public void startDocument() throws SAXException {
			m_Builder = new StringBuilder();
		}

		// 块数据
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			m_Builder.append(ch, start, length);
		}

		// 开始处理一个xml元素, 只保留元素自己的文本
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Clearing at each start keeps only the element's own text. For "<response>\n
			// <code>7</code>", the whitespace before the code element is dropped, so the buffer
			// holds just "7".
			m_Builder.setLength(0);
		}

		// 结束处理一个xml元素
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("code")) {
				// trim lets padded text such as " 7\n" parse as 7. Non-numeric text throws
				// NumberFormatException out of parse, and TranslationEngine catches it.
				translateResultData.resultCode = Integer.parseInt(m_Builder.toString().trim());
			} else if (localName.equalsIgnoreCase("message")) {
				translateResultData.resultMessage = m_Builder.toString();
			} else if (localName.equalsIgnoreCase("dest_word")) {
				// Writes into the TranslateData the caller passed in, so the caller's own object
				// gains the translation.
				translateResultData.translateData.setDestWord(m_Builder.toString());
			}
			// Clearing after each end keeps text that follows a closed child from being added to
			// the parent's text.
			m_Builder.setLength(0);
		}
	}
}
