/*
 * Runs a Chinese–Uyghur translator screen. Text is typed in, or dictated by holding one of two
 * record buttons; it goes to the cloud translation engine, and the result can be spoken, copied or
 * shared by SMS or WeChat. A background thread started in onCreate sets up the speech SDK, then
 * the recognizer and the player, and records success in flags that the click and touch handlers
 * check before using them. SDK callbacks may arrive off the UI thread, so every view change they
 * make is posted through mHandler. The flag ttsResultCn links several steps: it picks the
 * translation direction and the voice used to read the result.
 */
package com.velvalia.hcicloudasrandtts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvalia.StringUtil;
import com.velvalia.cloud.translation.OnTranslateResultListener;
import com.velvalia.cloud.translation.TranslateData;
import com.velvalia.cloud.translation.TranslateResultData;
import com.velvalia.cloud.translation.TranslationEngine;
import com.velvalia.hcicloudsdk.HciCloudSys;
import com.velvalia.hcicloudsdk.common.asr.AsrRecogResult;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer;
import com.velvalia.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;
import com.velvalia.hcicloudsdk.player.TTSPlayerListener;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.hcicloudsdk.recorder.ASRRecorderListener;
import com.velvalia.open.sys.AccountInfo;
import com.velvalia.open.sys.HciCloudAsrHelper;
import com.velvalia.open.sys.HciCloudSysHelper;
import com.velvalia.open.sys.HciCloudTtsHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements OnClickListener {

	/** 日志输出标识 */
	private static final String TAG = MainActivity.class.getSimpleName();

	private Toast mToast;

	/**
	 * Has no behaviour of its own. Handlers call requestFocus on it to pull focus away from
	 * mEtSource, which fires that field's focus listener and lets hideSoftIme close the keyboard.
	 */
	private LinearLayout mUseToMakeEtSourceLoseFocus;

	private EditText mEtSource;
	private TextView mTvResult;
	private ImageButton mIbClear;
	private Button mBtnTranslateCn;
	private Button mBtnTranslateUy;
	private ImageButton mIbSourceTts;
	private ImageButton mIbSourceCopy;
	private ImageButton mIbSourceShare;
	private ImageButton mIbAsrUy;
	private ImageButton mIbAsrCn;
	private ImageView mIvVolume;
	private ImageButton mIbResultTts;
	private ImageButton mIbResultCopy;
	private ImageButton mIbResultShare;

	private ProgressBar mProgressBarAsrRecoging;
	private ProgressBar mProgressBarTranslating;

	/** 音量图标集 */
	private int[] volumeImage = new int[] { R.drawable.volume0, R.drawable.volume1, R.drawable.volume2,
			R.drawable.volume3, R.drawable.volume4, R.drawable.volume5, R.drawable.volume6 };

	/** 翻译引擎 */
	private TranslationEngine mTranslationEngine;
	/** 获取帐号信息实例 */
	private AccountInfo mAccountInfo;

	/** 输入法管理器 */
	private InputMethodManager mImeMgr;
	/** 剪切板管理器 */
	private ClipboardManager cmb;

	/** 系统初始化辅助类 */
	private HciCloudSysHelper mHciCloudSysHelper;
	/** 语音识别辅助类 */
	private HciCloudAsrHelper mHciCloudAsrHelper;
	/** 语音合成辅助类 */
	private HciCloudTtsHelper mHciCloudTtsHelper;

	/** 语音合成是否初始化成功 */
	private boolean ttsInitSuccess = false;
	/**
	 * Set true only by the BEGIN_RECORD recorder event and cleared by every other state event and
	 * by errors. On ACTION_UP it decides whether to call stopAndRecog or to show the "press to
	 * talk" hint.
	 */
	private boolean asrRecording = false;
	/**
	 * Set when the finger lifts before recording has begun, so the later BEGIN_RECOGNIZE event
	 * skips showing the recognizing spinner. In this class only onRecorderEventError clears it.
	 */
	private boolean asrFastUp = false;
	/**
	 * Tells the PLAYER_EVENT_BEGIN callback which speak button started playback (true for the
	 * source text, false for the result), so only that button is enabled again.
	 */
	private boolean ttsSource = false;
	/**
	 * Written by the init thread and read by the touch and click handlers. While false, recording
	 * and speech playback are refused with a toast, and onDestroy skips releasing ASR and TTS.
	 */
	private boolean sysInitSuccess = false;
	/**true 表示 结果为汉语;  false 表示 结果为乌语 */ 
	private boolean ttsResultCn = false;

	private AlertDialog mShareDialog;
	private AlertDialog.Builder mShareDialogBuilder;

	private View mShareView;
	private LinearLayout mShareLlSms;
	private LinearLayout mShareLlWx;

	private TextView mShareTvSms;
	private TextView mShareTvWx;
	private ImageView mShareIvCancel;
	private IWXAPI api;
	private final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Refreshed by loadApps on every onResume and read by showShareDialog to enable or grey out
	 * the WeChat row.
	 */
	private boolean wxInstalled = false;
	// true if user click source message, false if result message
	private boolean sourceShare = false;

	/** 是否刚按下录音按键*/
	private boolean mIsJustPressRecordBtn = false;

	/**
	 * Scans the launcher activities for the WeChat package. It stops at the first match with the
	 * flag true and sets false after each non-match, so only the match ends it true. An empty list
	 * leaves the previous value untouched.
	 */
	private void loadApps() {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = getPackageManager().queryIntentActivities(mainIntent, 0);
		for (int index = 0; index < apps.size(); index++) {
			ResolveInfo info = apps.get(index);
			String pkg = info.activityInfo.packageName;
			if ("com.tencent.mm".equals(pkg)) {
				wxInstalled = true;
				break;
			}
			wxInstalled = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		mImeMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mAccountInfo = AccountInfo.getInstance();
		mAccountInfo.loadAccountInfo(this);

		mTranslationEngine = new TranslationEngine(this);

		// 初始化语音相关操作
		mHciCloudSysHelper = HciCloudSysHelper.getInstance();
		mHciCloudAsrHelper = HciCloudAsrHelper.getInstance();
		mHciCloudTtsHelper = HciCloudTtsHelper.getInstance();

		// 初始化
		initSysAsrAndTtsAysnc();
		// The same api instance is used by shareToWX and unregistered in onDestroy.
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
		// Called after the init thread starts. The thread's callbacks reach the views only through
		// mHandler posts, and those run on the main thread only after onCreate returns, so the
		// view fields are assigned by then.
		initView();
		// 加载维语的字体
		Typeface face = Typeface.createFromAsset(getAssets(), "fonts/UKIJTuT.ttf");
		// Both text areas get the bundled Uyghur-capable font so either language renders in the
		// source and the result.
		mTvResult.setTypeface(face);
		mEtSource.setTypeface(face);
	}

	/**
	 * 预先加载语音合成和语音识别
	 */
	private void initSysAsrAndTtsAysnc() {
		// SDK init may block, so it runs off the UI thread. Recorder and player setup happen only
		// after system init succeeds, because both depend on it.
		new Thread() {
			public void run() {

				// 初始化
				int errCode = mHciCloudSysHelper.init(MainActivity.this);

				// An "already initialised" code counts as success, so recreating the activity
				// while the SDK is still up continues with ASR/TTS setup instead of reporting
				// failure.
				if (errCode != HciCloudSys.HCI_ERR_NONE && errCode != HciCloudSys.HCI_ERR_SYS_ALREADY_INIT) {
					Log.e(TAG, "hci init error, error code = " + errCode);
					if (null != mHandler) {
						// 抛到主线程
						mHandler.post(new Runnable() {
							public void run() {
								showToast(R.string.sys_init_failed);
							}
						});
					}
				} else {
					// The recorder listener below converts SDK events into UI updates. All view
					// work is posted to the main thread.
					sysInitSuccess = true;
					// Asr 初始化
					mHciCloudAsrHelper.init(MainActivity.this, new ASRRecorderListener() {

						@Override
						public void onRecorderRecording(byte[] volumedata, final int volume) {
							if (null != mHandler) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// volumeImage has seven entries (indices 0 to 6), so the
										// level is clamped first. A reported 9 shows volume6, and
										// -2 shows volume0.
										int imageNum = volume;
										if (imageNum > 6) {
											imageNum = 6;
										} else if (imageNum < 0) {
											imageNum = 0;
										}

										mIvVolume.setImageResource(volumeImage[imageNum]);
									}
								});
							}
						}

						// 状态信息回调，此回调函数表示当前状态，并非错误！
						@Override
						public void onRecorderEventStateChange(ASRCommonRecorder.RecorderEvent recorderEvent) {
							Log.i(TAG, "onRecorderEventStateChange(), " + recorderEvent);
							// Cleared for every state event, so asrRecording is true only between
							// BEGIN_RECORD and the next event.
							asrRecording = false;
							if (null != mHandler) {
								if (recorderEvent == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE) {
									// Skips the spinner when the user released before recording
									// started.
									if (!asrFastUp) {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mProgressBarAsrRecoging.setVisibility(View.VISIBLE);
											}
										});
									}
								} else if (recorderEvent == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_BEGIN_RECORD) {
									asrRecording = true;
								} else if (recorderEvent == ASRCommonRecorder.RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE) {
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mProgressBarAsrRecoging.setVisibility(View.INVISIBLE);
										}
									});
								}
							}
						}

						// 语音识别模块回调函数，返回最终的识别结果
						@Override
						public void onRecorderEventRecogFinsh(ASRCommonRecorder.RecorderEvent recorderEvent,
								final AsrRecogResult result) {
							Log.i(TAG, "onRecorderEventRecogFinsh");
							if (null != mHandler) {
								// Posts internally, so it is safe to call from this callback's
								// thread.
								hideAsrProgress();
								if (null != result && null != result.getRecogItemList()
										&& result.getRecogItemList().size() > 0) {
									mHandler.post(new Runnable() {
										public void run() {
											// 得到识别结果
											String recogResult = result.getRecogItemList().get(0).getRecogResult();

											// 把识别结果中的数字转换成中文
											String transedString = StringUtil.number2Chinese(recogResult);

											Log.i(TAG, "transedString = " + transedString);
											// The first recognition item becomes the source text.
											// The Chinese-numeral conversion above is only logged.
											// The translation then reuses ttsResultCn, which the
											// pressed record button already set.
											mEtSource.setText(recogResult);
											// isTranslating reads the translate spinner, so a
											// request still in flight is not duplicated.
											if (!isTranslating()) {
												translate();
											}
										}
									});
								}
							}
						}

						@Override
						public void onRecorderEventError(ASRCommonRecorder.RecorderEvent recorderEvent, int errorCode) {
							Log.e(TAG, "onRecorderEventError(), " + recorderEvent + ", errorCode = " + errorCode);
							asrRecording = false;
							asrFastUp = false;
							if (null != mHandler) {
								hideAsrProgress();
							}
						}

						@Override
						public void onRecorderEventRecogProcess(ASRCommonRecorder.RecorderEvent recorderEvent, AsrRecogResult result) {
						}

					});
					// 初始化播放回调
					boolean initResult = mHciCloudTtsHelper.initPlayer(MainActivity.this, new TTSPlayerListener() {
						@Override
						public void onPlayerEventPlayerError(PlayerEvent playerEvent, int errorCode) {
							// A player error resets both speak buttons to the idle look and
							// enables them, undoing the disabling done in playTtsSource and
							// playTtsResult.
							Log.i(TAG, "onError " + playerEvent.name() + " code: " + errorCode);
							if (null != mHandler) {
								mHandler.post(new Runnable() {
									public void run() {
										// 播放状态恢复到未播放
										mIbSourceTts.setBackgroundResource(R.drawable.btn_tts_normal);
										mIbResultTts.setBackgroundResource(R.drawable.btn_tts_normal);
										mIbSourceTts.setEnabled(true);
										mIbResultTts.setEnabled(true);
									}
								});
							}
						}

						@Override
						public void onPlayerEventProgressChange(PlayerEvent playerEvent, int start, int end) {
							Log.i(TAG, "onProcessChange " + playerEvent.name() + " from " + start + " to " + end);
						}

						@Override
						public void onPlayerEventStateChange(PlayerEvent playerEvent) {
							Log.i(TAG, "onStateChange " + playerEvent.name());
							if (null != mHandler) {
								if (playerEvent == PlayerEvent.PLAYER_EVENT_END) {
									mHandler.post(new Runnable() {
										public void run() {
											// 播放状态恢复到未播放
											mIbSourceTts.setBackgroundResource(R.drawable.btn_tts_normal);
											mIbResultTts.setBackgroundResource(R.drawable.btn_tts_normal);
											mIbSourceTts.setEnabled(true);
											mIbResultTts.setEnabled(true);
										}
									});
								} else if (playerEvent == PlayerEvent.PLAYER_EVENT_BEGIN) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// On PLAYER_EVENT_BEGIN only the button that started
											// playback is enabled again, so it can be pressed to
											// stop. A tap while the player is PLAYING stops
											// playback instead of starting it again.
											if (ttsSource) {
												mIbSourceTts.setEnabled(true);
											} else {
												mIbResultTts.setEnabled(true);
											}
										}
									});
								}
							}
						}
					});

					// On failure ttsInitSuccess stays false, and every later play attempt only
					// shows the TTS-failed toast.
					if (!initResult) {
						// 抛到主线程
						mHandler.post(new Runnable() {
							public void run() {
								showToast(R.string.tts_init_failed);
							}
						});
					} else {
						ttsInitSuccess = true;
					}
				}
			}
		}.start();
	}

	private void hideAsrProgress() {
		// Posts the change because callers include recorder callbacks that may run off the UI
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBarAsrRecoging.setVisibility(View.INVISIBLE);
			}
		});
	}

	// 初始化界面的View
	private void initView() {
		mUseToMakeEtSourceLoseFocus = (LinearLayout) findViewById(R.id.use_to_make_et_source_lose_focus);
		mEtSource = (EditText) findViewById(R.id.et_source);
		mTvResult = (TextView) findViewById(R.id.tv_result);
		mIbClear = (ImageButton) findViewById(R.id.ib_clear);
		mBtnTranslateCn = (Button) findViewById(R.id.btn_mt_uy);
		mBtnTranslateUy = (Button) findViewById(R.id.btn_mt_cn);
		mIbSourceTts = (ImageButton) findViewById(R.id.ib_source_tts);
		mIbSourceCopy = (ImageButton) findViewById(R.id.ib_source_copy);
		mIbSourceShare = (ImageButton) findViewById(R.id.ib_source_share);

		mIbAsrUy = (ImageButton) findViewById(R.id.ib_record_uyghur);
		mIbAsrCn = (ImageButton) findViewById(R.id.ib_record_chinese);
		mIvVolume = (ImageView) findViewById(R.id.iv_volume);
		mIbResultTts = (ImageButton) findViewById(R.id.ib_result_tts);
		mIbResultCopy = (ImageButton) findViewById(R.id.ib_result_copy);
		mIbResultShare = (ImageButton) findViewById(R.id.ib_result_share);

		mProgressBarAsrRecoging = (ProgressBar) findViewById(R.id.progress_bar_asr_recoging);
		mProgressBarTranslating = (ProgressBar) findViewById(R.id.progress_bar_translating);

		// While focused, the field drops its hint and alignment. When it loses focus empty, it
		// shows the Uyghur hint right-aligned again.
		mEtSource.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mEtSource.setGravity(Gravity.NO_GRAVITY);
					mEtSource.setHint("");
				} else {
					if ("".equals(mEtSource.getText().toString())) {
						mEtSource.setHint(getString(R.string.et_hint_please_input_content_uyghur));
						mEtSource.setGravity(Gravity.RIGHT);
					}
				}
			}
		});

		mIbAsrUy.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event, not just ACTION_DOWN, first takes focus from the text field
				// and closes the keyboard.
				mUseToMakeEtSourceLoseFocus.requestFocus();
				hideSoftIme();
				if (!isNetworkAvailable()) {
					showToast(R.string.network_not_available_uy);
				} else if (!sysInitSuccess) {
					showToast(R.string.sys_init_failed);
				} else {
					// Starting to talk stops any speech playback so it is not picked up by the
					// recorder.
					if (mHciCloudTtsHelper.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PLAYING) {
						mHciCloudTtsHelper.stopTtsplayer();
					}
					
					
					// 这里添加response，避免偶尔出现的，录音 -> 停止录音 -> 又马上开始录音的操作
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Debounce: after one ACTION_DOWN, further presses are ignored for 1000
						// ms. For example, a second press 400 ms later only logs, and one at 1200
						// ms is accepted.
						if(mIsJustPressRecordBtn){
							Log.i(TAG, "JustPressRecordBtn");
						}else{
							mIsJustPressRecordBtn = true;
							
							// 1000ms 是按下录音按钮开始录音的response
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mIsJustPressRecordBtn = false;
								}
							}, 1000);
							
							
							// A recorder still busy with a previous session is left alone. The
							// press does nothing beyond the log.
							if (mHciCloudAsrHelper.getAsrRecorderState() != ASRCommonRecorder.RECORDER_STATE_IDLE) {
								Log.i(TAG, "asr is not idle");
							} else {
								// Uyghur speech in means a Chinese result, so translate() uses
								// uyghur→chinese and playTtsResult uses the Chinese voice.
								ttsResultCn = true;
								if (!mHciCloudAsrHelper.startRecorder(getString(R.string.asr_capkey_uyghur))) {
									showToast(R.string.asr_not_idle);
								}
								showVolumeImage();
							}
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						// Releasing after recording began ends capture and starts recognition, and
						// the result comes back in onRecorderEventRecogFinsh. Releasing earlier
						// counts as a too-short press.
						if (asrRecording) {
							mHciCloudAsrHelper.stopAndRecog();
						} else {
							asrFastUp = true;
							showToast(R.string.press_to_talk_uy);
						}
						hideVolumeImage();
					}
				}
				// Returning false leaves the button's normal touch handling, such as its pressed
				// state, in place.
				return false;
			}
		});

		// Same flow as the Uyghur button, but with the Chinese capkey and ttsResultCn set false,
		// so the text is translated chinese→uyghur and the result read in Uyghur.
		mIbAsrCn.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mUseToMakeEtSourceLoseFocus.requestFocus();
				hideSoftIme();
				if (!isNetworkAvailable()) {
					showToast(R.string.network_not_available_cn);
				} else if (!sysInitSuccess) {
					showToast(R.string.sys_init_failed);
				} else {
					if (mHciCloudTtsHelper.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PLAYING) {
						mHciCloudTtsHelper.stopTtsplayer();
					}

					// 这里添加response，避免偶尔出现的，录音 -> 停止录音 -> 又马上开始录音的操作
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mIsJustPressRecordBtn) {
							Log.i(TAG, "JustPressRecordBtn");
						} else {
							mIsJustPressRecordBtn = true;

							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									mIsJustPressRecordBtn = false;
								}
							}, 1000);

							if (mHciCloudAsrHelper.getAsrRecorderState() != ASRCommonRecorder.RECORDER_STATE_IDLE) {
								Log.i(TAG, "asr is not idle");
							} else {
								showVolumeImage();
								ttsResultCn = false;
								if (!mHciCloudAsrHelper.startRecorder(getString(R.string.asr_capkey_chinese))) {
									showToast(R.string.asr_not_idle);
								}
							}
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (asrRecording) {
							mHciCloudAsrHelper.stopAndRecog();
						} else {
							asrFastUp = true;
							showToast(R.string.press_to_talk_cn);
						}
						hideVolumeImage();
					}
				}
				return false;
			}
		});

		mIbClear.setOnClickListener(this);
		mBtnTranslateCn.setOnClickListener(this);
		mBtnTranslateUy.setOnClickListener(this);
		mIbSourceTts.setOnClickListener(this);
		mIbSourceCopy.setOnClickListener(this);
		mIbSourceShare.setOnClickListener(this);
		mIbResultTts.setOnClickListener(this);
		mIbResultCopy.setOnClickListener(this);
		mIbResultShare.setOnClickListener(this);

		mEtSource.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent view from intercepting the gesture, so a drag inside the field
				// scrolls its own text.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		mTvResult.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		TextWatcher tw = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible only while the source field holds text, including
				// text set by recognition.
				if (s == null || "".equals(s.toString())) {
					mIbClear.setVisibility(View.GONE);
				} else {
					mIbClear.setVisibility(View.VISIBLE);
				}
			}
		};
		mEtSource.addTextChangedListener(tw);

		// The share dialog is inflated and created once. showShareDialog only updates the WeChat
		// row and shows it again.
		mShareView = LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
		mShareLlSms = (LinearLayout) mShareView.findViewById(R.id.ll_sms);
		mShareLlWx = (LinearLayout) mShareView.findViewById(R.id.ll_wx);

		mShareTvSms = (TextView) mShareView.findViewById(R.id.tv_sms);
		mShareTvWx = (TextView) mShareView.findViewById(R.id.tv_wx);
		mShareIvCancel = (ImageView) mShareView.findViewById(R.id.iv_cancel);
		mShareLlSms.setOnClickListener(this);
		mShareLlWx.setOnClickListener(this);
		mShareIvCancel.setOnClickListener(this);
		mShareDialogBuilder = new AlertDialog.Builder(this);
		mShareDialogBuilder.setView(mShareView);
		mShareDialog = mShareDialogBuilder.create();
	}

	private void showVolumeImage() {
		mIvVolume.setVisibility(View.VISIBLE);
	}

	private void hideVolumeImage() {
		mIvVolume.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the WeChat check each time the screen returns, and closes a share dialog left
		// open when the user went to SMS or WeChat.
		loadApps();
		if (null != mShareDialog && mShareDialog.isShowing()) {
			mShareDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_clear:
			// Clears both texts and resets result alignment. Focus then moves to the dummy layout,
			// so mEtSource's focus listener restores its hint and right alignment now that it is
			// empty.
			mEtSource.requestFocus();
			mEtSource.setText("");
			mTvResult.requestFocus();
			mTvResult.setText("");
			mTvResult.setGravity(Gravity.RIGHT);
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			break;
		case R.id.ib_source_tts:
			if (!isNetworkAvailable()) {
				showToast(R.string.network_not_available);
			} else if (!sysInitSuccess) {
				showToast(R.string.sys_init_failed);
			} else {
				mUseToMakeEtSourceLoseFocus.requestFocus();
				hideSoftIme();
				// The speak button toggles: a tap while playing stops, otherwise it starts reading
				// the source.
				if(mHciCloudTtsHelper.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PLAYING){
					mHciCloudTtsHelper.stopTtsplayer();
				}else{
					playTtsSource();
				}
			}
			break;
		case R.id.ib_source_copy:
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			if (cmb != null) {
				cmb.setText(mEtSource.getText());
				showToast(R.string.copy_to_clipboard);
			}
			break;
		case R.id.ib_source_share:
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			sourceShare = true;
			// sourceShare is set before the empty check so the SMS and WeChat rows know which text
			// to send.
			if ("".equals(mEtSource.getText().toString())) {
				showToast(R.string.share_content_empty);
			} else {
				showShareDialog();
			}
			break;
		// This id sets ttsResultCn true, so translate() runs uyghur→chinese. The btn_mt_cn case
		// below does the reverse.
		case R.id.btn_mt_uy:
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			if (!isNetworkAvailable()) {
				showToast(R.string.network_not_available);
			} else {
				if (!isTranslating()) {
					ttsResultCn = true;
					translate();
				}
			}
			break;
		case R.id.btn_mt_cn:
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			if (!isNetworkAvailable()) {
				showToast(R.string.network_not_available);
			} else {
				if (!isTranslating()) {
					ttsResultCn = false;
					translate();
				}
			}
			break;
		case R.id.ib_result_tts:
			if (!isNetworkAvailable()) {
				showToast(R.string.network_not_available);
			} else if (!sysInitSuccess) {
				showToast(R.string.sys_init_failed);
			} else {
				mUseToMakeEtSourceLoseFocus.requestFocus();
				hideSoftIme();
				if(mHciCloudTtsHelper.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_PLAYING){
					mHciCloudTtsHelper.stopTtsplayer();
				}else{
					playTtsResult();
				}
			}
			break;
		case R.id.ib_result_copy:
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			if (cmb != null) {
				cmb.setText(mTvResult.getText());
				showToast(R.string.copy_to_clipboard);
			}
			break;
		case R.id.ib_result_share:
			mUseToMakeEtSourceLoseFocus.requestFocus();
			hideSoftIme();
			sourceShare = false;
			if ("".equals(mTvResult.getText().toString())) {
				showToast(R.string.share_content_empty);
			} else {
				showShareDialog();
			}
			break;
		case R.id.iv_cancel:
			mShareDialog.dismiss();
			break;
		case R.id.ll_sms:
			// Opens an SMS composer with no recipient and the chosen text prefilled through the
			// "sms_body" extra.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:"));
			if (sourceShare) {
				intent.putExtra("sms_body", mEtSource.getText().toString());
			} else {
				String shareText = mTvResult.getText().toString();
				// Strips one trailing newline from the result. For example, "abc\n" becomes "abc",
				// while "ab\n\n" becomes "ab\n", since only the last newline is cut.
				if (shareText.endsWith("\n")) {
					shareText = shareText.substring(0, shareText.lastIndexOf("\n"));
				}
				intent.putExtra("sms_body", shareText);
			}
			try {
				// Devices with no SMS handler throw here, and the toast replaces a crash.
				startActivity(intent);
			} catch (ActivityNotFoundException e) {	// 没有短信应用
				showToast(R.string.sms_app_not_found);
			}
			break;
		case R.id.ll_wx:
			// WeChat gets the same text as SMS, with the same single trailing newline removed from
			// the result.
			if (sourceShare) {
				shareToWX(mEtSource.getText().toString());
			} else {
				String shareText = mTvResult.getText().toString();
				if (shareText.endsWith("\n")) {
					shareText = shareText.substring(0, shareText.lastIndexOf("\n"));
				}
				shareToWX(shareText);
			}
			break;
		default:
			break;
		}
	}

	private void hideSoftIme() {
		if (null != mImeMgr) {
			// The keyboard is hidden through the window token of whatever view has focus. With no
			// focused view or token, nothing happens.
			View view = getCurrentFocus();
			if (null != view) {
				IBinder iBinder = view.getWindowToken();
				if (null != iBinder) {
					mImeMgr.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	private void playTtsSource() {
		if (!ttsInitSuccess) {
			showToast(R.string.tts_init_failed);
		} else {
			// true表示要合成的文本是原文
			ttsSource = true;
			// Trimmed text is checked for emptiness. The pressed look is set first and reverted if
			// nothing is to be spoken.
			String synthText = mEtSource.getText().toString().trim();

			mIbSourceTts.setBackgroundResource(R.drawable.btn_tts_pressed);
			if (!"".equals(synthText)) {

				// Both speak buttons stay disabled until the player reports BEGIN (one re-enabled)
				// or END/error (both re-enabled).
				mIbSourceTts.setEnabled(false);
				mIbResultTts.setEnabled(false);

				// 开始播放
				if (StringUtil.hasChineseChar(synthText)) {
					// The voice is chosen from the text itself: any Chinese character selects the
					// Chinese capkey, otherwise the Uyghur one.
					mHciCloudTtsHelper.synthSource(synthText, getString(R.string.tts_capkey_chinese));
				} else {
					mHciCloudTtsHelper.synthSource(synthText, getString(R.string.tts_capkey_uyghur));
				}
			} else {
				mIbSourceTts.setBackgroundResource(R.drawable.btn_tts_normal);
			}
		}
	}

	private void playTtsResult() {
		if (!ttsInitSuccess) {
			showToast(R.string.tts_init_failed);
		} else {
			// false表示要合成的文本是译文
			ttsSource = false;

			mIbResultTts.setBackgroundResource(R.drawable.btn_tts_pressed);

			// Unlike the source, the result's voice is taken from ttsResultCn, the direction of
			// the last translation, not from its characters.
			String synthText = mTvResult.getText().toString().trim();
			if (!"".equals(synthText)) {
				mIbSourceTts.setEnabled(false);
				mIbResultTts.setEnabled(false);

				// 开始播放
				if (ttsResultCn) {
					mHciCloudTtsHelper.synthSource(synthText, getString(R.string.tts_capkey_chinese));
				} else {
					mHciCloudTtsHelper.synthSource(synthText, getString(R.string.tts_capkey_uyghur));
				}
			} else {
				mIbResultTts.setBackgroundResource(R.drawable.btn_tts_normal);
			}
		}
	}

	private boolean isTranslating() {
		// The translate spinner's visibility acts as the in-flight flag. It is shown in
		// translate() and hidden in onFinish.
		return mProgressBarTranslating.getVisibility() == View.VISIBLE;
	}

	private void translate() {
		String input = mEtSource.getText().toString();
		// Blank or whitespace-only input sends nothing and leaves the spinner hidden.
		if (input == null || input.trim().length() == 0) {
			return;
		}

		// Each CR or LF is replaced by one space. For example, "a\r\nb" becomes "a  b" with two
		// spaces, keeping the text on one line for the engine.
		Pattern pattern = Pattern.compile("\r|\n");
		Matcher matcher = pattern.matcher(input);
		String srcWord = matcher.replaceAll(" ");

		if (srcWord.length() == 0) {
			return;
		}

		// Shown before the request so isTranslating blocks repeat requests until onFinish hides
		// it.
		mProgressBarTranslating.setVisibility(View.VISIBLE);

		TranslateData translateData = new TranslateData();
		translateData.setSrcWord(srcWord);

		// The direction follows ttsResultCn: false means chinese→uyghur. Each text area is aligned
		// for its language (Chinese left, Uyghur right).
		if (!ttsResultCn) {
			translateData.setSourceLanguageType("chinese");
			translateData.setTargetLanguageType("uyghur");
			mEtSource.setGravity(Gravity.LEFT);
			mTvResult.setGravity(Gravity.RIGHT);
		} else {
			translateData.setSourceLanguageType("uyghur");
			translateData.setTargetLanguageType("chinese");
			mEtSource.setGravity(Gravity.RIGHT);
			mTvResult.setGravity(Gravity.LEFT);
		}

		mTranslationEngine.translate(new OnTranslateResultListener() {

			@Override
			public void translateResult(TranslateResultData translateResultData) {

				Log.i(TAG, "translateResult, code = " + translateResultData.getResultCode());

				// Code 0 is success. Any other code is shown in the result area as "code,
				// message".
				if (translateResultData.getResultCode() == 0) {
					mTvResult.setText(translateResultData.getTranslateData().getDestWord());
					// The translation is read aloud automatically only when the player is idle, so
					// playback already running is not cut off.
					if(mHciCloudTtsHelper.getPlayerState() == TTSCommonPlayer.PLAYER_STATE_IDLE){
						playTtsResult();
					}
					
					
				} else {
					mTvResult.setText(translateResultData.getResultCode() + ", " + translateResultData.getResultMessage());
				}
			}

			@Override
			public void onFinish() {
				// Runs when the request ends, whether or not a result arrived, and clears the
				// in-flight state.
				mProgressBarTranslating.setVisibility(View.INVISIBLE);
			}
		}, translateData);
	}

	/** 
	 * 判断当前网络是否可用
	 */
	public boolean isNetworkAvailable() {
		// Returns true on the first entry that is CONNECTED and of Wi-Fi or mobile type. Other
		// connected types, or none, give false.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connMgr != null) {
			NetworkInfo[] info = connMgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						if(info[i].getType() == ConnectivityManager.TYPE_WIFI){
							return true;
						}else if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void showToast(int toastInfoId) {
		// One Toast is reused, so a new message replaces the visible one instead of queuing behind
		// it.
		if (null == mToast) {
			mToast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
		}
		
		mToast.setText(toastInfoId);
		mToast.show();
	}

	protected void onDestroy() {

		// ASR and TTS were set up only after system init succeeded, so they are released only
		// then. The system helper is released in every case.
		if (sysInitSuccess) {
			if (null != mHciCloudAsrHelper) {
				mHciCloudAsrHelper.release();
			}

			if (null != mHciCloudTtsHelper) {
				mHciCloudTtsHelper.release();
			}
		}

		if (null != mHciCloudSysHelper) {
			mHciCloudSysHelper.release();
		}

		// Detaches the WeChat API object created in onCreate.
		api.unregisterApp();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean hasHandleKeyEvent = true;
		// 是否第一次按了返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second Back within 1000 ms of the first closes the activity. A later press only
			// shows the hint again.
			if (isWaitingForBackSecondPress) {
				finish();
			} else {
				Toast.makeText(MainActivity.this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
				isWaitingForBackSecondPress = true;
				// 如果如指定的时间间隔内没有再次按返回键则取消退出动作，继续进行操作
				int waitForBackSecondPressedTime = 1000;
				// The Timer fires on its own thread and only clears the flag. It does not touch
				// any view.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						isWaitingForBackSecondPress = false;
					}
				}, waitForBackSecondPressedTime);
			}
		} else {
			hasHandleKeyEvent = super.onKeyDown(keyCode, event);
		}

		return hasHandleKeyEvent;

	}

	private boolean isWaitingForBackSecondPress = false;
	/**
	 * Created when the activity is constructed on the main thread, so it is bound to the main
	 * looper and every post runs on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private void showShareDialog() {

		// Without WeChat the row stays visible but cannot be clicked, and its label says it is not
		// installed.
		if (wxInstalled) {
			mShareLlWx.setClickable(true);
			mShareTvWx.setText("微信");
		} else {
			mShareLlWx.setClickable(false);
			mShareTvWx.setText("微信(未安装)");
		}

		mShareDialog.setIcon(R.drawable.icon);
		mShareDialog.show();
		// The width is applied after show(), once the dialog's window exists. For example, a
		// 1080-pixel-wide display gives a 918-pixel dialog.
		WindowManager.LayoutParams param = mShareDialog.getWindow().getAttributes();
		WindowManager manager = MainActivity.this.getWindowManager();
		Display display = manager.getDefaultDisplay();
		param.width = (int) (display.getWidth() * 0.85);
		mShareDialog.getWindow().setAttributes(param);
	}

	private void shareToWX(String content) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = content;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// The text goes to a WeChat chat session, and the same string is used as the message
		// description.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
