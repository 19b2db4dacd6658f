/*
 * Runs the in-app update flow against the local test server: server.offer sets what the update
 * check returns, put and diffFiles place the files it serves, and initSdk starts the check. The
 * flow shows CompatUpdateDialogActivity, and the tests drive it by clicking its yes and no buttons
 * and reading its note and button texts, while AppCompatUpdateManager's state is polled for
 * background steps. A finished package is handed over as an ACTION_VIEW intent and read back by
 * viewed. The hot patch path, a resumed partial download and the older diff dialog are covered
 * too.
 */
package com.valrovan.sdk.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrovan.R;
import com.valrovan.SdkTestBase;
import com.valrovan.activity.CompatUpdateDialogActivity;
import com.valrovan.activity.DiffUpdateDialogActivity;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.util.SdkUtil;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class AppCompatUpdateTest extends SdkTestBase {
	/**
	 * Ids of the update dialog's yes button, no button and notice text, used by every click and
	 * text check.
	 */
	static final int YES = R.id.lnfusion_update_yes_btn, NO = R.id.lnfusion_update_no_btn, NOTE = R.id.lnfusion_update_notice_txt;

	@Test
	public void checkWithoutOfferLetsLoginGoOn() {
		initSdk();
		// Without an offer the game hears is_update "1" and is_force "0", and the manager stays in
		// STATE_CHECKING.
		assertTrue(awaitEvent("compat ").contains("\"params\":{\"is_update\":\"1\",\"is_force\":\"0\"}"));
		assertEquals(AppCompatUpdateManager.STATE_CHECKING, m().getState());
		sdk.valroVanLogin(game);
		idle();
		// The check does not hold login: the notice screen opens next.
		assertEquals("com.valrovan.activity.FusionNoticeDialogActivity", next().getComponent().getClassName());
	}

	@Test
	public void fullPackageConfirmedDownloadsVerifiesAndInstalls() throws Exception {
		// Seed 1 makes the bytes repeatable, so they can be compared with the package offered for
		// install.
		byte[] apk = put("full.apk", 300000, 1);
		server.offer("3", "1", "1", "full.apk", null);
		initSdk();
		assertTrue(awaitEvent("compat ").contains("\"is_force\":\"1\""));
		click(dialog(), YES);
		// dialog() is awaited again for the screen shown after the confirm, whose yes button ends
		// up reading the install text.
		dialog();
		assertEquals(str(R.string.lnfusion_update_install), text(dialog(), YES));
		sdk.valroVanLogin(game);
		idle();
		// Logging in while the package waits brings the dialog back, and its yes button starts the
		// install intent.
		click(dialog(), YES);
		// the package waits in the app's own folder, where no other app can replace it
		assertTrue(shadowOf(game.getApplication()).peekNextStartedActivity().getData().getPath().startsWith(game.getFilesDir().getPath()));
		assertArrayEquals(apk, viewed());
	}

	@Test
	public void diffPatchMergesIntoNewApkForInstall() throws Exception {
		byte[] newApk = diffFiles();
		server.offer("2", "1", "0", "p.patch", "new.apk");
		initSdk();
		awaitState(10);
		sdk.valroVanLogin(game);
		idle();
		click(dialog(), YES);
		// The installed package is the patch applied to the installed APK, byte for byte the new
		// APK.
		assertArrayEquals(newApk, viewed());
	}

	@Test
	public void hotPatchIsLoadedThenAppRestarts() throws Exception {
		put("hot.apk", 50000, 2);
		server.offer("1", "1", "0", "hot.apk", null);
		initSdk();
		awaitState(10);
		// LnPatch.load tried the patch (no class loader to inject under Robolectric), then the clean emptied the folder
		await(() -> new File(game.getFilesDir(), "lnpatch").list().length == 0);
		assertTrue(ShadowLog.getLogsForTag("ln-LnPatch").get(0).msg.startsWith("Patch not loaded"));
		sdk.valroVanLogin(game);
		idle();
		// The restart toast shows at login, while the kill waits until the looper has run up to
		// two more seconds.
		assertEquals(str(R.string.lnfusion_update_restart), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void browserUpdateOpensFullUrl() throws Exception {
		put("full.apk", 1000, 1);
		server.offer("4", "0", "1", "full.apk", "full.apk");
		initSdk();
		click(dialog(), YES);
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent carries the served file's URL under the server's /files path.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/files/full.apk", view.getDataString());
	}

	@Test
	public void forcedUpdateBlocksLoginAndNoExits() throws Exception {
		put("full.apk", 1000, 1);
		server.offer("3", "1", "1", "full.apk", null);
		initSdk();
		CompatUpdateDialogActivity confirm = dialog();
		// Earlier starts are cleared so next() sees only what login starts.
		shadowOf(game.getApplication()).clearNextStartedActivities();
		sdk.valroVanLogin(game);
		idle();
		// With a forced offer, login starts nothing.
		assertNull(next());
		click(confirm, NO);
		// Answering no on the forced confirm kills the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void wrongMd5ShowsFailureAndRetryChecksAgain() throws Exception {
		put("full.apk", 300000, 1);
		server.offer("3", "1", "1", "full.apk", null);
		initSdk();
		CompatUpdateDialogActivity confirm = dialog();
		// Serving other bytes (seed 9) after the offer makes the downloaded MD5 differ from the
		// offered one.
		put("full.apk", 300000, 9);
		click(confirm, YES);
		CompatUpdateDialogActivity upd = dialog();
		awaitNote(upd, R.string.lnfusion_update_md5_fail);
		assertEquals(str(R.string.lnfusion_update_retry), text(upd, YES));
		click(upd, YES);
		// Retry runs the check again, and the new dialog shows the submit text.
		assertEquals(str(R.string.lnfusion_update_submit), text(dialog(), YES));
	}

	@Test
	public void brokenDownloadShowsNetworkFailureAndRetryCompletes() throws Exception {
		put("full.apk", 300000, 1);
		server.offer("3", "1", "1", "full.apk", null);
		initSdk();
		CompatUpdateDialogActivity confirm = dialog();
		File served = new File(server.getFolder(), "full.apk");
		File away = new File(server.getFolder(), "away");
		// With the file moved away the download breaks; moving it back lets the retry finish.
		served.renameTo(away);
		click(confirm, YES);
		CompatUpdateDialogActivity upd = dialog();
		awaitNote(upd, R.string.lnfusion_update_network_fail);
		away.renameTo(served);
		click(upd, YES);
		assertEquals(str(R.string.lnfusion_update_install), text(dialog(), YES));
		// Progress reads 1000 once the retried download completes.
		assertEquals(1000, ((ProgressBar) upd.findViewById(R.id.lnfusion_update_progressbar)).getProgress());
	}

	@Test
	public void commonFailureStatesAndFallThrough() {
		// Opened directly, without the server, so setState alone drives the dialog's texts.
		CompatUpdateDialogActivity.showUpdateDialog(game, "3", "t", "r", true, null);
		CompatUpdateDialogActivity upd = dialog();
		// 602 and 603 keep ok on the no button, 401 and 999 show exit, and every one shows retry
		// with the progress bar hidden.
		int[] states = {602, 603, 401, 999};
		int[] notes = {R.string.lnfusion_update_md5_fail, R.string.lnfusion_update_install_fail,
				R.string.lnfusion_update_network_fail, R.string.lnfusion_update_network_fail};
		int[] nos = {R.string.lnfusion_update_ok, R.string.lnfusion_update_ok, R.string.lnfusion_update_exit,
				R.string.lnfusion_update_exit};
		for (int i = 0; i < states.length; i++) {
			m().setState(states[i]);
			assertEquals(str(notes[i]), text(upd, NOTE));
			assertEquals(str(R.string.lnfusion_update_retry), text(upd, YES));
			assertEquals(str(nos[i]), text(upd, NO));
			assertEquals(View.GONE, upd.findViewById(R.id.lnfusion_update_progressbar).getVisibility());
		}
		// The downloaded state hides the note and yes button and shows progress; no still kills
		// the process.
		m().setState(AppCompatUpdateManager.STATE_DOWNLOADED);
		assertEquals(View.GONE, upd.findViewById(NOTE).getVisibility());
		assertEquals(View.VISIBLE, upd.findViewById(R.id.lnfusion_update_progressbar).getVisibility());
		assertEquals(View.GONE, upd.findViewById(YES).getVisibility());
		click(upd, NO);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void savedOffsetResumesWithRange() throws Exception {
		byte[] apk = put("full.apk", 300000, 1);
		server.offer("3", "1", "1", "full.apk", null);
		initSdk();
		CompatUpdateDialogActivity confirm = dialog();
		String md5 = UiContext.updateResponse.data.getMd5();
		File dir = new File(game.getFilesDir(), "acmesdk/update");
		// A partial download is set up: the .source file holds the first 100000 bytes and the
		// .downloading file one long, 110240 here.
		Files.write(new File(dir, md5 + ".source").toPath(), Arrays.copyOf(apk, 100000));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, md5 + ".downloading")))) {
			out.writeLong(100000 + 10240);
		}
		// only a ranged request can now yield the offered file
		byte[] head = apk.clone();
		// Zeroing the first 100000 bytes means a full download would not match the offered file,
		// so a match shows the saved bytes were kept.
		Arrays.fill(head, 0, 100000, (byte) 0);
		Files.write(new File(server.getFolder(), "full.apk").toPath(), head);
		click(confirm, YES);
		awaitState(10);
		assertArrayEquals(apk, Files.readAllBytes(new File(dir, md5 + ".apk").toPath()));
	}

	@Test
	public void deprecatedDiffDialogMergesAndOffersInstall() throws Exception {
		byte[] newApk = diffFiles();
		// MD5 of the new APK as 32 zero-padded lowercase hex digits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(newApk)));
		DiffUpdateDialogActivity.showDiffUpdateDialog(game, md5, "http://127.0.0.1:" + server.getPort() + "/files/p.patch", "r", false);
		click(nextActivity(game, DiffUpdateDialogActivity.class), R.id.lnfusion_diffupdate_ok_btn);
		assertArrayEquals(newApk, viewed());
		// After the install offer UpdateManager is no longer running.
		assertFalse(UpdateManager.getInstance().isRunning());
	}

	private static AppCompatUpdateManager m() {
		return AppCompatUpdateManager.getInstance();
	}

	/**
	 * Writes size random bytes from the seed into the server folder and returns them; equal seeds
	 * give equal bytes.
	 */
	private byte[] put(String name, int size, int seed) throws Exception {
		byte[] b = new byte[size];
		new Random(seed).nextBytes(b);
		Files.write(new File(server.getFolder(), name).toPath(), b);
		return b;
	}

	/** Installed APK, new APK and bsdiff patch between them; returns the new APK. */
	private byte[] diffFiles() throws Exception {
		File installed = new File(SdkUtil.getSourceApkPath(game));
		// When the source APK path has no file, 20000 zero bytes are written there so a diff can
		// still be made.
		if (!installed.isFile()) {
			installed.getParentFile().mkdirs();
			Files.write(installed.toPath(), new byte[20000]);
		}
		byte[] old = Files.readAllBytes(installed.toPath());
		// The new APK is the old one grown by 5000 zero bytes, with bytes 100 to 899 set to 7.
		byte[] neu = Arrays.copyOf(old, old.length + 5000);
		Arrays.fill(neu, 100, 900, (byte) 7);
		Files.write(new File(server.getFolder(), "new.apk").toPath(), neu);
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		// jbsdiff writes the bsdiff patch from old to new into memory.
		Diff.diff(old, neu, patch);
		Files.write(new File(server.getFolder(), "p.patch").toPath(), patch.toByteArray());
		return neu;
	}

	private void awaitState(int state) {
		await(() -> m().getState() == state);
		// Idles after the state is reached so UI work posted for that state has run.
		idle();
	}

	/** Waits for the dialog's notice to show that text (state changes reach it through the main looper). */
	private void awaitNote(Activity a, int id) {
		await(() -> text(a, NOTE).equals(str(id)));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent next() {
		return shadowOf(game.getApplication()).getNextStartedActivity();
	}

	/** Waits until the activity started last matches. */
	private void awaitTop(Predicate<Intent> p) {
		await(() -> {
			// peek, unlike get, leaves the intent queued for the caller to take afterwards.
			Intent i = shadowOf(game.getApplication()).peekNextStartedActivity();
			return i != null && p.test(i);
		});
	}

	private CompatUpdateDialogActivity dialog() {
		awaitTop(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith("CompatUpdateDialogActivity"));
		return nextActivity(game, CompatUpdateDialogActivity.class);
	}

	/** The bytes of the package the next started ACTION_VIEW offers to install. */
	private byte[] viewed() throws Exception {
		awaitTop(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		Intent i = next();
		// The install intent must carry the package archive MIME type; the file behind its URI
		// path is read back.
		assertEquals("application/vnd.android.package-archive", i.getType());
		return Files.readAllBytes(new File(i.getData().getPath()).toPath());
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idles after each click so work the click posted runs before the next check.
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return game.getString(id);
	}
}
