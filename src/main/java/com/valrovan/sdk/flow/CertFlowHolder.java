/*
 * Wraps a LoginFlow.CertState so certification callbacks can reach the LoginFlow that started
 * them.
 */
package com.valrovan.sdk.flow;

class CertFlowHolder {
	final LoginFlow.CertState certState;

	CertFlowHolder(LoginFlow.CertState certState) {
		this.certState = certState;
	}
}
