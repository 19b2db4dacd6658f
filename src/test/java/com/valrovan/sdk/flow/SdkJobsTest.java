/*
 * Drives each public SDK call a game makes, with initSdk from SdkTestBase run first, and reads the
 * outcome from three places: the shared events list filled by Rec and the base's listeners, the
 * OfficialApi log tag that records calls reaching Api, and AppLog's recorded events. Login goes
 * through login(), which closes the fusion notice, because the login answer arrives only after
 * that. The main looper is idled after calls that post work, and awaitEvent is used where the
 * answer arrives later.
 */
package com.valrovan.sdk.flow;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.bytedance.applog.AppLog;
import com.valrovan.R;
import com.valrovan.SdkTestBase;
import com.valrovan.activity.FloatWebViewActivity;
import com.valrovan.activity.FusionNoticeDialogActivity;
import com.valrovan.official.open.Api;
import com.valrovan.sdk.common.AntiAddiction;
import com.valrovan.sdk.common.LoginListener;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.dto.LoginResponse;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.platform.ValroVanPlatform;
import com.valrovan.sdk.update.PhoneStateHandler;
import com.valrovan.sdk.vo.GameRoleBean;
import com.valrovan.sdk.vo.PayResult;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the SDK as a game calls it. */
public class SdkJobsTest extends SdkTestBase {

	/** A game listener recording "NAME ok [amount]" or "NAME failed CODE MSG". */
	static class Rec implements CallbackHandler.OnChargeListener, CallbackHandler.OnVerifiMobileListener, CallbackHandler.OnExitListener {
		/**
		 * Prefix for every entry, so several Rec instances can share one events list.
		 */
		final String name;
		final List<String> events;

		Rec(String name, List<String> events) {
			this.name = name;
			this.events = events;
		}

		/**
		 * Charge success records the PayResult amount, e.g. "c2 ok 12".
		 */
		public void onSuccess(PayResult r) {
			events.add(name + " ok " + r.getAmount());
		}

		/**
		 * The no-argument success, which the verify checks rely on, records just the name.
		 */
		public void onSuccess() {
			events.add(name + " ok");
		}

		public void onFailure(int code, String msg) {
			events.add(name + " failed " + code + " " + msg);
		}

		/**
		 * The exit callbacks leave out the name, so tests look for "channelExit" or "gameExit"
		 * alone.
		 */
		public void onChannelExit() {
			events.add("channelExit");
		}

		public void onGameExit() {
			events.add("gameExit");
		}
	}

	/**
	 * Runs everything queued on the main looper, so posted UI work and callbacks have happened
	 * before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in as a player does: the notice screen gates the login until it is closed. */
	String login() {
		sdk.valroVanLogin(game);
		idle();
		FusionNoticeDialogActivity notice = nextActivity(game, FusionNoticeDialogActivity.class);
		// No login event may arrive while the notice is still open.
		assertFalse(events.toString().contains("login "));
		notice.findViewById(R.id.lnfusion_notice_close_btn).performClick();
		// The returned event's space-separated fields are read by index in
		// loginGoesThroughNoticeAndFusionServer.
		return awaitEvent("login ");
	}

