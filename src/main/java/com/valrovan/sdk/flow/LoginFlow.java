/*
 * Carries out what ValroVanSdk asks for over two SdkPlatform instances, main and default, both
 * built in the constructor from PlatformCreater along with the settings read from the
 * lnfusion_config.properties asset. ln_open_login set to "1" selects the main platform, and any
 * other value selects the default one; this choice covers logout, role data, exit, charges and
 * every lifecycle forward. init copies the settings into UiContext, asks for phone state
 * permission and starts both platform inits. Their listeners share an InitState and reply to the
 * caller after both have reported. login runs init first when no init has succeeded, then the
 * update dialog and the notice screen.
 */
package com.valrovan.sdk.flow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.valrovan.activity.FloatWebViewActivity;
import com.valrovan.activity.FusionNoticeDialogActivity;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.sdk.common.AntiAddiction;
import com.valrovan.sdk.common.SdkConfig;
import com.valrovan.sdk.common.SdkPlatform;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.platform.PlatformCreater;
import com.valrovan.sdk.update.AppCompatUpdateManager;
import com.valrovan.sdk.util.PermissionHelper;
import com.valrovan.sdk.util.ResourceUtil;
import com.valrovan.sdk.vo.AppInfo;
import com.valrovan.sdk.vo.GameRoleBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What ValroVanSdk calls: settings, init of both platforms, login, charge and the lifecycle.
 */
public class LoginFlow {
	/**
	 * Request code handed to PermissionHelper; the answer comes back through
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_PHONE_STATE = 1001;

	final Activity hostActivity;
	final SdkPlatform mainPlatform;
	final SdkPlatform defaultPlatform;
	/**
	 * Written by MainInitListener and DefaultInitListener, and read by charge to skip a second
	 * platform init.
	 */
	boolean mainInitOk;
	boolean defaultInitOk;
	/**
	 * Set only when both platform inits succeeded; login checks it to decide whether to re-run
	 * init.
	 */
	private boolean initOk;
	/**
	 * Kept so that a login before a successful init can re-run init with the same app id and key.
	 */
	private AppInfo appInfo;
	private final Properties props = new Properties();

	public LoginFlow(Activity activity) {
		hostActivity = activity;
		UiContext.mainActivity = activity;
		ResourceUtil.getInstance().init(activity);
		mainPlatform = PlatformCreater.createPlatform();
		defaultPlatform = PlatformCreater.createDefaultPlatform();
		// A missing or unreadable asset is only printed; props stays empty and every setting reads
		// as null or its default.
		try (InputStream in = activity.getAssets().open("lnfusion_config.properties")) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The most recently built LoginFlow is the one SdkBridge sees.
		SdkBridge.loginFlow = this;
	}

	public void init(final Activity activity, AppInfo appInfo, final CallbackHandler.OnInitListener listener) {
		this.appInfo = appInfo;
		if (appInfo != null) {
			// put skips null values, so a null id or key leaves whatever the settings file gave.
			put("ln_appid", appInfo.getAppId());
			put("ln_appkey", appInfo.getAppKey());
		}
		UiContext.host = props.getProperty("ln_host");
		UiContext.language = props.getProperty("ln_language");
		UiContext.sdkConfig = new SdkConfig(props);
		UiContext.antiAddiction = new AntiAddiction("1".equals(props.getProperty("ln_anti_addiction")));
		// The permission request is not awaited; the platform inits below start at once.
		PermissionHelper.requestPermissions(activity, REQUEST_PHONE_STATE, new String[] { Manifest.permission.READ_PHONE_STATE },
				new PermissionResultListener(this, activity));
		InitState state = new InitState(this, new CallbackHandler.OnInitListener() {

			@Override
			public void onSuccess() {
				// initOk is set before the game hears of the success, and the update check runs
				// after the game's onSuccess returns.
				initOk = true;
				if (listener != null) {
					listener.onSuccess();
				}
				AppCompatUpdateManager.getInstance().checkUpdate(activity);
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				if (listener != null) {
					listener.onFailure(errorCode, errorMsg);
				}
			}
		});
		// Main init is started first, but the two may finish in either order; InitState handles
		// both orders.
		mainPlatform.init(activity, props, new MainInitListener(state));
		defaultPlatform.init(activity, props, new DefaultInitListener(state));
	}

