/*
 * Stand-in for the WeChat SDK's API, which talks to the WeChat app, a host that can't be had here.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	/**
	 * Hands the message to WeChat; false when WeChat could not be started.
	 */
	boolean sendReq(SendMessageToWX.Req req);

	void unregisterApp();
}
