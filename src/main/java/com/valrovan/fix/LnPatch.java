/*
 * Loads a patch file over the running app: its dex elements are joined to the app's class loader,
 * and its assets become a separate Resources object handed to LnPatchContext. init picks the file,
 * either the one given or the one PatchManager finds in the patch directory. It sets a volatile
 * ready flag only when every step has finished. load and clean hand PatchManager's runnables to
 * run, which executes them on a new thread or on the caller's.
 */
package com.valrovan.fix;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * 
 * <b>补丁入口类</b>
 * 
 */
public class LnPatch {
	private static final String TAG = "ln-LnPatch";
	/**
	 * Joins the API level and the os.arch property; for example, 30 and aarch64 give 30-aarch64.
	 * It names copied patches and is passed to findValidPatch.
	 */
	private static final String SDK_ABI = Build.VERSION.SDK_INT + "-" + System.getProperty("os.arch");
	private static volatile boolean sReady = false;

	public static void init(Context context) {
		init(context, null);
	}

	/**
	 * Loads the given patch, or (when null or missing) the valid one in the patch directory, over
	 * the app's code and resources. ready() tells whether it all succeeded.
	 */
	public static void init(Context context, File patch) {
		// Cleared first, so a failed or skipped init leaves ready() false.
		sReady = false;
		try {
			Application app = (Application) context.getApplicationContext();
			File patchDir = LnPatchContext.getPatchDir(app);
			File[] files;
			if (patch != null && patch.exists()) {
				// A given patch serves as both the dex file and the resource file.
				files = new File[] { patch, patch };
			} else {
				PatchManager.checkBaseChanged(app);
				PatchManager.tryLoadBase(app, PatchManager.sBaseChanged);
				files = PatchManager.findValidPatch(app, patchDir, SDK_ABI);
			}
			// A null result means there is no patch to load, and ready() stays false.
			if (files == null) {
				return;
			}
			loadDex(app, files[0]);
			Resources resources = loadResources(app, files[1]);
			// A missing version file gives null, which is stored as an empty string.
			String version = LnPatchUtil.fileRead(new File(patchDir, PatchManager.BASE_VERSION));
			LnPatchContext.setPatchInfo(app.getPackageName(), version == null ? "" : version.trim(),
					resources, files[1].getAbsolutePath());
			sReady = true;
		} catch (Throwable e) {
			Log.w(TAG, "Patch not loaded: " + e);
		}
	}

	public static void deInit() {
		// Clears only the flag; dex elements and resources already loaded stay in place.
		sReady = false;
	}

	public static boolean ready() {
		return sReady;
	}

	/**
	 * Copies the patch into the patch directory and loads it from there.
	 */
	public static void load(Context context, File patch, boolean async) {
		File dest = new File(LnPatchContext.getPatchDir(context),
				PatchManager.PATCH_PREFIX + SDK_ABI + "-" + System.currentTimeMillis() + ".apk");
		// If the copy fails, nothing is loaded and the caller is not told.
		if (LnPatchUtil.fileCopy(patch, dest)) {
			run(PatchManager.load(context, dest), async);
		}
	}

	public static void clean(Context context, boolean async) {
		run(PatchManager.clean(context), async);
	}

	private static void run(Runnable runnable, boolean async) {
		if (async) {
			new Thread(runnable).start();
		} else {
			runnable.run();
		}
	}

	// Puts the dex elements of the patch in front of the app class loader's own.
	private static void loadDex(Application app, File dex) throws Exception {
		ClassLoader loader = app.getClassLoader();
		Object pathList = LnPatchUtil.findField(loader, "pathList").get(loader);
		File optDir = app.getDir(PatchManager.DIR_DEX, Context.MODE_PRIVATE);
		DexClassLoader dexLoader = new DexClassLoader(dex.getAbsolutePath(), optDir.getAbsolutePath(), null, loader);
		Object dexPathList = LnPatchUtil.findField(dexLoader, "pathList").get(dexLoader);
		Object[] elements = (Object[]) LnPatchUtil.findField(dexPathList, "dexElements").get(dexPathList);
		LnPatchUtil.expandFieldArray(pathList, "dexElements", elements);
	}

	private static Resources loadResources(Application app, File res) throws Exception {
		AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
		Object cookie = LnPatchUtil.findMethod(assets, "addAssetPath", String.class).invoke(assets, res.getAbsolutePath());
		if (Integer.valueOf(0).equals(cookie)) {
			throw new IllegalStateException("Cannot add asset path " + res);
		}
		Resources base = app.getResources();
		return new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
	}
}
