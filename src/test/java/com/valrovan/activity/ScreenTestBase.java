package com.valrovan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valrovan.sdk.update.AppCompatUpdateManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A plain game activity that opens the screens; no SDK init or server needed. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	protected final List<String> events = new ArrayList<String>();
	protected Activity game;

	@Before
	public void openGame() {
		// Robolectric keeps statics between tests.
		ReflectionHelpers.setStaticField(AppCompatUpdateManager.class, "instance", null);
		ReflectionHelpers.setStaticField(FusionNoticeDialogActivity.class, "sListener", null);
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The screen the code just started from the game, built as Android would. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent i = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}
}
