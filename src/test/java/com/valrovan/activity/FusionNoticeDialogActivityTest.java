/*
 * Checks the fusion notice screen opened from a plain game activity. A non-empty notice shows its
 * text, and the close listener hears exactly one close whether the player taps close, presses
 * back, or the notice is empty and no screen opens.
 */
package com.valrovan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valrovan.R;

import org.junit.Test;

public class FusionNoticeDialogActivityTest extends ScreenTestBase {
	/**
	 * Each close adds one entry to the shared events list, so a second close would show as a
	 * second "closed".
	 */
	private final FusionNoticeDialogActivity.OnNoticeListener l = new FusionNoticeDialogActivity.OnNoticeListener() {
		public void onClose() {
			events.add("closed");
		}
	};

	@Test
	public void closeTellsListenerOnce() {
		FusionNoticeDialogActivity.start(game, "停服维护公告", l);
		FusionNoticeDialogActivity a = next(FusionNoticeDialogActivity.class);
		assertEquals("停服维护公告", ((TextView) a.findViewById(R.id.lnfusion_notice_txt)).getText().toString());
		a.findViewById(R.id.lnfusion_notice_close_btn).performClick();
		// Back after the close button must not report again; the single-entry list check below
		// proves it.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals("[closed]", events.toString());
	}

	@Test
	public void emptyNoticeClosesWithoutScreen() {
		FusionNoticeDialogActivity.start(game, "", l);
		assertEquals("[closed]", events.toString());
		assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
	}
}
