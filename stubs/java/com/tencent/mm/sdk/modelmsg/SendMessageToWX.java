/*
 * Stand-in for the WeChat SDK's send-message request.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	/**
	 * Unlike the WeChat SDK's Req, this one has no base class or checkArgs.
	 */
	public static class Req {
		/** Share to a chat */
		public static final int WXSceneSession = 0;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
