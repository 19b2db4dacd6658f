/*
 * Drives CompatUpdateDialogActivity through its confirm, install and update dialogs, each opened
 * from the game activity and taken with next. It checks the texts shown, what the buttons do, and
 * how the screen follows AppCompatUpdateManager's state and progress.
 */
package com.valrovan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrovan.R;
import com.valrovan.sdk.update.AppCompatUpdateManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CompatUpdateDialogActivityTest extends ScreenTestBase {
	private CompatUpdateDialogActivity a;

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void confirmNoFinishesWithState10() {
		// The title is passed as HTML, so the text shown has the tags removed.
		CompatUpdateDialogActivity.showConfirmDialog(game, "2", "<b>新版本</b>", "修复问题", false, null);
		a = next(CompatUpdateDialogActivity.class);
		assertEquals("新版本", text(R.id.lnfusion_update_title_txt));
		assertEquals("修复问题", text(R.id.lnfusion_update_content_txt));
		assertEquals("立即更新", text(R.id.lnfusion_update_yes_btn));
		assertEquals("取消", text(R.id.lnfusion_update_no_btn));
		a.findViewById(R.id.lnfusion_update_no_btn).performClick();
		assertTrue(a.isFinishing());
		// Declining leaves the manager in state 10.
		assertEquals(10, AppCompatUpdateManager.getInstance().getState());
	}

	@Test
	public void installYesStartsInstaller() {
		// A null title falls back to the default heading checked below.
		CompatUpdateDialogActivity.showInstallDialog(game, null, "c", false, "/sdcard/n.apk");
		a = next(CompatUpdateDialogActivity.class);
		assertEquals("版本更新", text(R.id.lnfusion_update_title_txt));
		assertEquals("安装", text(R.id.lnfusion_update_yes_btn));
		a.findViewById(R.id.lnfusion_update_yes_btn).performClick();
		// Yes starts an ACTION_VIEW for the APK as a file URI with the package-archive type.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("file:///sdcard/n.apk", i.getDataString());
		assertEquals("application/vnd.android.package-archive", i.getType());
	}

	@Test
	public void updateFollowsManagerState() {
		AppCompatUpdateManager m = AppCompatUpdateManager.getInstance();
		CompatUpdateDialogActivity.showUpdateDialog(game, "1", "t", "c", true, null);
		a = next(CompatUpdateDialogActivity.class);
		m.setState(4);
		// Idling the main looper lets any UI updates posted by the state change run before the
		// checks.
		shadowOf(a.getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.lnfusion_update_yes_btn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.lnfusion_update_no_btn).getVisibility());
		assertEquals("正在更新，请稍候…", text(R.id.lnfusion_update_notice_txt));
		ProgressBar bar = a.findViewById(R.id.lnfusion_update_progressbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The listener is read by reflection from the manager's stateListener field so progress
		// can be fed directly.
		AppCompatUpdateManager.StateListener l = ReflectionHelpers.getField(m, "stateListener");
		l.onDownloadProgress(250, 1000);
		shadowOf(a.getMainLooper()).idle();
		// 250 of 1000 sets the bar to 250 and the label to 25%.
		assertEquals(250, bar.getProgress());
		assertEquals("25%", text(R.id.lnfusion_update_progress_txt));
	}
}
