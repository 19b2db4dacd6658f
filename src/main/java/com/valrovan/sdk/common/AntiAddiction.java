/*
 * Holds one immutable flag that LoginFlow sets from ln_anti_addiction and checks before
 * certification.
 */
package com.valrovan.sdk.common;

public class AntiAddiction {
	private final boolean antiAddiction;

	public AntiAddiction(boolean antiAddiction) {
		this.antiAddiction = antiAddiction;
	}

	public boolean isAntiAddiction() {
		return antiAddiction;
	}
}
