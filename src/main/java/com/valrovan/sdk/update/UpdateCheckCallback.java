/*
 * Takes the update-check answer for AppCompatUpdateManager. A parsed response is stored in
 * UiContext.updateResponse before the manager handles it, and any failure sets the manager to
 * ERROR_NETWORK.
 */
package com.valrovan.sdk.update;

import android.content.Context;

import com.valrovan.sdk.common.LoginListener;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.dto.CheckCompatUpdateResponse;

class UpdateCheckCallback implements LoginListener<CheckCompatUpdateResponse> {
	final AppCompatUpdateManager manager;
	final Context context;

	UpdateCheckCallback(AppCompatUpdateManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	@Override
	public void onSuccess(CheckCompatUpdateResponse result) {
		UiContext.updateResponse = result;
		manager.handleCheckResponse(context, result);
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		// The error code and message are dropped here.
		manager.setState(AppCompatUpdateManager.ERROR_NETWORK);
	}
}
