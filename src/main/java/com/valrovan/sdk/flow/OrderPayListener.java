/*
 * Waits for platform init before paying: on success the order goes to
 * mainPlatform.parseOrderAndPay with the order context's listener, and on failure that listener,
 * if set, gets the init error code and message.
 */
package com.valrovan.sdk.flow;

import com.google.gson.JsonObject;
import com.valrovan.sdk.open.CallbackHandler;

class OrderPayListener implements CallbackHandler.OnInitListener {
	final LoginFlow.OrderContext owner;
	final JsonObject order;
	
	OrderPayListener(LoginFlow.OrderContext owner, JsonObject order) {
		this.owner = owner;
		this.order = order;
	}

	@Override
	public void onSuccess() {
		owner.owner.mainPlatform.parseOrderAndPay(owner.activity, order, owner.listener);
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		if (owner.listener != null)
			owner.listener.onFailure(errorCode, errorMsg);
	}
}
