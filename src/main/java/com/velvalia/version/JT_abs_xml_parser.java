/*
 * Base for the SAX XML parsers. It gives subclass handlers a shared text buffer and turns an XML
 * string into a UTF-8 byte stream to parse.
 */
package com.velvalia.version;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * xml解析基类
 * 
 */
public abstract class JT_abs_xml_parser {
	/** 元素文本缓存 */
	protected StringBuilder m_Builder;

	/**
	 * 把xml字符串转换为输入流
	 * @param strXml
	 */
	protected InputStream getInputStream(String strXml) {
		return new ByteArrayInputStream(strXml.getBytes(StandardCharsets.UTF_8));
	}
}