	/**
	 * Joins every OfficialApi message with ";" after each, e.g. "onCreate;onStart;", so a whole
	 * call sequence compares as one string.
	 */
	static String apiLog() {
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("OfficialApi")) {
			b.append(i.msg).append(';');
		}
		return b.toString();
	}

	@Test
	public void initFillsSettingsAsksPhoneStateAndChecksForUpdate() {
		// ANDROID_ID is set first so the device id can be checked before the phone permission is
		// granted.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
		initSdk();
		assertEquals("http://127.0.0.1:18650 zh true true true false", UiContext.host + " " + UiContext.language + " "
				+ UiContext.sdkConfig.isOpenLogin() + " " + UiContext.sdkConfig.isUpdate() + " " + UiContext.sdkConfig.isFusion() + " "
				+ UiContext.antiAddiction.isAntiAddiction());
		assertSame(game, UiContext.mainActivity);
		assertTrue(SdkBridge.loginFlow.mainInitOk && SdkBridge.loginFlow.defaultInitOk);
		assertEquals("valrovan", sdk.getChannelLabel(game));
		// Init ends up asking the game's compatCallback to run checkUpdate.
		assertTrue(awaitEvent("compat ").contains("\"method\":\"checkUpdate\""));
		PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] { READ_PHONE_STATE }, asked.requestedPermissions);
		PhoneStateHandler phone = PhoneStateHandler.getInstance(game);
		// Without the permission the device id is the ANDROID_ID.
		assertEquals("aid", phone.getDeviceId());
		shadowOf(game.getApplication()).grantPermissions(READ_PHONE_STATE);
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei");
		// 0 is PERMISSION_GRANTED; after this result the id becomes the telephony device id.
		sdk.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
		assertEquals("imei", phone.getDeviceId());
	}

	@Test
	public void secondInitAnswersAtOnceWithoutRunningAgain() {
		initSdk();
		events.clear();
		sdk.valroVanInit(game, appInfo("1001", ""), initListener()); // would fail if run again
		idle();
		assertEquals("[init ok]", events.toString());
	}

	@Test
	public void initWithoutListenerLeavesLaterInitsWorking() {
		// A failed init with a null listener must not block later inits.
		sdk.valroVanInit(game, appInfo("1001", null), null); // fails
		idle();
		sdk.valroVanInit(game, appInfo("1001", "key"), null); // the retry runs and succeeds
		// The compat event shows the retry got as far as the update check, which follows a
		// successful init.
		awaitEvent("compat ");
		// The empty key would fail if run, so "init ok" here comes from the stored success.
		sdk.valroVanInit(game, appInfo("1001", ""), initListener());
		idle();
		assertEquals("init ok", events.get(events.size() - 1));
	}

	@Test
	public void initFailureReachesTheGame() {
		sdk.valroVanInit(game, appInfo("1001", null), initListener());
		idle();
		assertEquals("[init failed -1 appId or secret missing]", events.toString());
	}

	@Test
	public void lifecycleCallsReachTheOfficialApi() {
		initSdk();
		ShadowLog.clear();
		sdk.onCreate(game);
		sdk.onStart(game);
		sdk.onResume(game);
		sdk.onPause(game);
		sdk.onStop(game);
		sdk.onRestart(game);
		sdk.onDestroy(game);
		// Null intent and data still reach the API; onActivityResult logs its request and result
		// codes.
		sdk.onNewIntent(null);
		sdk.onActivityResult(7, 8, null);
		assertEquals("onCreate;onStart;onResume;onPause;onStop;onRestart;onDestroy;onNewIntent;onActivityResult 7 8;", apiLog());
	}

	@Test
	public void loginGoesThroughNoticeAndFusionServer() {
		initSdk();
		// got[2] is the user id and got[3] the token.
		String[] got = login().split(" ");
		// the server's name-based token, not the official SDK's random one
		assertEquals(3, UUID.fromString(got[3]).version());
		List<String> log = AppLog.getEvents();
		// The last two AppLog entries are the registration and the user id, which must match the
		// login.
		assertEquals("[register method=valrovan success=true, user_unique_id " + got[2] + "]", log.subList(log.size() - 2, log.size()).toString());
	}

	@Test
	public void logoutReachesTheGame() {
		initSdk();
		login();
		sdk.valroVanLogout(game);
		awaitEvent("logout");
		// Logout also clears the stored token.
		assertNull(SdkBridge.getToken());
	}

	@Test
	public void verifyMobileFailsUntilPhoneIsBound() {
		initSdk();
		login();
		sdk.valroVanVerifiMobile(game, new Rec("verify", events));
		// -3 comes back while no phone is bound; after valroVanBindPhone the same call succeeds.
		awaitEvent("verify failed -3");
		sdk.valroVanBindPhone(game);
		sdk.valroVanVerifiMobile(game, new Rec("verify", events));
		awaitEvent("verify ok");
	}

	@Test
	public void setRoleDataReachesTheOfficialApi() throws Exception {
		initSdk();
		GameRoleBean role = new GameRoleBean();
		// Each setter gets its own name without "set", e.g. setRoleid gets "Roleid", so every
		// value shows which setter filled it.
		for (Method m : GameRoleBean.class.getMethods()) {
			if (m.getName().startsWith("set")) {
				m.invoke(role, m.getName().substring(3));
			}
		}
		sdk.setRoleData(game, role);
		idle();
		assertEquals("roleid=Roleid rolename=Rolename level=Level server_id=Server_id vip=Vip balance=Balance partyname=Partyname"
				+ " channel=Channel type=Type sex=Sex mount=Mount sword=Sword", Api.getInstance().getRoleData().toString());
	}

	@Test
	public void exitShowsConfirmDialogOrReportsChannelExit() {
		initSdk();
		sdk.valroVanExit(game, new Rec("exit", events));
		idle();
		// The first exit shows the confirm dialog and reports nothing to the game yet.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("是否退出游戏?", shadowOf(d).getMessage());
		assertFalse(events.contains("gameExit"));
		// With the stub reporting a channel exit, the game is told channelExit.
		Api.setChannelExitForTest(true);
		sdk.valroVanExit(game, new Rec("exit", events));
		idle();
		assertTrue(events.contains("channelExit"));
	}

	@Test
	public void chargeOverloadsPayOnlyWhenPaid() {
		initSdk();
		sdk.valroVanCharge(game, "o1", "gem", 6, "s1", "Ann", "9", true, "x", new Rec("c1", events));
		// Before setPaidForTest the stub leaves the order unpaid and the charge fails with -2.
		awaitEvent("c1 failed -2 未支付");
		Api.setPaidForTest(true);
		// The overloads add a callback URL and one more string; each paid charge reports the
		// amount it was given.
		sdk.valroVanCharge(game, "o2", "gem", 12, "s1", "Ann", "9", true, "x", "http://cb", new Rec("c2", events));
		awaitEvent("c2 ok 12");
		sdk.valroVanCharge(game, "o3", "gem", 30, "s1", "Ann", "9", false, "x", "f", "http://cb", new Rec("c3", events));
		awaitEvent("c3 ok 30");
		List<String> log = AppLog.getEvents();
		// AppLog's last purchase entry is o3's, and the one before it o2's.
		assertEquals("purchase type=default name=default id=o3 num=1 channel=valrovan currency=¥ success=true amount=30",
				log.get(log.size() - 1));
		assertTrue(log.get(log.size() - 2).contains(" id=o2 "));
	}

	@Test
	public void openWebAndInvokeMethodByName() {
		sdk.valrovanOpenWeb(game, "http://a/1");
		idle();
		assertEquals("http://a/1", webUrl());
		// An unknown method name returns null and starts no screen.
		assertNull(sdk.valroVanInvokeMethod(game, "noSuchMethod", "x"));
		assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
		// Calling by the name "openWeb" reaches the same call as valrovanOpenWeb.
		sdk.valroVanInvokeMethod(game, "openWeb", "http://a/2");
		assertEquals("http://a/2", webUrl());
	}

	private String webUrl() {
		FloatWebViewActivity web = nextActivity(game, FloatWebViewActivity.class);
		// The URL most recently loaded into the float menu web view.
		return shadowOf((WebView) web.findViewById(R.id.ln_fusion_floatmenu_webView)).getLastLoadedUrl();
	}

	@Test
	public void compatCallbackReturnsTheGameListenersAnswer() throws Exception {
		// The channel, class, method and params reach the game's listener as one JSON object, and
		// the listener's return value comes back here.
		assertEquals("ok", CallbackHandler.compatCallback("ch", "Cls", "m", new JSONObject().put("k", 1)));
		assertEquals("[compat {\"channel\":\"ch\",\"class\":\"Cls\",\"method\":\"m\",\"params\":{\"k\":1}}]", events.toString());
	}

	@Test
	public void certRefusingPlayShowsExitDialogAfterLoginAndOnResume() {
		initSdk();
		// Anti-addiction is on and the cert stub refuses online play, so the dialog follows login.
		UiContext.antiAddiction = new AntiAddiction(true);
		Api.setCertAllowOnlineForTest(false);
		login();
		AlertDialog first = assertCertDialog();
		sdk.onResume(game);
		// onResume raises a new dialog rather than reusing the first.
		assertNotSame(first, assertCertDialog());
	}

	private static AlertDialog assertCertDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未成年人当前时段不可游戏", shadowOf(d).getMessage());
		// AlertDialog keeps its positive listener as the obj of a Message inside its internal
		// controller, read here by reflection.
		Message positive = ReflectionHelpers.getField(ReflectionHelpers.getField(d, "mAlert"), "mButtonPositiveMessage");
		assertTrue(positive.obj instanceof ExitOnClickListener);
		return d;
	}

	@Test
	public void valroVanPlatformLoginReportsTheFusionAccount() {
		initSdk();
		Properties p = new Properties();
		p.setProperty("ln_appid", "1001");
		p.setProperty("ln_appkey", "key");
		ValroVanPlatform platform = new ValroVanPlatform();
		// The platform's own init takes ln_appid and ln_appkey from the properties.
		platform.init(game, p, null);
		platform.login(game, new LoginListener<LoginResponse>() {
			public void onSuccess(LoginResponse r) {
				events.add("mine " + r.getAccount() + " " + r.getUnion_uid() + " " + r.getLogin_token());
			}

			public void onFailure(int code, String msg) {
				events.add("mine failed " + code);
			}
		});
		// substring(5) drops "mine " and substring(6) drops "login ", so the platform must report
		// the same account, union id and token as the game's login event.
		assertEquals(awaitEvent("mine ").substring(5), awaitEvent("login ").substring(6));
	}
}
