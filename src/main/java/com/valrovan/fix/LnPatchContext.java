/*
 * Holds process-wide patch state in static fields. setDefault points this state at the installed
 * app with a fresh Resources copy. setPatchInfo swaps in a patch's package name, version,
 * resources and code path and marks a patch as present. The getters fill any still-null name, path
 * or resources lazily from the caller's Context.
 */
package com.valrovan.fix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * 
 * <b>补丁相关信息类</b>
 * 
 */
public class LnPatchContext {
	protected static Resources resources = null;
	protected static String version = "";
	protected static boolean hasPatch = false;

	protected static String codePath;
	protected static String packageName;

	/**
	 * Returns the "lnpatch" folder under the app's internal files directory, creating it on first
	 * call so later listFiles calls and file writes have a parent.
	 */
	protected static File getPatchDir(Context context) {
		File patchDir = new File(context.getFilesDir(), "lnpatch");
		if (!patchDir.exists()) {
			patchDir.mkdirs();
		}
		return patchDir;
	}

	protected static void setDefault(Application application) {
		packageName = application.getPackageName();
		version = "";
		// Builds a separate Resources over the base assets with copied metrics and configuration,
		// so later changes made through this object leave the app's own Resources untouched.
		Resources baseRes = application.getBaseContext().getResources();
		DisplayMetrics dm = new DisplayMetrics();
		dm.setTo(baseRes.getDisplayMetrics());
		Configuration config = new Configuration(baseRes.getConfiguration());
		resources = new Resources(baseRes.getAssets(), dm, config);
		hasPatch = false;
		codePath = application.getPackageCodePath();
	}

	protected static void setPatchInfo(String packageName, String version,
			Resources resources, String codePath) {
		LnPatchContext.packageName = packageName;
		LnPatchContext.version = version;
		LnPatchContext.resources = resources;
		LnPatchContext.hasPatch = true;
		LnPatchContext.codePath = codePath;
	}

	/**
	 * Builds resources from the caller's context only when neither setDefault nor setPatchInfo has
	 * run yet; later calls reuse the same object.
	 */
	public static Resources getResources(Context context) {
		if (resources == null) {
			Resources baseRes = context.getResources();
			DisplayMetrics dm = new DisplayMetrics();
			dm.setTo(baseRes.getDisplayMetrics());
			Configuration config = new Configuration(baseRes.getConfiguration());
			resources = new Resources(baseRes.getAssets(), dm, config);
		}
		return resources;
	}

	public static boolean hasPatch() {
		return hasPatch;
	}

	public static String getVersion() {
		return version;
	}

	public static String getPackageName(Context context) {
		if (packageName == null) {
			packageName = context.getPackageName();
		}
		return packageName;
	}

	public static String getCodePath(Context context) {
		if (codePath == null) {
			codePath = context.getPackageCodePath();
		}
		return codePath;
	}
}
