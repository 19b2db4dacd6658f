/*
 * Manages patch files in the lnpatch directory. tryLoadBase writes the bundled /lnpatch.dex into a
 * zip as the base patch and copies /lnpatch.info beside it. checkBaseChanged compares that info
 * with the stored copy and sets sBaseChanged, which findValidPatch and load then read to choose
 * between patch apks and the base. load, clear and clean return Runnables that delete files,
 * rewrite or keep the version file and re-run LnPatch initialization. Because sBaseChanged starts
 * false, it only reflects the current bundle after checkBaseChanged has run.
 */
package com.valrovan.fix;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 
 * <b>补丁管理类</b>
 * 
 */
public class PatchManager {
	private static final String TAG = "ln-PatchManager";

	protected static final int PATCH_LIMIT = 3;
	protected static final String PATCH_PREFIX = "lnpatch-";
	protected static final String BASE_PATCH = PATCH_PREFIX + "base.apk";
	protected static final String BASE_VERSION = PATCH_PREFIX + "base.version";
	protected static final String DIR_DEX = "lnpatch";

	/**
	 * Set only by checkBaseChanged. While it is false, findValidPatch and load consider matching
	 * patch apks; while it is true, those apks are ignored or deleted.
	 */
	protected static boolean sBaseChanged = false;

