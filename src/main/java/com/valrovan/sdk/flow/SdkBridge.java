/*
 * Holds the game's login and compat listeners and the last login token in static fields shared by
 * the whole process. Login outcomes come in through loginSuccess, loginFailure and logout, which
 * update the token first and then tell the user listener. loginSuccess also tells loginFlow.
 * compatCall packs a call into JSON for the compat listener and returns its answer.
 */
package com.valrovan.sdk.flow;

import com.valrovan.sdk.open.CallbackHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the listeners CallbackHandler registers and the token of the last login.
 */
public class SdkBridge {
	private static CallbackHandler.OnUserListener userListener;
	private static CallbackHandler.ValroVanCompatListener compatListener;
	/**
	 * Volatile so a token written on one thread is seen by getToken on another. It is null before
	 * any login and after logout.
	 */
	private static volatile String token;
	/** Set by LoginFlow's constructor; told of each login for certification. */
	static LoginFlow loginFlow;

	public static void setUserListener(CallbackHandler.OnUserListener listener) {
		userListener = listener;
	}

	public static void setCompatListener(CallbackHandler.ValroVanCompatListener listener) {
		compatListener = listener;
	}

	public static void loginSuccess(String account, String unionUid, String loginToken) {
		// Stored before the listener runs, so the listener can already read it through getToken.
		token = loginToken;
		if (userListener != null) {
			userListener.onLoginSuccess(account, unionUid, loginToken);
		}
		if (loginFlow != null) {
			loginFlow.onLoginSuccess();
		}
	}

	public static void loginFailure(int errorCode, String errorMsg) {
		if (userListener != null) {
			userListener.onLoginFailure(errorCode, errorMsg);
		}
	}

	public static void logout() {
		token = null;
		if (userListener != null) {
			userListener.onLogout();
		}
	}

	public static Object compatCall(String channel, String interfaceClass, String methodName, JSONObject params) {
		if (compatListener == null) {
			return null;
		}
		JSONObject call = new JSONObject();
		try {
			call.put("channel", channel);
			call.put("class", interfaceClass);
			call.put("method", methodName);
			call.put("params", params);
		} catch (JSONException e) {
			// A failed build gives null, the same answer as having no listener.
			return null;
		}
		return compatListener.callback(call.toString());
	}

	public static String getToken() {
		return token;
	}
}
