/*
 * Shows an update prompt that downloads a patch through UpdateManager, shows its progress and then
 * installs the merged APK. showDiffUpdateDialog packs the MD5, patch URL, HTML remark and force
 * flag into intent extras, and onCreate reads them back, renders the text and wires both buttons.
 * The update button starts or stops UpdateManager. Its callbacks post Messages, keyed by arg1, to
 * mHandler, which moves the progress bar, resets the button on failure and rebinds the button
 * after download and after merge. mForceUpdate decides whether the exit button and the back key
 * may simply close the dialog.
 */
package com.valrovan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.app.ActivityManager;
import android.os.Build;

import com.valrovan.sdk.update.UpdateManager;
import com.valrovan.sdk.util.SdkUtil;
import com.valrovan.sdk.util.TextUtil;

/**
 * 差量更新提示框
 * 
 */
@Deprecated
public class DiffUpdateDialogActivity extends BaseActivity {

	private static final String TAG = DiffUpdateDialogActivity.class.getSimpleName();

	// 最新APK的MD5
	private static final String NEW_APK_MD5 = "new_apk_md5";

	// 差量包的下载地址
	private static final String PATCH_URL = "patch_url";

	// 更新内容，需要支持HTML标签
	private static final String REMARK = "remark";

	// 是否强制更新
	private static final String FORCE_UPDATE = "force_update";

	/**
	 * Codes travel in arg1, not in what, of messages sent from the update callbacks to mHandler;
	 * arg2 carries progress and obj carries the failure text or the merged APK path.
	 */
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_DOWNLOAD_FAIL = 2;
	private static final int MSG_DOWNLOAD_SUCC = 3;
	private static final int MSG_MERGE_SUCC = 4;

	private TextView mTitleTxt;
	private TextView mContentTxt;
	private Button mExitBtn;
	Button mUpdateBtn;
	ProgressBar mProgressBar;

	/**
	 * Read from the intent in onCreate; when true, exit leaves the whole app and back is ignored.
	 */
	boolean mForceUpdate;

	/**
	 * Starts the dialog from any context, passing every value as an intent extra under the keys
	 * above so that onCreate can read it back.
	 */
	public static void showDiffUpdateDialog(Context context, String newApkMd5, String patchUrl, String remark, boolean forceUpdate) {
		Intent intent = new Intent(context, DiffUpdateDialogActivity.class);
		intent.putExtra(NEW_APK_MD5, newApkMd5);
		intent.putExtra(PATCH_URL, patchUrl);
		intent.putExtra(REMARK, remark);
		intent.putExtra(FORCE_UPDATE, forceUpdate);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout("lnfusion_update_layout"));

		mTitleTxt = (TextView) findViewById(id("lnfusion_diffupdate_title_txt"));
		mContentTxt = (TextView) findViewById(id("lnfusion_diffupdate_content_txt"));
		mExitBtn = (Button) findViewById(id("lnfusion_diffupdate_exit_btn"));
		mUpdateBtn = (Button) findViewById(id("lnfusion_diffupdate_ok_btn"));
		mProgressBar = (ProgressBar) findViewById(id("lnfusion_diffupdate_progressbar"));

		final String newApkMd5 = getIntent().getStringExtra(NEW_APK_MD5);
		final String patchUrl = getIntent().getStringExtra(PATCH_URL);
		String remark = getIntent().getStringExtra(REMARK);
		// A missing extra defaults to a non-forced update, so the dialog can then be dismissed.
		mForceUpdate = getIntent().getBooleanExtra(FORCE_UPDATE, false);

		// The remark and the progress bar start hidden. The remark appears only when a non-empty
		// remark is supplied, and the progress bar only after the update button is pressed.
		mContentTxt.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		String title = string("lnfusion_update_notice");

		mTitleTxt.setText(title);
		if (!TextUtil.isEmpty(remark)) {
			mContentTxt.setMovementMethod(LinkMovementMethod.getInstance());
			mContentTxt.setVisibility(View.VISIBLE);
			mContentTxt.setText(Html.fromHtml(remark));
		}

