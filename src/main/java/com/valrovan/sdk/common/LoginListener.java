/*
 * Callback for an asynchronous result: a typed value on success, or an error code and message on
 * failure.
 */
package com.valrovan.sdk.common;

public interface LoginListener<T> {
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMsg);
}
