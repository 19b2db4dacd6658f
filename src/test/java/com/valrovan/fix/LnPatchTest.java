/*
 * Drives LnPatch.init, load and clean against the app's lnpatch folder and checks what lands on
 * disk. Stored patches are named with PREFIX, which ties them to the running SDK level and CPU
 * architecture, and PatchManager.findValidPatch picks the file in use. The base APK and its
 * version file come from the bundled /lnpatch.dex and /lnpatch.info resources. Each test calls
 * init first, since the helpers read and write inside the folder init fills.
 */
package com.valrovan.fix;

import static org.junit.Assert.*;

import android.os.Build;

import com.valrovan.SdkTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LnPatchTest extends SdkTestBase {
	/**
	 * On SDK 28 with os.arch aarch64, for example, ABI is "28-aarch64" and a stored patch is named
	 * lnpatch-28-aarch64-200.apk.
	 */
	static final String ABI = Build.VERSION.SDK_INT + "-" + System.getProperty("os.arch"), PREFIX = "lnpatch-" + ABI + "-";

	@Test
	public void initExtractsBasePatchAndFailsCleanly() throws Exception {
		LnPatch.init(game);
		// ready() stays false after init here, yet the base extraction checked below still
		// happens.
		assertFalse(LnPatch.ready());
		try (ZipFile base = new ZipFile(file("lnpatch-base.apk"))) {
			assertArrayEquals(res("/lnpatch.dex"), base.getInputStream(base.getEntry("classes.dex")).readAllBytes());
		}
		assertEquals(new String(res("/lnpatch.info")), read("lnpatch-base.version"));
	}

	@Test
	public void newestPatchWinsUntilBaseChanges() throws Exception {
		LnPatch.init(game);
		write(PREFIX + "100.apk", "a");
		write(PREFIX + "200.apk", "b");
		write("lnpatch-1-other-300.apk", "c");
		LnPatch.init(game);
		// Of the two matching files the higher number, 200, wins; lnpatch-1-other-300.apk carries
		// another level and arch and is passed over.
		assertEquals(PREFIX + "200.apk", valid().getName());
		// Rewriting the version file makes it differ from the bundled info, so the next init falls
		// back to the base APK and writes the version file again.
		write("lnpatch-base.version", "older base");
		LnPatch.init(game);
		assertEquals("lnpatch-base.apk", valid().getName());
		assertEquals(new String(res("/lnpatch.info")), read("lnpatch-base.version"));
	}

	@Test
	public void loadStoresPatchWritesVersionAndReinits() throws Exception {
		LnPatch.init(game);
		LnPatch.init(game); // a later start: the base is unchanged
		write(PREFIX + "100.apk", "old");
		File patch = new File(game.getCacheDir(), "hot.apk");
		Files.write(patch.toPath(), "new".getBytes());
		// load stores the copy under PREFIX with a version suffix and removes the older 100 file,
		// leaving exactly one stored patch, which holds "new".
		LnPatch.load(game, patch, false);
		File[] stored = dir().listFiles((d, n) -> n.startsWith(PREFIX));
		assertEquals(1, stored.length);
		assertEquals("new", read(stored[0].getName()));
		String version = stored[0].getName().substring(PREFIX.length(), stored[0].getName().length() - ".apk".length());
		// The version file gains a second line: the version parsed from the stored name followed
		// by load's boolean, e.g. info + "\n" + "1234" + "false".
		assertEquals(new String(res("/lnpatch.info")) + "\n" + version + "false", read("lnpatch-base.version"));
		assertEquals(stored[0], valid());
		assertFalse(LnPatch.ready());
	}

	@Test
	public void cleanEmptiesPatchFolder() throws Exception {
		LnPatch.init(game);
		write(PREFIX + "100.apk", "a");
		LnPatch.clean(game, true);
		// clean may finish after it returns, so the empty folder is checked through await rather
		// than at once.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return dir().list().length == 0;
			}
		});
	}

	private File valid() {
		// Index 0 of findValidPatch's result is the file chosen for this ABI.
		return PatchManager.findValidPatch(game, dir(), ABI)[0];
	}

	private File dir() {
		return new File(game.getFilesDir(), "lnpatch");
	}

	private File file(String name) {
		return new File(dir(), name);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()));
	}

	private void write(String name, String text) throws Exception {
		Files.write(file(name).toPath(), text.getBytes());
	}

	/**
	 * Reads a bundled classpath resource whole, for comparison with the files init extracts.
	 */
	private static byte[] res(String name) throws Exception {
		return LnPatch.class.getResourceAsStream(name).readAllBytes();
	}
}
