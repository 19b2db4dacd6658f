package com.valrovan.activity;

import android.app.Activity;
import android.os.Bundle;

import com.valrovan.sdk.util.ResourceUtil;

/**
 * Base of the SDK screens: looks layouts, views and strings up by name through ResourceUtil.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ResourceUtil.getInstance().init(this);
		super.onCreate(savedInstanceState);
	}

	protected int layout(String name) {
		return ResourceUtil.getInstance().getLayoutId(name);
	}

	protected int id(String name) {
		return ResourceUtil.getInstance().getViewId(name);
	}

	protected String string(String name) {
		return getString(ResourceUtil.getInstance().getStringId(name));
	}
}
