// Stand-in for the maker's official sign-in and billing SDK: its payment result.
package com.valrovan.official.vo;

public class PayResult {
	private final long amount;
	private final String payIdentify;

	public PayResult(long amount, String payIdentify) {
		this.amount = amount;
		this.payIdentify = payIdentify;
	}

	public long getAmount() {
		return amount;
	}

	public String getPayIdentify() {
		return payIdentify;
	}
}
