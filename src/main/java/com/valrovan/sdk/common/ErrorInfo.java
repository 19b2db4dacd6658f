/*
 * Error constants, each carrying a message string; InitError is the only one.
 */
package com.valrovan.sdk.common;

public enum ErrorInfo {
	InitError("初始化失败");

	public final String message;

	ErrorInfo(String message) {
		this.message = message;
	}
}
