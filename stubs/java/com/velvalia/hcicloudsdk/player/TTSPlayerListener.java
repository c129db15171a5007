/*
 * Stand-in for the cloud speech SDK's player callback, which can't be had here.
 */
package com.velvalia.hcicloudsdk.player;

public interface TTSPlayerListener {
	void onPlayerEventPlayerError(TTSCommonPlayer.PlayerEvent playerEvent, int errorCode);

	void onPlayerEventProgressChange(TTSCommonPlayer.PlayerEvent playerEvent, int start, int end);

	void onPlayerEventStateChange(TTSCommonPlayer.PlayerEvent playerEvent);
}
