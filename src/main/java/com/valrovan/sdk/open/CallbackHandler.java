/*
 * Static entry points that forward login, logout and compatibility events into SdkBridge, plus the
 * listener interfaces the SDK reports through. setOnUserListener and setCompatListener do not hand
 * the caller's object to SdkBridge directly. They register a wrapper that tolerates a null
 * listener, and the user wrapper re-posts each event to the UI thread of UiContext.mainActivity.
 * The nested interfaces are the callback contracts that ValroVanSdk passes around for init,
 * charge, exit and mobile verification.
 */
package com.valrovan.sdk.open;

import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.flow.SdkBridge;
import com.valrovan.sdk.vo.PayResult;

import org.json.JSONObject;

public class CallbackHandler {
	public static void onLoginSuccess(String account, String unionUid, String login_token) {
		SdkBridge.loginSuccess(account, unionUid, login_token);
	}
	
	public static void onLoginFailure(int errorCode, String errorMsg) {
		SdkBridge.loginFailure(errorCode, errorMsg);
	}

	public static void onLogoutSuccess() {
		SdkBridge.logout();
	}

	public static Object compatCallback(String channel, String interfaceClass,
			String methodName, JSONObject params) {
		// Returns whatever SdkBridge.compatCall yields, unchanged, so a null result reaches the
		// caller as null.
		return SdkBridge.compatCall(channel, interfaceClass, methodName, params);
	}

	/**
	 * The wrapper captures onUserListener once. Passing null registers a wrapper that drops every
	 * user event, rather than leaving no listener on the bridge. Each event goes through
	 * runOnUiThread. When an event fires on a background thread, the wrapper returns before the
	 * game's listener runs. When it fires on the UI thread, the listener runs at once.
	 */
	public static void setOnUserListener(final OnUserListener onUserListener) {
		SdkBridge.setUserListener(new OnUserListener() {
			@Override
			public void onLoginSuccess(final String account, final String unionUid, final String login_token) {
				if (onUserListener != null) {
					UiContext.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onUserListener.onLoginSuccess(account, unionUid, login_token);
						}
					});
				}
			}

			@Override
			public void onLoginFailure(final int errorCode, final String errorMsg) {
				if (onUserListener != null) {
					UiContext.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onUserListener.onLoginFailure(errorCode, errorMsg);
						}
					});
				}
			}

			@Override
			public void onLogout() {
				if (onUserListener != null) {
					UiContext.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onUserListener.onLogout();
						}
					});
				}
			}
		});
	}

	public static void setCompatListener(final ValroVanCompatListener compatListener) {
		SdkBridge.setCompatListener(new ValroVanCompatListener() {
			@Override
			public Object callback(String paramString) {
				// With no listener set, the bridge gets null back from every callback.
				return compatListener != null ? compatListener.callback(paramString) : null;
			}
			
		});
	}

	public static interface OnInitListener {
		public void onSuccess();

		public void onFailure(int errorCode, String errorMsg);
	}

	public static interface OnUserListener {
		public void onLoginSuccess(String account, String unionUid, String token);

		public void onLogout();

		public void onLoginFailure(int errorCode, String errorMsg);
	}

	public static interface OnChargeListener {
		public void onSuccess(PayResult result);

		public void onFailure(int errorCode, String errorMsg);
	}

	public static interface OnExitListener {
		public void onChannelExit();

		public void onGameExit();
	}

	public static interface OnVerifiMobileListener {
		public void onSuccess();

		public void onFailure(int errorCode, String errorMsg);
	}

	public static interface ValroVanCompatListener {
		public Object callback(String paramString);
	}
}
