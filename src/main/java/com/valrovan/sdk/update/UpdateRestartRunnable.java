/*
 * A Runnable whose run relaunches the app and then ends the process unconditionally, even when the
 * package has no launch intent.
 */
package com.valrovan.sdk.update;

import android.content.Context;
import android.content.Intent;

import com.valrovan.sdk.util.SdkUtil;

class UpdateRestartRunnable implements Runnable {
	final AppCompatUpdateManager manager;
	final Context context;

	UpdateRestartRunnable(AppCompatUpdateManager manager, Context context) {
		this.manager = manager;
		this.context = context;
	}

	@Override
	public void run() {
		// Starts the app afresh in a new task, then ends this process.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			// CLEAR_TASK needs NEW_TASK alongside it, and NEW_TASK also lets a non-activity
			// context start the activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
		SdkUtil.exitApp(context);
	}
}
