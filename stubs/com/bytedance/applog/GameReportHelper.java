// Stand-in for the AppLog analytics SDK's game event reporter: hands each event to the AppLog stand-in.
package com.bytedance.applog;

public class GameReportHelper {

	public static void onEventRegister(String method, boolean success) {
		AppLog.record("register method=" + method + " success=" + success);
	}

	public static void onEventPurchase(String type, String name, String id, int num, String channel, String currency, boolean success, int amount) {
		AppLog.record("purchase type=" + type + " name=" + name + " id=" + id + " num=" + num + " channel=" + channel
				+ " currency=" + currency + " success=" + success + " amount=" + amount);
	}
}
