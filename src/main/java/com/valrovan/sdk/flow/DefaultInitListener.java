/*
 * Records the default platform's init result in the InitState it shares with MainInitListener.
 * Whichever of the two reports second passes the combined result to the flow's listener.
 */
package com.valrovan.sdk.flow;

import com.valrovan.sdk.open.CallbackHandler;

class DefaultInitListener implements CallbackHandler.OnInitListener {
	final LoginFlow.InitState state;
	
	DefaultInitListener(LoginFlow.InitState state) {
		this.state = state;
	}

	@Override
	public void onSuccess() {
		state.owner.defaultInitOk =  true;
		state.defaultDone = true;

		if (state.mainDone && state.owner.mainInitOk)
        {
            state.listener.onSuccess();
        }

		else if (state.mainDone && !state.owner.mainInitOk)
        {
            // Main failed earlier, so the code and message are the ones MainInitListener stored.
            state.listener.onFailure(state.errorCode, state.errorMsg);
        }

	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		state.errorCode = errorCode;
		state.errorMsg = errorMsg;
		state.owner.defaultInitOk = false;
		state.defaultDone = true;
		if (state.mainDone)
			state.listener.onFailure(state.errorCode, state.errorMsg);
	}
}
