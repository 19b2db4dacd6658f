/*
 * One shared instance resolves resource ids by name and type in the app's own package. init must
 * run first, since lookups use the stored application context.
 */
package com.valrovan.sdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the application's package.
 */
public class ResourceUtil {
	private static final ResourceUtil INSTANCE = new ResourceUtil();
	private Context context;

	public static ResourceUtil getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}

	public Context getContext() {
		return context;
	}

	public int getStringId(String name) {
		return id(name, "string");
	}

	public int getLayoutId(String name) {
		return id(name, "layout");
	}

	public int getViewId(String name) {
		return id(name, "id");
	}

	private int id(String name, String type) {
		// getIdentifier returns 0 when no resource matches.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
