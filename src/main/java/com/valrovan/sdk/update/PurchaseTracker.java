/*
 * Reports a completed purchase to GameReportHelper through one lazily created instance.
 */
package com.valrovan.sdk.update;

import android.app.Activity;
import android.content.Context;

import com.bytedance.applog.GameReportHelper;

import org.json.JSONObject;

/**
 * 上报支付成功事件
 */
public class PurchaseTracker {
	private static PurchaseTracker instance;

	public static synchronized PurchaseTracker getInstance(Context context) {
		if (instance == null) {
			instance = new PurchaseTracker();
		}
		return instance;
	}

	public void onPurchase(Activity activity, JSONObject purchase) {
		// optString and optInt give their defaults for missing keys instead of throwing. The other
		// arguments are fixed.
		GameReportHelper.onEventPurchase("default", "default", purchase.optString("order_id"), 1,
				"valrovan", "¥", true, purchase.optInt("amount"));
	}
}
