/*
 * Tests build on SdkTestBase: the sdk is driven as a game would drive it, and the outcome is read
 * from the recorded events, the OfficialApi or kiwi log tags, or the started activities. The join
 * helper feeds MainInitListener and DefaultInitListener into one LoginFlow.InitState so both
 * arrival orders can be compared. The charge and login tests start without initSdk to reach the
 * flow's own init, and the charge test clears mainInitOk after a full init to make it run again.
 */
package com.valrovan.sdk.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.valrovan.R;
import com.valrovan.SdkTestBase;
import com.valrovan.activity.FusionNoticeDialogActivity;
import com.valrovan.official.open.Api;
import com.valrovan.sdk.common.ErrorInfo;
import com.valrovan.sdk.open.CallbackHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/** The branches behind the jobs: the init join, init before pay, and the failure paths. */
public class FlowRulesTest extends SdkTestBase {

	/** Reports each flow's init (code 0 = success) in the given order; returns what the join told. */
	private static String join(boolean aFirst, int aCode, int bCode) {
		// Every answer InitState gives is appended, so a second answer would show as a second
		// entry.
		final StringBuilder told = new StringBuilder();
		LoginFlow.InitState s = new LoginFlow.InitState(SdkBridge.loginFlow, new CallbackHandler.OnInitListener() {
			public void onSuccess() {
				told.append("ok;");
			}

			public void onFailure(int code, String msg) {
				told.append(code + " " + msg + ";");
			}
		});
		CallbackHandler.OnInitListener a = new MainInitListener(s), b = new DefaultInitListener(s);
		for (CallbackHandler.OnInitListener l : aFirst ? new CallbackHandler.OnInitListener[] { a, b } : new CallbackHandler.OnInitListener[] { b, a }) {
			// Picks this listener's code: 0 calls onSuccess, anything else calls onFailure with
			// message "e".
			int code = l == a ? aCode : bCode;
			if (code == 0) {
				l.onSuccess();
			} else {
				l.onFailure(code, "e");
			}
		}
		return told.toString();
	}

	@Test
	public void initFlagsJoinInEitherOrderAndFailOnce() {
		assertEquals("ok;", join(true, 0, 0));
		assertEquals("ok;", join(false, 0, 0));
		// One failing listener fails the whole join, and its code passes through unchanged,
		// whichever side reports first.
		assertEquals("-5 e;", join(true, -5, 0));
		assertEquals("-5 e;", join(false, -5, 0));
		assertEquals("-6 e;", join(true, 0, -6));
		assertEquals("-6 e;", join(false, 0, -6));
		// With both failing and a reporting first, only b's -6 reaches the game, and only once;
		// a's -5 is never told.
		assertEquals("-6 e;", join(true, -5, -6));
	}

	@Test
	public void chargeInitialisesItsFlowBeforePaying() {
		// before any init the flow's own init runs first and, lacking the app info, fails
		sdk.valroVanCharge(game, "o1", "gem", 6, "s1", "Ann", "9", true, "x", new SdkJobsTest.Rec("c1", events));
		awaitEvent("c1 failed -1 appId or secret missing");
		initSdk();
		// Clearing mainInitOk after a full init makes the charge run the flow's init again; the
		// log check below expects a patch config line ahead of the charge.
		SdkBridge.loginFlow.mainInitOk = false;
		Api.setPaidForTest(true);
		// Clearing the log leaves apiLog with only this charge's lines.
		ShadowLog.clear();
		sdk.valroVanCharge(game, "o2", "gem", 6, "s1", "Ann", "9", true, "x", new SdkJobsTest.Rec("c2", events));
		awaitEvent("c2 ok 6");
		// The pattern accepts any patch config text, followed by exactly one charge line carrying
		// the order, product, amount and paid flag.
		assertTrue(SdkJobsTest.apiLog(), SdkJobsTest.apiLog().matches("patch config: [^;]*;charge o2 gem 6 paid=true;"));
	}

	@Test
	public void loginBeforeInitWithoutAppInfoFailsWith104() {
		sdk.valroVanLogin(game);
		// When login's own init fails, the game gets -104 with the InitError message and the cause
		// in brackets.
		assertEquals("loginFailure -104 " + ErrorInfo.InitError.message + "(appId or secret missing)", awaitEvent("loginFailure"));
	}

	@Test
	public void fusionServerRefusalReachesTheGame() {
		initSdk();
		// the official SDK signs in an account the fusion server refuses (empty)
		game.getSharedPreferences("official_stub", 0).edit().putString("account", "").commit();
		sdk.valroVanLogin(game);
		SdkJobsTest.idle();
		// The refusal still passes the notice screen; closing it lets the failure through with the
		// server's status 400 and JSON body.
		nextActivity(game, FusionNoticeDialogActivity.class).findViewById(R.id.lnfusion_notice_close_btn).performClick();
		assertEquals("loginFailure 400 {\"error\":\"account missing\"}", awaitEvent("loginFailure"));
	}

	@Test
	public void permissionResultSplitsIntoGrantedAndDenied() {
		initSdk();
		// The result below reuses the request code initSdk asked with.
		PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		ShadowLog.clear();
		// -1 is PERMISSION_DENIED and 0 PERMISSION_GRANTED, so only CAMERA is listed under
		// grantedPermissions in the kiwi log.
		sdk.onRequestPermissionsResult(asked.requestCode, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA },
				new int[] { -1, 0 });
		assertEquals("grantedPermissions:\n" + Manifest.permission.CAMERA + "\n", ShadowLog.getLogsForTag("kiwi").get(0).msg);
	}
}
