// Stand-in for the AppLog analytics SDK: logs each event and keeps the last ones for tests.
package com.bytedance.applog;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
	private static final int MAX_EVENTS = 20;
	private static final List<String> sEvents = new ArrayList<>();

	public static void setUserUniqueID(String id) {
		record("user_unique_id " + id);
	}

	/** The last events, oldest first, e.g. "register method=valrovan success=true". */
	public static synchronized List<String> getEvents() {
		return new ArrayList<>(sEvents);
	}

	static synchronized void record(String event) {
		Log.i("AppLog", event);
		sEvents.add(event);
		if (sEvents.size() > MAX_EVENTS) {
			sEvents.remove(0);
		}
	}
}
