/*
 * Reads three switches once at construction and keeps them immutable. Only the exact string "1"
 * turns one on, so "true", " 1" or a missing key all read as off.
 */
package com.valrovan.sdk.common;

import java.util.Properties;

/**
 * Switches from the settings file; "1" means on.
 */
public class SdkConfig {
	private final boolean openLogin;
	private final boolean update;
	private final boolean fusion;

	public SdkConfig(Properties p) {
		openLogin = "1".equals(p.getProperty("ln_open_login"));
		update = "1".equals(p.getProperty("ln_update"));
		fusion = "1".equals(p.getProperty("ln_fusion"));
	}

	public boolean isOpenLogin() {
		return openLogin;
	}

	public boolean isUpdate() {
		return update;
	}

	public boolean isFusion() {
		return fusion;
	}
}
