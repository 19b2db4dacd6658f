/*
 * Starts login once the notice dialog closes, using mainPlatform when the SDK config enables open
 * login and defaultPlatform otherwise.
 */
package com.valrovan.sdk.flow;

import android.app.Activity;

import com.valrovan.activity.FusionNoticeDialogActivity;
import com.valrovan.sdk.common.UiContext;

class NoticeCloseListener implements FusionNoticeDialogActivity.OnNoticeListener {
	final LoginFlow owner;
	final Activity activity;
	
	NoticeCloseListener(LoginFlow owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void onClose() {
		if (UiContext.sdkConfig.isOpenLogin()) {
		    owner.mainPlatform.login(activity);
		} else {
		    owner.defaultPlatform.login(activity);
		}
	}
}
