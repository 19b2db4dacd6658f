/*
 * Keeps one process-wide holder of the device id, built on the application context, and caches the
 * id once read. getDeviceId reads the id on first use, or again while it is still empty.
 * onPhoneStateGranted rereads it once the permission is given, so a telephony id can replace the
 * fallback.
 */
package com.valrovan.sdk.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valrovan.sdk.util.TextUtil;

/**
 * 读取并保存设备号，供请求使用
 */
public class PhoneStateHandler {
	private static PhoneStateHandler instance;
	private final Context context;
	private String deviceId;

	private PhoneStateHandler(Context context) {
		this.context = context;
	}

	public static synchronized PhoneStateHandler getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			// Falls back to the given context when getApplicationContext returns null. Later calls
			// ignore the context they pass.
			instance = new PhoneStateHandler(app != null ? app : context);
		}
		return instance;
	}

	public void onPhoneStateGranted(Activity activity) {
		deviceId = readDeviceId(activity);
	}

	public String getDeviceId() {
		if (TextUtil.isEmpty(deviceId)) {
			deviceId = readDeviceId(context);
		}
		return deviceId;
	}

	// The telephony id needs READ_PHONE_STATE (and is refused to ordinary apps on newer
	// systems); ANDROID_ID stands in for it.
	@SuppressWarnings("deprecation")
	private static String readDeviceId(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the permission the telephony id is not asked for at all. A SecurityException
			// thrown anyway is swallowed, and the fallback is used.
			if (tm != null && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				id = tm.getDeviceId();
			}
		} catch (SecurityException e) {
		}
		if (TextUtil.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}
