/*
 * Continues login after SDK init: success calls startLogin on the owning flow, and failure reports
 * login failure code -104 with the init error message followed by the platform message in
 * parentheses, e.g. the message plus "(timeout)".
 */
package com.valrovan.sdk.flow;

import android.app.Activity;

import com.valrovan.sdk.common.ErrorInfo;
import com.valrovan.sdk.open.CallbackHandler;

class SdkInitCallback implements CallbackHandler.OnInitListener {
	final LoginFlow owner;
	final Activity activity;
	
	SdkInitCallback(LoginFlow owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
	
    @Override
    public void onSuccess() {
    	owner.startLogin(activity);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        CallbackHandler.onLoginFailure(-104, ErrorInfo.InitError.message + "(" + errorMsg + ")");
    }
}
