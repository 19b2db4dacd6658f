/*
 * Abstract channel that LoginFlow drives: subclasses supply init, login, logout, exit, role data,
 * payment and the lifecycle hooks. The shared part is the fusion login. The subclass builds the
 * request body from the channel's account, union uid and token, and OkHttpAsyncTask sends it. The
 * LoginResponse then goes to the game through CallbackHandler, to an optional listener, or to
 * both.
 */
package com.valrovan.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valrovan.sdk.dto.LoginResponse;
import com.valrovan.sdk.oknet.NetMsgHandler;
import com.valrovan.sdk.oknet.OkHttpAsyncTask;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.vo.GameRoleBean;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login/pay channel. doFusionSdkLogin turns a channel login into a fusion account.
 */
public abstract class SdkPlatform {

	public abstract void init(Activity activity, Properties properties, CallbackHandler.OnInitListener initListener);

	public abstract void login(Activity activity);

	public abstract void logout(Activity activity);

	public abstract void exit(Activity activity, CallbackHandler.OnExitListener onExitListener);

	public abstract void setRoleData(Context context, GameRoleBean gameRole);

	public abstract void onCreate(Activity activity);

	public abstract void onStop(Activity activity);

	public abstract void onDestroy(Activity activity);

	public abstract void onResume(Activity activity);

	public abstract void onPause(Activity activity);

	public abstract void onStart(Activity activity);

	public abstract void onRestart(Activity activity);

	public abstract void onNewIntent(Intent intent);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	protected abstract JSONObject getLoginParam(String... params) throws JSONException;

	public abstract void parseOrderAndPay(Context context, JsonObject jsonObj, CallbackHandler.OnChargeListener onChargeListener);

	public void doFusionSdkLogin(Activity activity, String account, String unionUid, String token) {
		// Short form: tells the game and passes no extra listener.
		doFusionSdkLogin(activity, true, null, account, unionUid, token);
	}

	/**
	 * With notifyGame false, a caller can take the fusion account through listener without the
	 * game hearing of the login.
	 */
	public void doFusionSdkLogin(Activity activity, final boolean notifyGame, final LoginListener<LoginResponse> listener, String account, String unionUid, String token) {
		JSONObject param;
		try {
			// If the subclass cannot build the body, an empty JSON object is sent instead, so the
			// request still goes out.
			param = getLoginParam(account, unionUid, token);
		} catch (JSONException e) {
			param = new JSONObject();
		}
		new OkHttpAsyncTask<LoginResponse>(new LoginListener<LoginResponse>() {
			@Override
			public void onSuccess(LoginResponse r) {
				// The game is told before the caller's listener, on success and on failure alike.
				if (notifyGame) {
					CallbackHandler.onLoginSuccess(r.getAccount(), r.getUnion_uid(), r.getLogin_token());
				}
				if (listener != null) {
					listener.onSuccess(r);
				}
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if (notifyGame) {
					CallbackHandler.onLoginFailure(errorCode, errorMsg);
				}
				if (listener != null) {
					listener.onFailure(errorCode, errorMsg);
				}
			}
		}, LoginResponse.class, activity).execute(NetMsgHandler.createLoginRequest(activity, param));
	}
}
