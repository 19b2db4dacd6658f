/*
 * Keeps each callback in a static map under its request code until onRequestPermissionsResult
 * removes it. The activity must forward its result there, or the callback stays in the map.
 */
package com.valrovan.sdk.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Asks for runtime permissions and hands the answer to the callback kept by request code.
 */
public class PermissionHelper {
	private static final HashMap<Integer, PermissionCallback> callbacks = new HashMap<Integer, PermissionCallback>();

	public interface PermissionCallback {
		void success(ArrayList<String> granted);

		void fail(ArrayList<String> denied);
	}

	public static void requestPermissions(Activity activity, int requestCode, String[] permissions, PermissionCallback callback) {
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// Reusing a request code before its result arrives replaces the earlier callback.
				callbacks.put(requestCode, callback);
				activity.requestPermissions(permissions, requestCode);
				return;
			}
		}
		// When every permission is already granted, success gets them all at once. An empty array
		// also ends here, with an empty list.
		callback.success(new ArrayList<String>(Arrays.asList(permissions)));
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback = callbacks.remove(requestCode);
		if (callback == null) {
			return;
		}
		ArrayList<String> granted = new ArrayList<String>();
		ArrayList<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(permissions[i]);
			} else {
				denied.add(permissions[i]);
			}
		}
		// A mixed answer calls both success and fail. An empty result, as when the request is
		// cancelled, calls neither.
		if (!granted.isEmpty()) {
			callback.success(granted);
		}
		if (!denied.isEmpty()) {
			callback.fail(denied);
		}
	}
}
