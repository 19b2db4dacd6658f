/*
 * Plays the game's part against ValroVanSdk and records every callback as a line through say. The
 * chain starts in onCreate: listeners are registered, then init is started. A successful init
 * starts login, and a successful login runs play, which sends role data, a charge, a web page and
 * an exit request. Each Activity lifecycle and result callback is forwarded to the SDK after the
 * superclass call.
 */
package com.valrovan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.open.ValroVanSdk;
import com.valrovan.sdk.vo.AppInfo;
import com.valrovan.sdk.vo.GameRoleBean;
import com.valrovan.sdk.vo.PayResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Example game: does the game's part with the SDK (init, login, role data, charge, web page,
 * exit, lifecycle) and prints every callback it gets.
 */
public class GameActivity extends Activity {
	/** Every line printed, for the runner to check. */
	public static final List<String> sLines = new ArrayList<>();
	/**
	 * Set at the start of onCreate; every lifecycle forward below relies on it having been set
	 * there first.
	 */
	private ValroVanSdk mSdk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSdk = ValroVanSdk.getInstance(this);
		// Both game-wide listeners are registered before init and login start, so callbacks from
		// those steps have somewhere to go.
		CallbackHandler.setOnUserListener(new CallbackHandler.OnUserListener() {
			@Override
			public void onLoginSuccess(String account, String unionUid, String token) {
				say("login: account=" + account + " union_uid=" + unionUid + " token=" + token);
				// play runs on each login success, so a second login would send role data, a
				// charge and the other requests again.
				play();
			}

			@Override
			public void onLogout() {
				say("logout");
			}

			@Override
			public void onLoginFailure(int errorCode, String errorMsg) {
				say("login: failure " + errorCode + " " + errorMsg);
			}
		});
		CallbackHandler.setCompatListener(new CallbackHandler.ValroVanCompatListener() {
			@Override
			public Object callback(String paramString) {
				say("compat: " + paramString);
				return null;
			}
		});
		mSdk.onCreate(this);
		AppInfo appInfo = new AppInfo();
		appInfo.setAppId("example-app-id");
		appInfo.setAppKey("example-app-key");
		mSdk.valroVanInit(this, appInfo, new CallbackHandler.OnInitListener() {
			@Override
			public void onSuccess() {
				say("init: success");
				// Login is only requested after init succeeded; an init failure just prints its
				// code and message.
				mSdk.valroVanLogin(GameActivity.this);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				say("init: failure " + errorCode + " " + errorMsg);
			}
		});
	}

	/** What the game does once logged in. */
	private void play() {
		GameRoleBean role = new GameRoleBean();
		role.setRoleid("1001");
		role.setRolename("勇者");
		role.setLevel("10");
		role.setServer_id("1");
		role.setVip("0");
		role.setBalance("0");
		mSdk.setRoleData(this, role);
		// The order id uses the current time in milliseconds, so each run sends a new one.
		mSdk.valroVanCharge(this, "order-" + System.currentTimeMillis(), "60钻石", 600, "1", "勇者", "10", true, "example",
				new CallbackHandler.OnChargeListener() {
					@Override
					public void onSuccess(PayResult result) {
						say("charge: success amount=" + result.getAmount() + " pay=" + result.getPayIdentify());
					}

					@Override
					public void onFailure(int errorCode, String errorMsg) {
						say("charge: failure " + errorCode + " " + errorMsg);
					}
				});
		mSdk.valrovanOpenWeb(this, h5Url());
		mSdk.valroVanExit(this, new CallbackHandler.OnExitListener() {
			@Override
			public void onChannelExit() {
				say("exit: channel");
			}

			@Override
			public void onGameExit() {
				say("exit: game");
			}
		});
	}

	/**
	 * Reads ln_h5_url from the settings asset. If the asset cannot be opened or parsed, the error
	 * is printed and the built-in local address is returned, as it also is when the key is absent.
	 */
	private String h5Url() {
		Properties p = new Properties();
		try (InputStream in = getAssets().open("lnfusion_config.properties")) {
			p.load(in);
		} catch (Exception e) {
			say("settings: " + e);
		}
		return p.getProperty("ln_h5_url", "http://127.0.0.1:18650/h5");
	}

	/**
	 * Appends to sLines, which ExampleRunner.printed scans, and prints to standard output; sLines
	 * is a plain unsynchronized ArrayList.
	 */
	static void say(String line) {
		sLines.add(line);
		System.out.println(line);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSdk.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSdk.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSdk.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSdk.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSdk.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSdk.onDestroy(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mSdk.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSdk.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
