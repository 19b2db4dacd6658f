package com.valrovan.sdk.dto;

/**
 * The fusion account the server answers a login with.
 */
public class LoginResponse {
	private String account;
	private String union_uid;
	private String login_token;

	public String getAccount() {
		return account;
	}

	public String getUnion_uid() {
		return union_uid;
	}

	public String getLogin_token() {
		return login_token;
	}
}
