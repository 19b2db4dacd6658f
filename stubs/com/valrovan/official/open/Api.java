// Stand-in for the maker's official sign-in and billing SDK (guest sign-in, pay, real-name check,
// phone binding). It makes its own guest account, answers a charge unpaid unless a test sets it paid,
// and allows play after the real-name check unless a test says otherwise.
package com.valrovan.official.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.CertResult;
import com.valrovan.official.vo.GameRoleBean;
import com.valrovan.official.vo.PayResult;

import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	private static final String TAG = "OfficialApi";
	private static final String PREFS = "official_stub";
	private static Api sInstance;
	private static boolean sPaid;
	private static boolean sCertAllowOnline = true;
	private static boolean sChannelExit;
	private String mAccount;
	private GameRoleBean mRole;

	public static synchronized Api getInstance() {
		if (sInstance == null) {
			sInstance = new Api();
		}
		return sInstance;
	}

	/** Test only: makes later charges answer paid. */
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	/** Test only: makes later exits answer with the channel's own exit. */
	public static void setChannelExitForTest(boolean channelExit) {
		sChannelExit = channelExit;
	}

	/** Test only: makes later real-name checks forbid play. */
	public static void setCertAllowOnlineForTest(boolean allowOnline) {
		sCertAllowOnline = allowOnline;
	}

	public void valroVanInit(Activity activity, AppInfo appInfo, CallbackHelper.OnInitListener listener) {
		if (appInfo == null || isEmpty(appInfo.getAppId()) || isEmpty(appInfo.getAppSeceret())) {
			listener.onFailure(-1, "appId or secret missing");
		} else {
			listener.onSuccess();
		}
	}

	/** Answers on the main thread, as after a sign-in screen. */
	public void valroVanLogin(final Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = prefs(activity);
				String account = prefs.getString("account", null);
				boolean created = account == null;
				if (created) {
					account = "guest" + (100000 + new Random().nextInt(900000));
					prefs.edit().putString("account", account).apply();
				}
				mAccount = account;
				Log.d(TAG, "login " + account);
				if (created && CallbackHelper.sRegisterListener != null) {
					JSONObject ext = new JSONObject();
					try {
						ext.put("type", "guest");
						ext.put("is_update", "false");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					CallbackHelper.sRegisterListener.onRegister(account, ext);
				}
				if (CallbackHelper.sUserListener != null) {
					CallbackHelper.sUserListener.onLoginSuccess(account, UUID.randomUUID().toString(), UUID.randomUUID().toString());
				}
			}
		});
	}

	public void valroVanLogout(Activity activity) {
		mAccount = null;
		if (CallbackHelper.sUserListener != null) {
			CallbackHelper.sUserListener.onLogout();
		}
	}

	/** The stand-in has no channel exit screen: it leaves the exit to the game unless a test says not. */
	public void ValroVanExit(Activity activity, CallbackHelper.OnExitListener listener) {
		if (sChannelExit) {
			listener.onChannelExit();
		} else {
			listener.onGameExit();
		}
	}

	public void setRoleData(Context context, GameRoleBean role) {
		mRole = role;
		Log.d(TAG, "role data: " + role);
	}

	/** The last role data the game set. */
	public GameRoleBean getRoleData() {
		return mRole;
	}

	public void valroVanCharge(Context context, String orderId, String goodName, long amount, String serverNo, String roleName,
			String rolelevel, boolean isFixed, String extension, CallbackHelper.OnChargeListener listener) {
		Log.d(TAG, "charge " + orderId + " " + goodName + " " + amount + " paid=" + sPaid);
		if (sPaid) {
			listener.onSuccess(new PayResult(amount, "pay" + UUID.randomUUID().toString().replace("-", "")));
		} else {
			listener.onFailure(-2, "未支付");
		}
	}

	public void certification(Activity activity, CertResult.CertCallback callback) {
		callback.onClose(true, false, sCertAllowOnline, sCertAllowOnline ? "已实名认证" : "未成年人当前时段不可游戏");
	}

	public void bindPhone(Activity activity) {
		if (mAccount != null) {
			prefs(activity).edit().putBoolean("bound_" + mAccount, true).apply();
		}
	}

	public void verifyMobile(Context context, CallbackHelper.OnVerifyListener listener) {
		if (mAccount != null && prefs(context).getBoolean("bound_" + mAccount, false)) {
			listener.onSuccess();
		} else {
			listener.onFailure(-3, "未绑定手机");
		}
	}

	public void onCreate(Activity activity) {
		Log.d(TAG, "onCreate");
	}

	public void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}

	public void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}

	public void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public void onStart(Activity activity) {
		Log.d(TAG, "onStart");
	}

	public void onRestart(Activity activity) {
		Log.d(TAG, "onRestart");
	}

	public void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
