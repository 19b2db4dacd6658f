/*
 * Thin wrappers over android.util.Log. The top-level and Debug methods log at debug level, and
 * Info logs at info level.
 */
package com.valrovan.sdk.util;

import android.util.Log;

public class LogUtil {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static class Debug {
		public static void log(String tag, String msg) {
			Log.d(tag, msg);
		}
	}

	public static class Info {
		public static void log(String tag, String msg) {
			Log.i(tag, msg);
		}
	}
}
