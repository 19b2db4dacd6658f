/*
 * Static helpers for the app's package info, APK installation, process exit and bitmap scaling.
 */
package com.valrovan.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public class SdkUtil {

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure, such as an unknown package, gives null instead of an exception.
			return null;
		}
	}

	public static String getSourceApkPath(Context context) {
		// The installed APK's path, which UpdateManager uses as the base for patching.
		return context.getApplicationInfo().sourceDir;
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Lets a non-activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void exitApp(Context context) {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h) {
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