	protected static boolean tryLoadBase(Application application, boolean reload) {
		File baseDir = LnPatchContext.getPatchDir(application);
		File baseFile = new File(baseDir, BASE_PATCH);
		File baseVersion = new File(baseDir, BASE_VERSION);
		// Rebuilds when either file is missing or reload is set; both files are deleted first, so
		// a half-written pair from an earlier run is never reused.
		if (baseFile.exists() == false || baseVersion.exists() == false
				|| reload) {
			baseFile.delete();
			baseVersion.delete();
			Log.i(TAG, "Reloading base patch");
			try {
				baseFile.createNewFile();
			} catch (IOException e) {
			}
			InputStream inStream = null;
			ZipOutputStream outZip = null;
			try {
				inStream = LnPatch.class.getResourceAsStream("/lnpatch.dex");
				if (inStream == null) {
					throw new IOException("Cannot get stream from lnpatch.dex");
				}
				outZip = new ZipOutputStream(new FileOutputStream(baseFile));
				// The dex is stored as classes.dex inside a zip, giving the base file the layout
				// of an apk.
				outZip.putNextEntry(new ZipEntry("classes.dex"));
				byte[] buffer = new byte[1024];
				int got_bytes = 0;
				while ((got_bytes = inStream.read(buffer)) > 0) {
					outZip.write(buffer, 0, got_bytes);
				}
				outZip.closeEntry();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure both files are removed, so the exists checks below and in
				// findValidPatch never see a partial base.
				Log.w(TAG, "Base patch miss");
				baseFile.delete();
				baseVersion.delete();
				return false;
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
				if (outZip != null) {
					try {
						outZip.close();
					} catch (IOException e) {
					}
				}
			}
			try {
				baseVersion.createNewFile();
			} catch (IOException e) {
			}

			{
				inStream = null;
				FileOutputStream out = null;
				try {
					inStream = LnPatch.class.getResourceAsStream("/lnpatch.info");
					if (inStream == null) {
						throw new IOException("Cannot get stream from lnpatch.info");
					}
					out = new FileOutputStream(baseVersion);
					byte[] buffer = new byte[1024];
					int got_bytes = 0;
					while ((got_bytes = inStream.read(buffer)) > 0) {
						out.write(buffer, 0, got_bytes);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.w(TAG, "Base version miss");
					baseFile.delete();
					baseVersion.delete();
					return false;
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		// Also reached when no rebuild was needed; success only means both files exist.
		if (baseFile.exists() && baseVersion.exists()) {
			Log.i(TAG, "Base patch loaded: " + LnPatchUtil.fileRead(baseVersion));
			return true;
		}
		Log.w(TAG, "Base patch miss: " + baseFile.getName());
		return false;
	}

	protected static boolean checkBaseChanged(Application application) {
		String new_base = null;
		{
			InputStream inStream = null;
			BufferedReader reader = null;
			try {
				inStream = LnPatch.class.getResourceAsStream("/lnpatch.info");
				reader = new BufferedReader(new InputStreamReader(inStream));
				StringBuffer sb = new StringBuffer();
				String s = null;

				while ((s = reader.readLine()) != null) {
					sb.append(s).append("\n");
				}
				// Trimmed so that trailing newlines, whether added while joining lines here or
				// present in the stored copy, do not count as a change.
				new_base = sb.toString().trim();
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "Base patch has changed");
				sBaseChanged = true;
				return true;
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		String old_base = null;
		File baseDir = LnPatchContext.getPatchDir(application);
		File baseVersion = new File(baseDir, BASE_VERSION);
		if (baseVersion.exists()) {
			old_base = LnPatchUtil.fileRead(baseVersion).trim();
		}
		// old_base is null when no version file exists, so equals returns false and the base
		// counts as changed.
		if (new_base.equals(old_base)) {
			sBaseChanged = false;
			return false;
		}
		sBaseChanged = true;
		Log.i(TAG, "Base patch has changed");
		return true;
	}

	protected static File[] findValidPatch(Context context, File baseDir, String SDK_ABI) {
		File patch = null;
		if (sBaseChanged == false) {
			// The prefix carries the SDK level and CPU architecture, so patches for another device
			// are skipped. Among the matches, the name greatest by String.compareTo wins, e.g.
			// "...-b.apk" beats "...-a.apk".
			for (File file : baseDir.listFiles()) {
				String prefix = PATCH_PREFIX + SDK_ABI + "-";
				if (file.getName().endsWith(".apk") == false
						|| file.getName().startsWith(prefix) == false) {
					continue;
				}
				if (patch == null) {
					patch = file;
				} else if (file.getName().compareTo(patch.getName()) > 0) {
					patch = file;
				}
				Log.i(TAG, "Patch found: " + file.getName());
			}
		}
		File resfile = patch;
		// Without a patch apk, the base zip supplies code and the installed app's source dir
		// supplies resources; null means neither a patch nor the base exists.
		if (resfile == null) {
			resfile = new File(baseDir, BASE_PATCH);
			if (resfile.exists() == false) {
				return null;
			}
			patch = new File(LnPatchUtil.getSourceDir(context));
		}
		Log.i(TAG, String.format("Patch accepted: [Dex=%s, Res=%s]", resfile, patch));
		// Index 0 is the code file and index 1 the resource file.
		return new File[] { resfile, patch };
	}

	protected static Runnable load(final Context appContext, final File apkPath) {
		return new Runnable() {
			@Override
			public void run() {
				File baseDir = LnPatchContext.getPatchDir(appContext);
				File version = new File(baseDir, BASE_VERSION);
				String currentVersion;
				if(version.exists()) {
					currentVersion = LnPatchUtil.fileRead(version);
				} else {
					currentVersion = "2010-1-1\nbase version";
				}

				String SDK_ABI = android.os.Build.VERSION.SDK_INT + "-" + System.getProperty("os.arch");
				if (sBaseChanged == false) {
					// Deletes same-prefix patch apks whose names sort below the new one, keeping
					// it and any newer ones; when the base has changed, every apk is removed
					// instead.
					for (File file : baseDir.listFiles()) {
						String prefix = PATCH_PREFIX + SDK_ABI + "-";
						if (file.getName().endsWith(".apk")
								&& file.getName().startsWith(prefix)
								&& file.getName().compareTo(apkPath.getName()) < 0) {
							file.delete();
						}
					}
				} else {
					for (File file : baseDir.listFiles()) {
						if (file.getName().endsWith(".apk")) {
							file.delete();
						}
					}
				}
				// Strips the prefix and extension, e.g. "lnpatch-23-aarch64-7.apk" with SDK_ABI
				// "23-aarch64" gives "7".
				String versionName = apkPath.getName()
						.replace(PATCH_PREFIX + SDK_ABI + "-", "").replace(".apk", "");
				version.delete();
				try {
					version.createNewFile();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(version);
						// Appends the version name, followed directly by the sBaseChanged flag, to
						// the previous version text.
						out.write((currentVersion + "\n" + versionName + PatchManager.sBaseChanged).getBytes());
					} finally {
						if (out != null) {
							out.close();
						}
					}
				} catch (IOException e) {
					// If writing fails, the version file is removed rather than left partly
					// written.
					version.delete();
					e.printStackTrace();
				}
				LnPatch.deInit();
				LnPatch.init(appContext, apkPath);
				// Resets to the installed app only when the re-init failed, so the patch info it
				// set stays.
				if (!LnPatch.ready()) {
					LnPatchContext.setDefault(
							((Application) appContext.getApplicationContext()));
				}
			}
		};
	}

	protected static Runnable clear(final Context appContext) {
		return new Runnable() {
			@Override
			public void run() {
				File baseDir = LnPatchContext.getPatchDir(appContext);
				for (File file : baseDir.listFiles()) {
					// Keeps the base version file but deletes every other lnpatch- file, the base
					// apk included, since BASE_PATCH starts with the same prefix.
					if (file.getName().equals(BASE_VERSION) == false
							&& file.getName().startsWith(PATCH_PREFIX)) {
						file.delete();
					}
				}

				// Re-initialization without a patch and the context reset happen only when LnPatch
				// reports ready; otherwise only the files are removed.
				if (LnPatch.ready()) {
					LnPatch.deInit();
					LnPatch.init(appContext);
					LnPatchContext.setDefault(
							((Application) appContext.getApplicationContext()));
				}
			}
		};
	}

	protected static Runnable clean(final Context appContext) {
		return new Runnable() {
			@Override
			public void run() {
				File baseDir = LnPatchContext.getPatchDir(appContext);
				// Removes every file in the directory, including the base patch and its version
				// file.
				for (File file : baseDir.listFiles()) {
					file.delete();
				}

				if (LnPatch.ready()) {
					LnPatch.deInit();
					LnPatch.init(appContext);
					LnPatchContext.setDefault(
							((Application) appContext.getApplicationContext()));
				}
			}
		};
	}
}
