package com.valrovan.sdk.flow;

class CertFlowHolder {
	final LoginFlow.CertState loginFlow;

	CertFlowHolder(LoginFlow.CertState loginFlow) {
		this.loginFlow = loginFlow;
	}
}
