// Stand-in for the maker's official sign-in and billing SDK: its patch settings (logged only).
package com.valrovan.official.patch;

import android.content.res.Resources;
import android.util.Log;

public class PatchConfig {

	public static void configure(String packageName, String version, Resources resources, boolean hasPatch, String codePath) {
		Log.d("OfficialApi", "patch config: " + packageName + " " + version + " hasPatch=" + hasPatch + " " + codePath);
	}
}
