package com.velvalia;

/**
 * 字符串工具类
 * 
 */
public class StringUtil {
	/** 0 到 9 的中文数字 */
	private static final String CHINESE_DIGITS = "零一二三四五六七八九";

	/**
	 * 是否含有汉字
	 * @param text
	 */
	public static boolean hasChineseChar(String text) {
		// (?s) lets . match line breaks, so a Han character on any line counts; only U+4E00 to
		// U+9FA5 count.
		return text.matches("(?s).*[\u4e00-\u9fa5].*");
	}

	/**
	 * 把文本中的数字逐位转换成中文数字, 例如 "2014年" 变为 "二零一四年"
	 * @param text
	 */
	public static String number2Chinese(String text) {
		StringBuilder builder = new StringBuilder(text);
		for (int i = 0; i < builder.length(); i++) {
			char c = builder.charAt(i);
			if (c >= '0' && c <= '9') {
				// Only ASCII digits change: c - '0' is 0 to 9, e.g. '2' picks index 2.
				builder.setCharAt(i, CHINESE_DIGITS.charAt(c - '0'));
			}
		}
		return builder.toString();
	}
}
