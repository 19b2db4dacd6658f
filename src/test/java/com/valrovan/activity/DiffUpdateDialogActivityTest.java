/*
 * Opens DiffUpdateDialogActivity without forcing the update. It checks that the HTML remark shows
 * as plain text, that the default title and button labels appear, and that exit only finishes the
 * activity.
 */
package com.valrovan.activity;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.valrovan.R;

import org.junit.Test;

public class DiffUpdateDialogActivityTest extends ScreenTestBase {
	@Test
	public void showsRemarkAndExitFinishes() {
		// The last argument, false, is what leaves exit free to just finish.
		DiffUpdateDialogActivity.showDiffUpdateDialog(game, "md5", "http://x/p", "<i>优化体验</i>", false);
		DiffUpdateDialogActivity a = next(DiffUpdateDialogActivity.class);
		assertEquals("更新提示", ((TextView) a.findViewById(R.id.lnfusion_diffupdate_title_txt)).getText().toString());
		assertEquals("优化体验", ((TextView) a.findViewById(R.id.lnfusion_diffupdate_content_txt)).getText().toString());
		assertEquals("立即更新", a.mUpdateBtn.getText().toString());
		TextView exit = a.findViewById(R.id.lnfusion_diffupdate_exit_btn);
		assertEquals("退出", exit.getText().toString());
		exit.performClick(); // not forced: never System.exit
		assertTrue(a.isFinishing());
	}
}
