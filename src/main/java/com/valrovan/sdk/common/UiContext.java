package com.valrovan.sdk.common;

import android.app.Activity;

import com.valrovan.sdk.dto.CheckCompatUpdateResponse;

/**
 * Shared state of the SDK, filled from the settings file by LoginFlow.
 */
public class UiContext {
	public static Activity mainActivity;
	public static SdkConfig sdkConfig;
	public static AntiAddiction antiAddiction;
	public static CheckCompatUpdateResponse updateResponse;
	public static String host;
	public static String language;
}
