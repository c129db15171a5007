package com.velvalia.open.sys;

import android.content.Context;

import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;

/**
 * 语音合成辅助类
 * 
 */
public class HciCloudTtsHelper {
	private static HciCloudTtsHelper mInstance;

	/** 播放器 */
	private TTSCommonPlayer mTtsPlayer = new TTSCommonPlayer();

	private HciCloudTtsHelper() {
	}

	public static synchronized HciCloudTtsHelper getInstance() {
		if (mInstance == null) {
			mInstance = new HciCloudTtsHelper();
		}
		return mInstance;
	}

	/**
	 * 初始化播放器
	 * @param context
	 * @param listener 播放状态的回调
	 * @return 是否成功
	 */
	public boolean initPlayer(Context context, TTSPlayerListener listener) {
		// The context is not used; only the listener reaches the player.
		return mTtsPlayer.init(listener);
	}

	/**
	 * @return 播放器状态, 1 表示空闲, 2 表示正在播放
	 */
	public int getPlayerState() {
		return mTtsPlayer.getPlayerState();
	}

	public void stopTtsplayer() {
		mTtsPlayer.stop();
	}

	/**
	 * 合成并播放
	 * @param text 要合成的文本
	 * @param capkey 合成能力
	 */
	public void synthSource(String text, String capkey) {
		// Text and capkey go to the player unchanged. Choosing the capkey that matches the text's
		// language is the caller's job.
		mTtsPlayer.play(text, capkey);
	}

	public void release() {
		mTtsPlayer.release();
	}
}
