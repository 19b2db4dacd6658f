/*
 * Waits for platform init before paying through the secondary platform: on success the order goes
 * to defaultPlatform.parseOrderAndPay, and on failure the order context's listener, if set, gets
 * the init error.
 */
package com.valrovan.sdk.flow;

import com.google.gson.JsonObject;
import com.valrovan.sdk.open.CallbackHandler;

class SecondaryOrderPayListener implements CallbackHandler.OnInitListener {
	final LoginFlow.OrderContext owner;
	final JsonObject order;
	
	SecondaryOrderPayListener(LoginFlow.OrderContext owner, JsonObject order) {
		this.owner = owner;
		this.order = order;
	}

	@Override
	public void onSuccess() {
		owner.owner.defaultPlatform.parseOrderAndPay(owner.activity, order, owner.listener);
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		if (owner.listener != null)
			owner.listener.onFailure(errorCode, errorMsg);
	}
}
