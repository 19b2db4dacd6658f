/*
 * Both factory methods return a new TouTiaoLogPlatform, so callers always get the AppLog-tracking
 * bridge.
 */
package com.valrovan.sdk.platform;

import com.valrovan.sdk.common.SdkPlatform;

public class PlatformCreater {

	public static SdkPlatform createDefaultPlatform() {
		return new TouTiaoLogPlatform();
	}
	
	public static SdkPlatform createPlatform(){
		return new TouTiaoLogPlatform();
	}
}
