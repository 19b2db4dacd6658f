// Stand-in for the maker's official sign-in and billing SDK: its real-name check result.
package com.valrovan.official.vo;

public class CertResult {

	public interface CertCallback {
		void onClose(boolean isSuccess, boolean isForce, boolean isAllowOnline, String certMsg);
	}
}
