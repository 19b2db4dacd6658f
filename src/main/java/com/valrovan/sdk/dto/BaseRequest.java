package com.valrovan.sdk.dto;

/**
 * An address and the JSON body POSTed to it.
 */
public class BaseRequest {
	private final String url;
	private final String body;

	public BaseRequest(String url, String body) {
		this.url = url;
		this.body = body;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}
}
