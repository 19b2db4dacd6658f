/*
 * Closes the host activity and then ends the whole process with exit code 0 when the dialog button
 * is pressed.
 */
package com.valrovan.sdk.flow;

import android.content.DialogInterface;

class ExitOnClickListener implements DialogInterface.OnClickListener {
	final LoginFlow owner;
	
	ExitOnClickListener(LoginFlow owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.hostActivity.finish();
    	System.exit(0);
	}
}
