/*
 * Makes POST requests for the update-check and login endpoints under UiContext.host, and adds the
 * device id to each body through withDeviceId.
 */
package com.valrovan.sdk.oknet;

import android.content.Context;

import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.update.PhoneStateHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the requests sent to the fusion server.
 */
public class NetMsgHandler {

	public static BaseRequest createAppCompatUpdateCheckRequest(Context context, String appVersion) {
		JSONObject body = new JSONObject();
		try {
			body.put("app_version", appVersion);
			body.put("package", context.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return withDeviceId(context, UiContext.host + "/update/check", body);
	}

	public static BaseRequest createLoginRequest(Context context, JSONObject loginParam) {
		// The caller's loginParam object itself gains the device_id key, since withDeviceId writes
		// into the object it is given.
		return withDeviceId(context, UiContext.host + "/login", loginParam);
	}

	private static BaseRequest withDeviceId(Context context, String url, JSONObject body) {
		try {
			body.put("device_id", PhoneStateHandler.getInstance(context).getDeviceId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new BaseRequest(url, body.toString());
	}
}
