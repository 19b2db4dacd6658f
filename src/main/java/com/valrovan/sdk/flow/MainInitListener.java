/*
 * Mirror of DefaultInitListener for the main platform: it writes mainDone and mainInitOk. If the
 * default platform has already reported, it passes on the combined result.
 */
package com.valrovan.sdk.flow;

import com.valrovan.sdk.open.CallbackHandler;

class MainInitListener implements CallbackHandler.OnInitListener {
	final LoginFlow.InitState state;
	
	MainInitListener(LoginFlow.InitState state) {
		this.state = state;
	}

	@Override
	public void onSuccess() {
		state.mainDone = true;
		state.owner.mainInitOk = true;

        if (state.defaultDone && state.owner.defaultInitOk)
        {
            state.listener.onSuccess();
        }

		else if (state.defaultDone && !state.owner.defaultInitOk)
        {
            state.listener.onFailure(state.errorCode, state.errorMsg);
        }
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		state.errorCode = errorCode;
		state.errorMsg = errorMsg;
		state.owner.mainInitOk = false;
		state.mainDone = true;

		// Reports failure whatever the default result was. If the default platform has not
		// reported yet, DefaultInitListener does so when that platform reports.
		if (state.defaultDone)
			state.listener.onFailure(state.errorCode, state.errorMsg);
	}
}
