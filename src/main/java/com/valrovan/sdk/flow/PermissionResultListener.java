/*
 * Handles the result of a permission request: granted permissions are logged one per line under
 * the tag "kiwi", and a granted READ_PHONE_STATE is passed on to PhoneStateHandler. Denied
 * permissions are ignored.
 */
package com.valrovan.sdk.flow;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import com.valrovan.sdk.update.PhoneStateHandler;
import com.valrovan.sdk.util.PermissionHelper;

import java.util.ArrayList;

class PermissionResultListener implements PermissionHelper.PermissionCallback {
	final LoginFlow owner;
	final Activity activity;
	
	PermissionResultListener(LoginFlow owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void success(ArrayList<String> grantedPermissions) {
		StringBuilder permissions = new StringBuilder("grantedPermissions:\n");
		for (String permission : grantedPermissions) {
			permissions.append(permission).append("\n");
		}
		
		Log.d("kiwi", permissions.toString());
		
        // Only READ_PHONE_STATE triggers follow-up work here; any other grant is just logged.
        if (grantedPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
            PhoneStateHandler.getInstance(activity).onPhoneStateGranted(activity);
        }
	}

	@Override
	public void fail(ArrayList<String> deniedPermissions) {
	}
}
