/*
 * Shows the cert-refused dialog for the stored cert owner when a cert check closes successfully
 * but online play is not allowed; any other outcome does nothing.
 */
package com.valrovan.sdk.flow;

import com.valrovan.official.vo.CertResult;

class CertVerifyCallback implements CertResult.CertCallback {
	final CertFlowHolder flow;
	
	CertVerifyCallback(CertFlowHolder flow) {
		this.flow = flow;
	}

	@Override
	public void onClose(boolean isSuccess, boolean isForce, boolean isAllowOnline, String certMsg) {
		if (!isAllowOnline && isSuccess) {
            LoginFlow.showCertRefusedDialog(flow.certState.certOwner, certMsg);
		}
	}
}