	private void put(String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	public void login(Activity activity) {
		if (!initOk) {
			init(activity, appInfo, new SdkInitCallback(this, activity));
		} else {
			startLogin(activity);
		}
	}

	void startLogin(Activity activity) {
		// A false answer ends the login here: neither the notice nor anything after it starts.
		if (!AppCompatUpdateManager.getInstance().showUpdateDialogIfNeeded(activity)) {
			return;
		}
		FusionNoticeDialogActivity.start(activity, props.getProperty("ln_notice"), new NoticeCloseListener(this, activity));
	}

	public static boolean isFusionEnabled() {
		return UiContext.sdkConfig != null && UiContext.sdkConfig.isFusion();
	}

	private boolean isOpenLogin() {
		// Before init fills UiContext.sdkConfig, the same ln_open_login rule is read straight from
		// props, so platform() can still choose in onCreate.
		return UiContext.sdkConfig != null ? UiContext.sdkConfig.isOpenLogin() : "1".equals(props.getProperty("ln_open_login"));
	}

	private SdkPlatform platform() {
		return isOpenLogin() ? mainPlatform : defaultPlatform;
	}

	private static boolean isAntiAddiction() {
		return UiContext.antiAddiction != null && UiContext.antiAddiction.isAntiAddiction();
	}

	public void charge(Context context, String orderId, String goodName, long amount, String serverNo, String roleName, String rolelevel,
			boolean isFixed, String extension, String flag, String notifyUrl, CallbackHandler.OnChargeListener listener) {
		JsonObject order = new JsonObject();
		order.addProperty("ext", extension);
		// The amount is stored under both gold and cp_amount; a charge of 600 gives "gold":600 and
		// "cp_amount":600.
		order.addProperty("gold", amount);
		order.addProperty("order_id", orderId);
		order.addProperty("cp_goodName", goodName);
		order.addProperty("cp_serverNo", serverNo);
		order.addProperty("cp_roleName", roleName);
		order.addProperty("cp_rolelevel", rolelevel);
		order.addProperty("cp_isFixed", isFixed);
		order.addProperty("cp_amount", amount);
		order.addProperty("flag", flag);
		order.addProperty("notify_url", notifyUrl);
		OrderContext ctx = new OrderContext(this, context);
		// The wrapper needs ctx and ctx needs the wrapper, so the listener field is filled after
		// construction.
		ctx.listener = new ChargeCallbackWrapper(ctx, listener, order);
		if (isOpenLogin()) {
			OrderPayListener pay = new OrderPayListener(ctx, order);
			// A platform that already reported a good init is used at once. Otherwise it is
			// initialised again with the order listener as its init callback, using hostActivity
			// rather than the given context.
			if (mainInitOk) {
				pay.onSuccess();
			} else {
				mainPlatform.init(hostActivity, props, pay);
			}
		} else {
			SecondaryOrderPayListener pay = new SecondaryOrderPayListener(ctx, order);
			if (defaultInitOk) {
				pay.onSuccess();
			} else {
				defaultPlatform.init(hostActivity, props, pay);
			}
		}
	}

	public void logout(Activity activity) {
		// Each forward picks the platform anew, so the choice follows ln_open_login at the moment
		// of the call.
		platform().logout(activity);
	}

	public void setRoleData(Context context, GameRoleBean gameRole) {
		platform().setRoleData(context, gameRole);
	}

	public void exit(Activity activity, CallbackHandler.OnExitListener listener) {
		platform().exit(activity, listener);
	}

	public void onCreate(Activity activity) {
		platform().onCreate(activity);
	}

	public void onStop(Activity activity) {
		platform().onStop(activity);
	}

	public void onDestroy(Activity activity) {
		platform().onDestroy(activity);
	}

	public void onResume(Activity activity) {
		platform().onResume(activity);
		// Certification on resume needs both a token from SdkBridge and anti-addiction turned on.
		// It uses the retry callback, while onLoginSuccess uses CertVerifyCallback.
		if (SdkBridge.getToken() != null && isAntiAddiction()) {
			Api.getInstance().certification(activity, new CertVerifyRetryCallback(new CertFlowHolder(new CertState(this))));
		}
	}

	public void onPause(Activity activity) {
		platform().onPause(activity);
	}

	public void onStart(Activity activity) {
		platform().onStart(activity);
	}

	public void onRestart(Activity activity) {
		platform().onRestart(activity);
	}

	public void onNewIntent(Intent intent) {
		platform().onNewIntent(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		platform().onActivityResult(requestCode, resultCode, data);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** Called by SdkBridge after the game was told of a login. */
	void onLoginSuccess() {
		if (isAntiAddiction()) {
			Api.getInstance().certification(hostActivity, new CertVerifyCallback(new CertFlowHolder(new CertState(this))));
		}
	}

	/** Certification refused online play: tell the player, then exit. */
	static void showCertRefusedDialog(LoginFlow flow, String certMsg) {
		// Not cancelable, so back cannot dismiss it; the positive button and its listener are the
		// only way out.
		new AlertDialog.Builder(flow.hostActivity).setMessage(certMsg).setCancelable(false)
				.setPositiveButton("确定", new ExitOnClickListener(flow)).show();
	}

	public Object invokeMethod(Activity activity, String methodName, String methodParams) {
		try {
			// Finds a public method by name that takes (Activity, String); for example, "openWeb"
			// with a URL runs openWeb. A void method returns null, and so does any failure, such
			// as a missing name or a method that throws.
			return getClass().getMethod(methodName, Activity.class, String.class).invoke(this, activity, methodParams);
		} catch (Exception e) {
			return null;
		}
	}

	public void verifyMobile(Context context, final CallbackHandler.OnVerifiMobileListener listener) {
		Api.getInstance().verifyMobile(context, new CallbackHelper.OnVerifyListener() {

			@Override
			public void onSuccess() {
				listener.onSuccess();
			}

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				listener.onFailure(errorCode, errorMsg);
			}
		});
	}

	public void bindPhone(Activity activity) {
		Api.getInstance().bindPhone(activity);
	}

	public void openWeb(Activity activity, String url) {
		FloatWebViewActivity.start(activity, url);
	}

	public String getChannelLabel(Activity activity) {
		return props.getProperty("ln_channel_label");
	}

	public String getH5Url() {
		return props.getProperty("ln_h5_url");
	}

	public String getVerifyKey() {
		return SdkBridge.getToken();
	}

	public boolean isVerify() {
		// A non-null token from SdkBridge counts as verified; getVerifyKey returns that same
		// token.
		return SdkBridge.getToken() != null;
	}

	/**
	 * Shared by the two init listeners: the done flags show which platform has reported, and
	 * errorCode and errorMsg hold the last failure either one stored.
	 */
	static class InitState {
		final LoginFlow owner;
		final CallbackHandler.OnInitListener listener;
		boolean mainDone;
		boolean defaultDone;
		int errorCode;
		String errorMsg;

		InitState(LoginFlow owner, CallbackHandler.OnInitListener listener) {
			this.owner = owner;
			this.listener = listener;
		}
	}

	static class OrderContext {
		final LoginFlow owner;
		final Context activity;
		CallbackHandler.OnChargeListener listener;

		OrderContext(LoginFlow owner, Context activity) {
			this.owner = owner;
			this.activity = activity;
		}
	}

	static class CertState {
		final LoginFlow certOwner;

		CertState(LoginFlow certOwner) {
			this.certOwner = certOwner;
		}
	}
}
