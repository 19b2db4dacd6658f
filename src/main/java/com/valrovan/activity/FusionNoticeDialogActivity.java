/*
 * Shows a notice in its own screen and tells one waiting listener when the screen is closed. start
 * keeps the listener in a static field because the new instance receives only the intent. Both the
 * close button and back lead to close, which hands that listener its single onClose.
 */
package com.valrovan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.sdk.util.TextUtil;

/**
 * 公告提示框: shows the notice text; closing it (button or back) tells the listener.
 */
public class FusionNoticeDialogActivity extends BaseActivity {

	private static final String EXTRA_NOTICE = "extra_notice";

	/**
	 * Only one listener is held: a second start before the screen closes replaces the first, which
	 * then never hears onClose.
	 */
	private static OnNoticeListener sListener;

	private TextView mNoticeTxt;
	private Button mCloseBtn;

	public interface OnNoticeListener {
		void onClose();
	}

	public static void start(Context context, String notice, OnNoticeListener listener) {
		// When TextUtil.isEmpty reports the notice empty, no screen opens and the listener is told
		// of the close at once, so the caller's flow goes on.
		if (TextUtil.isEmpty(notice)) {
			if (listener != null) {
				listener.onClose();
			}
			return;
		}
		sListener = listener;
		Intent intent = new Intent(context, FusionNoticeDialogActivity.class);
		intent.putExtra(EXTRA_NOTICE, notice);
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// Activity.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout("lnfusion_notice_layout"));

		mNoticeTxt = (TextView) findViewById(id("lnfusion_notice_txt"));
		mCloseBtn = (Button) findViewById(id("lnfusion_notice_close_btn"));

		mNoticeTxt.setMovementMethod(new ScrollingMovementMethod());
		mNoticeTxt.setText(getIntent().getStringExtra(EXTRA_NOTICE));
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	public void onBackPressed() {
		close();
	}

	// The listener is taken once, so it runs a single time however the screen closes.
	final void close() {
		OnNoticeListener listener = sListener;
		sListener = null;
		finish();
		if (listener != null) {
			listener.onClose();
		}
	}
}
