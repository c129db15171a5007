/*
 * Robolectric tests that drive MainActivity through its views and check what a user sees: fonts,
 * toasts, result text, dialogs, started intents and speech-helper states. Each test launches the
 * activity and waits for its private ttsInitSuccess flag. It then starts TranslationServer on the
 * port of the translate_url resource, so translations reach a local HTTP server. Work that
 * finishes off the main thread is awaited with waitFor, which polls the main looper. Speech output
 * is checked through log lines tagged TTSCommonPlayer, and close stops the server and destroys the
 * activity.
 */
package com.velvalia.hcicloudasrandtts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velvalia.hcicloudsdk.recorder.ASRCommonRecorder;
import com.velvalia.open.sys.AccountInfo;
import com.velvalia.open.sys.HciCloudAsrHelper;
import com.velvalia.open.sys.HciCloudSysHelper;
import com.velvalia.open.sys.HciCloudTtsHelper;
import com.velvalia.version.RequestTask;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.translation.TranslationServer;

/** The app's jobs, from MainActivity as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private HttpServer server;
	private int port;
	private EditText source;
	private TextView result;

	@Before
	public void launch() throws Exception {
		// setup() moves the activity through create, start and resume before any view is read.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		source = activity.findViewById(R.id.et_source);
		result = activity.findViewById(R.id.tv_result);
		// Polling keeps every test from acting before speech initialisation has set the flag.
		waitFor(() -> (Boolean) field(activity, "ttsInitSuccess"));
		// The port comes from the app's own URL resource, so the server listens where the app
		// posts.
		port = Uri.parse(activity.getString(R.string.translate_url)).getPort();
		server = TranslationServer.start(port);
	}

	@After
	public void close() {
		if (server != null) {
			server.stop(0);
		}
		// Some tests destroy the activity themselves; this check avoids destroying it twice.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void startShowsTheLayoutInTheUyghurFontAndInitialisesSpeech() {
		// Both text views share one typeface, and it differs from a plain TextView's, which shows
		// a custom font was applied.
		assertSame(source.getTypeface(), result.getTypeface());
		assertNotSame(new TextView(activity).getTypeface(), result.getTypeface());
		// 1 is the idle state for both the player and the recorder.
		assertEquals(1, HciCloudTtsHelper.getInstance().getPlayerState());
		assertEquals(1, HciCloudAsrHelper.getInstance().getAsrRecorderState());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void anAccountWithoutAppKeyFailsSystemInit() throws Exception {
		// The first activity is destroyed so that a fresh launch runs system init again.
		controller.pause().stop().destroy();
		// Holding the lock that HciCloudSysHelper.init synchronizes on makes an init on another
		// thread wait until appKey is removed, so init reads the edited account map.
		synchronized (HciCloudSysHelper.getInstance()) {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			activity = controller.get();
			((Properties) field(AccountInfo.getInstance(), "mAccountMap")).remove("appKey");
		}
		waitFor(() -> activity.getString(R.string.sys_init_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The private sysInitSuccess flag must stay false after the failed init.
		assertFalse((Boolean) field(activity, "sysInitSuccess"));
	}

	@Test
	public void translatesChineseToUyghurAndSpeaksIt() throws Exception {
		assertEquals("ياخشىمۇسىز دوست", translate(R.id.btn_mt_cn, "你好朋友"));
		assertTrue(spoken("ياخشىمۇسىز دوست", R.string.tts_capkey_uyghur));
	}

	@Test
	public void translatesUyghurToChineseAndSpeaksIt() throws Exception {
		assertEquals("谢谢朋友", translate(R.id.btn_mt_uy, "رەھمەت\nدوست"));
		assertTrue(spoken("谢谢朋友", R.string.tts_capkey_chinese));
	}

	@Test
	public void translationErrorsShowAsCodeAndMessage() throws Exception {
		// With the server stopped, the request fails and the result reads "code, message": -1 then
		// the network-error text.
		server.stop(0);
		assertEquals("-1, " + RequestTask.ERROR_INFO_NETWORK_ERROR, translate(R.id.btn_mt_cn, "你好"));

		// A second server on the same port answers code 7 with message "busy", which the app shows
		// as "7, busy".
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<response><code>7</code><message>busy</message></response>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		assertEquals("7, busy", translate(R.id.btn_mt_cn, "你好"));

		// Blank input must not start a request, so the progress bar stays invisible.
		source.setText("  ");
		activity.findViewById(R.id.btn_mt_cn).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress_bar_translating).getVisibility());

		// With no active default network, clicking shows a toast instead of sending.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		activity.findViewById(R.id.btn_mt_uy).performClick();
		assertToast(R.string.network_not_available);
	}

	@Test
	public void voiceInputIsRecognisedAndTranslated() throws Exception {
		// Recognised speech fills the source box, and its translation fills the result.
		assertEquals("ياخشىمۇسىز", speak(R.id.ib_record_chinese, "你好"));
		assertEquals("你好", source.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("谢谢", speak(R.id.ib_record_uyghur, "رەھمەت"));

		// An UP with no DOWN before it shows the press-to-talk hint.
		touch(R.id.ib_record_chinese, MotionEvent.ACTION_UP);
		assertToast(R.string.press_to_talk_cn);
	}

	@Test
	public void speakUsesTheCapkeyOfTheTextAndATapWhilePlayingStops() throws Exception {
		View speak = activity.findViewById(R.id.ib_source_tts);
		// A 60-character text gives the player enough to still be playing when the test checks the
		// state.
		String longText = "你好".repeat(30);
		source.setText(longText);
		speak.performClick();
		assertTrue(spoken(longText, R.string.tts_capkey_chinese));
		// The button is disabled right after the click and enabled again while the player reports
		// 2 (playing). A second tap then stops playback, and the state returns to 1.
		assertFalse(speak.isEnabled());
		waitFor(() -> speak.isEnabled());
		assertEquals(2, HciCloudTtsHelper.getInstance().getPlayerState());
		speak.performClick();
		waitFor(() -> HciCloudTtsHelper.getInstance().getPlayerState() == 1);

		source.setText("رەھمەت");
		speak.performClick();
		assertTrue(spoken("رەھمەت", R.string.tts_capkey_uyghur));
		waitFor(() -> speak.isEnabled() && HciCloudTtsHelper.getInstance().getPlayerState() == 1);

		// Counting log lines first shows that blank text is never handed to the player and leaves
		// the button enabled.
		int played = ShadowLog.getLogsForTag("TTSCommonPlayer").size();
		source.setText(" ");
		speak.performClick();
		assertEquals(played, ShadowLog.getLogsForTag("TTSCommonPlayer").size());
		assertTrue(speak.isEnabled());
	}

	@Test
	public void copyPutsTheTextOnTheClipboard() {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		source.setText("原文");
		activity.findViewById(R.id.ib_source_copy).performClick();
		assertEquals("原文", clipboard.getText().toString());
		assertToast(R.string.copy_to_clipboard);
		result.setText("译文");
		activity.findViewById(R.id.ib_result_copy).performClick();
		assertEquals("译文", clipboard.getText().toString());
	}

	@Test
	public void shareBySmsOrWeChat() {
		activity.findViewById(R.id.ib_source_share).performClick();
		// Sharing an empty source shows a toast and opens no dialog.
		assertToast(R.string.share_content_empty);

		// The trailing newline is dropped from the SMS body, which must equal "译文".
		result.setText("译文\n");
		activity.findViewById(R.id.ib_result_share).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// With no app for the ll_wx row installed, the row is unclickable and labelled as not
		// installed.
		assertFalse(dialog.findViewById(R.id.ll_wx).isClickable());
		assertEquals("微信(未安装)", ((TextView) dialog.findViewById(R.id.tv_wx)).getText().toString());
		dialog.findViewById(R.id.ll_sms).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals("译文", sms.getStringExtra("sms_body"));
		// With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
		// nothing resolves. The second SMS tap must therefore show sms_app_not_found.
		shadowOf(activity.getApplication()).checkActivities(true);
		dialog.findViewById(R.id.ll_sms).performClick();
		assertToast(R.string.sms_app_not_found);
		shadowOf(activity.getApplication()).checkActivities(false);

		ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// This registers a launcher activity for that package. After pause/resume, the activity
		// has closed the dialog, and a new share makes the ll_wx row usable.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weChat);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
		controller.pause().resume();
		assertFalse(dialog.isShowing());
		source.setText("原文");
		activity.findViewById(R.id.ib_source_share).performClick();
		dialog.findViewById(R.id.ll_wx).performClick();
		// The intent must target the package and carry the source text as EXTRA_TEXT.
		Intent toWeChat = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getPackage());
		assertEquals("原文", toWeChat.getStringExtra(Intent.EXTRA_TEXT));
		dialog.findViewById(R.id.iv_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void clearEmptiesBothTexts() {
		View clear = activity.findViewById(R.id.ib_clear);
		// The clear button is hidden while both texts are empty and shown once either has text.
		assertEquals(View.GONE, clear.getVisibility());
		source.setText("你好");
		result.setText("ياخشىمۇسىز");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", source.getText().toString());
		assertEquals("", result.getText().toString());
		assertEquals(View.GONE, clear.getVisibility());
	}

	@Test
	public void backTwiceLeavesAndReleasesSpeech() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a hint toast; the second finishes the activity.
		// Destroying it releases both helpers, so each reports state 0.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertToast(R.string.press_back_again_to_exit);
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, HciCloudTtsHelper.getInstance().getPlayerState());
		assertEquals(0, HciCloudAsrHelper.getInstance().getAsrRecorderState());
	}

	/** Types the text, clicks the button and waits for the translation. */
	private String translate(int button, String text) throws Exception {
		source.setText(text);
		activity.findViewById(button).performClick();
		waitForTranslation();
		return result.getText().toString();
	}

	/** Holds the record button while the microphone hears the speech, and waits for the translation. */
	private String speak(int button, String speech) throws Exception {
		// Primes ASRCommonRecorder with the text that recognition will return for the next
		// recording.
		ASRCommonRecorder.setSpeech(speech);
		touch(button, MotionEvent.ACTION_DOWN);
		// The volume indicator shows only while the button is held.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_volume).getVisibility());
		touch(button, MotionEvent.ACTION_UP);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_volume).getVisibility());
		waitForTranslation();
		return result.getText().toString();
	}

	private void waitForTranslation() throws Exception {
		// Idling first runs the work posted by the click before the progress bar is polled.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> activity.findViewById(R.id.progress_bar_translating).getVisibility() != View.VISIBLE);
	}

	private void touch(int button, int action) {
		long now = SystemClock.uptimeMillis();
		// Both down time and event time are now, at coordinates (0, 0) with no meta state.
		activity.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	/** Whether the player was given the text with the capkey. */
	private boolean spoken(String text, int capkey) {
		// Matches the player's exact log format, "play: <text>, capKey: <capkey>".
		return ShadowLog.getLogsForTag("TTSCommonPlayer").stream()
				.anyMatch(log -> log.msg.equals("play: " + text + ", capKey: " + activity.getString(capkey)));
	}

	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10 s. Each pass idles the main looper, checks the condition, fails with
		// "timed out" once past the deadline, then sleeps 20 ms so background threads can
		// progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
