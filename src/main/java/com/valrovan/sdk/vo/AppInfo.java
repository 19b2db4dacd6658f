/*
 * Plain holder for an app id and key. Both are null until their setters run, and nothing is
 * checked.
 */
package com.valrovan.sdk.vo;

/**
 * The game's credentials, passed to init.
 */
public class AppInfo {
	private String appId;
	private String appKey;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
