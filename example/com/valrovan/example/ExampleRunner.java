/*
 * Drives the example game end to end inside Robolectric: it starts the server from its settings,
 * builds GameActivity, then repeatedly runs the main looper and acts for the user on whatever the
 * game starts. Notice screens are opened and closed with their close button. Web screens report
 * the URL their WebView last loaded. The first showing alert dialog is cancelled with its negative
 * button. The outcome is judged only from the lines GameActivity.say collected.
 */
package com.valrovan.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrovan.R;
import com.valrovan.activity.FloatWebViewActivity;
import com.valrovan.activity.FusionNoticeDialogActivity;
import com.valrovan.stub.server.FusionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the example game under Robolectric with the fusion server stand-in on the ln_host port,
 * plays the user's part (closes the notice screen, cancels the exit dialog) and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void runExample() throws Exception {
		// Started before the game activity is built and stopped in the finally block, so it runs
		// for the whole loop and is shut down even when an assertion fails.
		FusionServer server = FusionServer.fromSettings();
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
			boolean exitShown = false;
			// At most 300 passes with a 50 ms sleep each, so about 15 seconds of sleeping at most.
			// The loop ends early once the exit dialog has been handled and a line starting with
			// "compat:" has been printed.
			for (int i = 0; i < 300 && !(exitShown && printed("compat:")); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				// Each pass takes one started intent off the queue, so several starts made in one
				// pass are handled over the following passes.
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null && FusionNoticeDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
					FusionNoticeDialogActivity notice = Robolectric.buildActivity(FusionNoticeDialogActivity.class, next).setup().get();
					GameActivity.say("notice: " + ((TextView) notice.findViewById(R.id.lnfusion_notice_txt)).getText() + " (closed)");
					notice.findViewById(R.id.lnfusion_notice_close_btn).performClick();
				} else if (next != null && FloatWebViewActivity.class.getName().equals(next.getComponent().getClassName())) {
					FloatWebViewActivity web = Robolectric.buildActivity(FloatWebViewActivity.class, next).setup().get();
					GameActivity.say("web: " + shadowOf((WebView) web.findViewById(R.id.ln_fusion_floatmenu_webView)).getLastLoadedUrl());
				} else if (next != null) {
					GameActivity.say("started: " + next.getComponent().getClassName());
				}
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is a subclass of AlertDialog and is skipped here; exitShown
				// limits the cancel click to the first showing alert dialog.
				if (!exitShown && dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
					exitShown = true;
					GameActivity.say("exit dialog: " + shadowOf(dialog).getMessage() + " (cancelled)");
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				}
				Thread.sleep(50);
			}
			game.pause().stop().destroy();
			assertTrue(printed("init: success"));
			assertTrue(printed("login: account="));
			assertTrue(printed("charge: failure -2"));
			assertTrue(printed("compat:"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Scans every printed line and returns true at the first one that starts with the prefix; with
	 * no lines it returns false.
	 */
	private static boolean printed(String prefix) {
		for (String line : GameActivity.sLines) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
