/*
 * Wraps a charge listener so that results reach the caller's listener first, and a successful
 * charge is then also reported to PurchaseTracker with the order's id and amount.
 */
package com.valrovan.sdk.flow;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.update.PurchaseTracker;
import com.valrovan.sdk.vo.PayResult;

import org.json.JSONObject;

class ChargeCallbackWrapper implements CallbackHandler.OnChargeListener {
	final LoginFlow.OrderContext owner;
	final CallbackHandler.OnChargeListener listener;
	final JsonObject order;
	
	ChargeCallbackWrapper(LoginFlow.OrderContext owner, CallbackHandler.OnChargeListener listener, JsonObject order) {
		this.owner = owner;
		this.listener = listener;
		this.order = order;
	}

	@Override
	public void onSuccess(PayResult payResult) {
		if (listener != null)
			listener.onSuccess(payResult);

		try {
			JSONObject purchase = new JSONObject();
			// The amount comes from the order's cp_amount field. A missing field or a tracker
			// failure is caught and printed, and the caller's listener has already been notified
			// before this block runs.
			purchase.put("order_id", order.get("order_id").getAsString());
			purchase.put("amount", order.get("cp_amount").getAsString());
			PurchaseTracker.getInstance(owner.activity).onPurchase((Activity)owner.activity, purchase);
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		if (listener != null)
			listener.onFailure(errorCode, errorMsg);
	}
}
