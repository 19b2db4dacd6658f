package com.valrovan.sdk.flow;

import com.valrovan.sdk.open.CallbackHandler;

class InitAFlagListener implements CallbackHandler.OnInitListener {
	final LoginFlow.InitState state;
	
	InitAFlagListener(LoginFlow.InitState state) {
		this.state = state;
	}

	@Override
	public void onSuccess() {
		state.aDone = true;
		state.owner.initAOk = true;

        if (state.bDone && state.owner.initBOk)
        {
            state.listener.onSuccess();
        }

		else if (state.bDone && !state.owner.initBOk)
        {
            state.listener.onFailure(state.errorCode, state.errorMsg);
        }
	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		state.errorCode = errorCode;
		state.errorMsg = errorMsg;
		state.owner.initAOk = false;
		state.aDone = true;

		if (state.bDone)
			state.listener.onFailure(state.errorCode, state.errorMsg);
	}
}
