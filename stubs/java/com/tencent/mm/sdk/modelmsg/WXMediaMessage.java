/*
 * Stand-in for the WeChat SDK's media message.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/**
	 * Typed WXTextObject here; the WeChat SDK types this field IMediaObject.
	 */
	public WXTextObject mediaObject;
	public String description;
}