		// The title resource is parsed as HTML; LinkMovementMethod makes any links in it
		// clickable, as it does for the remark.
		if (!TextUtil.isEmpty(title)) {
			mTitleTxt.setMovementMethod(LinkMovementMethod.getInstance());
			mTitleTxt.setText(Html.fromHtml(title));
		}

		mExitBtn.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// For a forced update on an SDK above ECLAIR_MR1, the user is sent to the home
				// screen and the process ends with System.exit; on older SDKs restartPackage is
				// used. A non-forced update only closes this dialog.
				if (mForceUpdate) {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						System.exit(0);
					} else {
						ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						activityManager.restartPackage(getPackageName());
					}
				} else {
					finish();
				}
			}
		});

		mUpdateBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				// The button toggles. While a download runs, a press stops it and restores the
				// label; otherwise the label becomes "pause" and a download starts. Either way the
				// progress bar is shown.
				if (UpdateManager.getInstance().isRunning()) {
					hideUpdateProgress();
				} else {
					mUpdateBtn.setText(string("lnfusion_update_pause"));
					UpdateManager.getInstance().start(DiffUpdateDialogActivity.this, patchUrl, newApkMd5, new UpdateManager.Callback() {

						@Override
						public void onProgress(int progress) {
							// Each callback only wraps its data in a Message, so every view change
							// happens in mHandler.handleMessage.
							Message message = new Message();
							message.arg1 = MSG_UPDATE_PROGRESS;
							message.arg2 = progress;
							mHandler.sendMessage(message);
						}

						@Override
						public void onFailure(String failureMessage) {
							Message message = new Message();
							message.arg1 = MSG_DOWNLOAD_FAIL;
							message.obj = failureMessage;
							mHandler.sendMessage(message);
						}

						@Override
						public void onDownloadSuccess() {
							Message message = new Message();
							message.arg1 = MSG_DOWNLOAD_SUCC;
							mHandler.sendMessage(message);
						}

						@Override
						public void onMergeSuccess(final String newApkPath) {
							Message message = new Message();
							message.arg1 = MSG_MERGE_SUCC;
							message.obj = newApkPath;
							mHandler.sendMessage(message);
						}

					});
				}
			}
		});
	}

	/**
	 * The no-arg Handler binds to the looper of the thread that constructs the activity. It
	 * dispatches on msg.arg1.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_UPDATE_PROGRESS:
				int progress = msg.arg2;
				if (mProgressBar != null) {
					mProgressBar.setProgress(progress);
				}
				break;
			// On failure the manager is stopped, the label is reset to "submit" and the failure
			// text is toasted.
			case MSG_DOWNLOAD_FAIL:
				hideUpdateProgress();
				Toast.makeText(DiffUpdateDialogActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			// After download, the listener is replaced, so further presses only show a toast and
			// the download can no longer be paused or restarted.
			case MSG_DOWNLOAD_SUCC:
				mUpdateBtn.setText(string("lnfusion_update_prepare_title"));
				mUpdateBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(DiffUpdateDialogActivity.this, string("lnfusion_update_prepare"), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			// After merge, installation starts at once, and the button is rebound to start it
			// again with the same path if the user backs out of the installer.
			case MSG_MERGE_SUCC:
				final String newApkPath = (String) msg.obj;
				SdkUtil.installApk(DiffUpdateDialogActivity.this, newApkPath);
				mUpdateBtn.setText(string("lnfusion_update_start"));
				mUpdateBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SdkUtil.installApk(DiffUpdateDialogActivity.this, newApkPath);
					}
				});
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// While the update is forced, the back key is swallowed.
		if (!mForceUpdate) {
			super.onBackPressed();
		}
	}

	/**
	 * Shared by the update button and the failure case. It stops the manager and restores the
	 * label but leaves the progress bar visible.
	 */
	final void hideUpdateProgress() {
		UpdateManager.getInstance().stop();
		mUpdateBtn.setText(string("lnfusion_update_submit"));
	}
}
