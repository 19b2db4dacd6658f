// Stand-in for the maker's official sign-in and billing SDK: its callback registry and listener types.
package com.valrovan.official.open;

import com.valrovan.official.vo.PayResult;

import org.json.JSONObject;

public class CallbackHelper {
	static OnUserListener sUserListener;
	static OnRegisterListener sRegisterListener;

	public static void setOnUserListener(OnUserListener listener) {
		sUserListener = listener;
	}

	public static void setOnRegister(OnRegisterListener listener) {
		sRegisterListener = listener;
	}

	public interface OnInitListener {
		void onSuccess();

		void onFailure(int errorCode, String errorMsg);
	}

	public interface OnUserListener {
		void onLogout();

		void onLoginSuccess(String account, String unionUid, String login_token);

		void onLoginFailure(int errorCode, String errorMsg);
	}

	public interface OnRegisterListener {
		void onRegister(String account, JSONObject ext);
	}

	public interface OnExitListener {
		void onGameExit();

		void onChannelExit();
	}

	public interface OnChargeListener {
		void onSuccess(PayResult payResult);

		void onFailure(int errorCode, String errorMsg);
	}

	public interface OnVerifyListener {
		void onSuccess();

		void onFailure(int errorCode, String errorMsg);
	}
}
