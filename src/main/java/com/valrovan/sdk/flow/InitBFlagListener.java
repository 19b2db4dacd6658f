package com.valrovan.sdk.flow;

import com.valrovan.sdk.open.CallbackHandler;

class InitBFlagListener implements CallbackHandler.OnInitListener {
	final LoginFlow.InitState state;
	
	InitBFlagListener(LoginFlow.InitState state) {
		this.state = state;
	}

	@Override
	public void onSuccess() {
		state.owner.initBOk =  true;
		state.bDone = true;

		if (state.aDone && state.owner.initAOk)
        {
            state.listener.onSuccess();
        }

		else if (state.aDone && !state.owner.initAOk)
        {
            state.listener.onFailure(state.errorCode, state.errorMsg);
        }

	}

	@Override
	public void onFailure(int errorCode, String errorMsg) {
		state.errorCode = errorCode;
		state.errorMsg = errorMsg;
		state.owner.initBOk = false;
		state.bDone = true;
		if (state.aDone)
			state.listener.onFailure(state.errorCode, state.errorMsg);
	}
}
