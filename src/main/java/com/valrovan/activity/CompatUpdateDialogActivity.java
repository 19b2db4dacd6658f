/*
 * Shows the SDK's update prompts as an activity in one of three modes chosen by its launcher:
 * confirm, update progress or install. The static launchers pack the mode, texts, force flag and a
 * URL or file path into intent extras. onCreate reads these back, renders the title and content as
 * HTML and hands off to that mode's setup method. Confirm and install wire two buttons to the
 * shared AppCompatUpdateManager singleton and SdkUtil. Update mode registers a state listener with
 * the manager and redraws the buttons, notice and progress on the UI thread whenever the manager
 * reports a state or download progress, finishing itself on STATE_RESTART for the update types it
 * handles.
 */
package com.valrovan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrovan.sdk.update.AppCompatUpdateManager;
import com.valrovan.sdk.util.SdkUtil;
import com.valrovan.sdk.util.TextUtil;

public class CompatUpdateDialogActivity extends BaseActivity {
    private TextView mTitleTxt;
    private WebView mContentWeb;
    private TextView mContentTxt;
    ProgressBar mProgressBar;
    TextView mProgressTxt;
    private LinearLayout mControlLayout;
    private Button mNoBtn, mYesBtn;
    private TextView mNoticeTxt;
    /**
     * Compared with equals against the manager's type constants. Only the update and confirm
     * launchers set it, so it is null in install mode, where no code reads it.
     */
    String mUpdateType;
    private String mDialogType;
    private String mTitle;
    private String mContent;
    /**
     * Defaults to false when the extra is absent. When true, back is swallowed and the no button
     * in confirm and install modes exits the app instead of closing.
     */
    boolean mForceUpdate;
    /**
     * When null or empty, the diff and full handlers hide the yes button in the downloaded and
     * installed states.
     */
    String mBrowserUrl;
    /**
     * Only the install launcher sets it; it is passed unchanged to SdkUtil.installApk.
     */
    String mPath;
    /**
     * Fetched in onCreate before any mode setup runs, because every button and listener below goes
     * through it.
     */
    AppCompatUpdateManager mManager;

    /**
     * Keys shared by the launchers and onCreate; renaming one on only one side leaves the field
     * null, or false for the force flag.
     */
    private static final String EXTRA_DIALOG_TYPE = "extra_dialog_type";
    private static final String EXTRA_UPDATE_TYPE = "extra_update_type";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_CONTENT = "extra_content";
    private static final String EXTRA_URL = "extra_url";
    private static final String EXTRA_PATH = "extra_path";
    private static final String EXTRA_FORCE_UPDATE = "force_update";

    /**
     * Update mode draws the screen from the manager's reported state instead of fixed buttons.
     */
    public static void showUpdateDialog(Context context, String updateType, String title, String content, boolean forceUpdate, String url) {
        Intent i = new Intent(context, CompatUpdateDialogActivity.class);
        i.putExtra(EXTRA_DIALOG_TYPE, "update");
        i.putExtra(EXTRA_UPDATE_TYPE, updateType);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_CONTENT, content);
        i.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
        i.putExtra(EXTRA_URL, url);
        context.startActivity(i);
    }

    /**
     * Carries the same extras as update mode, but the yes action is picked once from the update
     * type instead of following state changes.
     */
    public static void showConfirmDialog(Context context, String updateType, String title, String content, boolean forceUpdate, String url) {
        Intent i = new Intent(context, CompatUpdateDialogActivity.class);
        i.putExtra(EXTRA_DIALOG_TYPE, "confirm");
        i.putExtra(EXTRA_UPDATE_TYPE, updateType);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_CONTENT, content);
        i.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
        i.putExtra(EXTRA_URL, url);
        context.startActivity(i);
    }

    /**
     * Sends a file path instead of an update type and URL.
     */
    public static void showInstallDialog(Context context, String title, String content, boolean forceUpdate, String path) {
        Intent i = new Intent(context, CompatUpdateDialogActivity.class);
        i.putExtra(EXTRA_DIALOG_TYPE, "install");
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_CONTENT, content);
        i.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
        i.putExtra(EXTRA_PATH, path);
        context.startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // With a forced update a back press does nothing, so the dialog's buttons are the only way
        // out.
        if (!mForceUpdate) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout("lnfusion_compatupdate_layout"));

        mTitleTxt = (TextView) findViewById(id("lnfusion_update_title_txt"));
        mContentWeb = (WebView) findViewById(id("lnfusion_update_content_web"));
        mContentTxt = (TextView) findViewById(id("lnfusion_update_content_txt"));
        mProgressBar = (ProgressBar) findViewById(id("lnfusion_update_progressbar"));
        mProgressTxt = (TextView) findViewById(id("lnfusion_update_progress_txt"));
        mControlLayout = (LinearLayout) findViewById(id("lnfusion_update_control_layout"));
        mNoBtn = (Button) findViewById(id("lnfusion_update_no_btn"));
        mYesBtn = (Button) findViewById(id("lnfusion_update_yes_btn"));
        mNoticeTxt = (TextView) findViewById(id("lnfusion_update_notice_txt"));

        // Baseline before the mode is chosen: title, content text and the control row show, while
        // progress, notice and web view are hidden. Each mode then shows what it needs.
        mContentWeb.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mProgressTxt.setVisibility(View.GONE);
        mControlLayout.setVisibility(View.VISIBLE);
        mNoticeTxt.setVisibility(View.GONE);


        mDialogType = getIntent().getStringExtra(EXTRA_DIALOG_TYPE);
        mUpdateType = getIntent().getStringExtra(EXTRA_UPDATE_TYPE);
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mContent = getIntent().getStringExtra(EXTRA_CONTENT);
        mForceUpdate = getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE, false);
        mBrowserUrl = getIntent().getStringExtra(EXTRA_URL);
        mPath = getIntent().getStringExtra(EXTRA_PATH);

        mManager = AppCompatUpdateManager.getInstance();

        // The title is parsed as HTML and given a link movement method so anchors in it can be
        // tapped. A null or empty title falls back to the string resource.
        if (!TextUtil.isEmpty(mTitle)) {
            mTitleTxt.setMovementMethod(LinkMovementMethod.getInstance());

            mTitleTxt.setText(Html.fromHtml(mTitle));
        } else {
            mTitleTxt.setText(string("lnfusion_update_title"));
        }
        // An empty or null content leaves the content view untouched.
        if (!TextUtil.isEmpty(mContent)) {
            mContentTxt.setMovementMethod(LinkMovementMethod.getInstance());

            mContentTxt.setText(Html.fromHtml(mContent));
        }

        // The literal sits on the left, so a null mode matches nothing. An unknown or missing mode
        // keeps the baseline layout, whose buttons have no listeners.
        if ("confirm".equals(mDialogType)) {
            showConfirm();
        } else if ("update".equals(mDialogType)) {
            showUpdate();
        } else if ("install".equals(mDialogType)) {
            showInstall();
        }
    }
    /**
     * Yes passes the saved path to SdkUtil.installApk and leaves the dialog open, so install can
     * be started again.
     */
    private void showInstall() {
        mProgressBar.setVisibility(View.GONE);
        mProgressTxt.setVisibility(View.GONE);
        mNoticeTxt.setVisibility(View.GONE);
        mYesBtn.setVisibility(View.VISIBLE);
        mYesBtn.setText(string("lnfusion_update_install"));
        mYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkUtil.installApk(CompatUpdateDialogActivity.this, mPath);
            }
        });
        mNoBtn.setVisibility(View.VISIBLE);
        mNoBtn.setText(mForceUpdate ? string("lnfusion_update_exit") : string("lnfusion_update_cancel"));
        mNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not forced this only finishes, without changing the manager state the way
                // the confirm dialog's no button does.
                if (mForceUpdate)
                    SdkUtil.exitApp(getApplicationContext());
                else
                    finish();
            }
        });
    }

    /**
     * No state listener is registered here, so later manager state changes do not redraw this
     * screen.
     */
    private void showConfirm() {
        mProgressBar.setVisibility(View.GONE);
        mProgressTxt.setVisibility(View.GONE);
        mNoticeTxt.setVisibility(View.GONE);
        mYesBtn.setVisibility(View.VISIBLE);
        mNoBtn.setVisibility(View.VISIBLE);

        mYesBtn.setText(string("lnfusion_update_submit"));
        mNoBtn.setText(mForceUpdate ? string("lnfusion_update_exit") : string("lnfusion_update_cancel"));

        mNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mForceUpdate)
                    SdkUtil.exitApp(getApplicationContext());
                else {
                    // Declining moves the manager to STATE_RESTART, the same state that makes the
                    // update handlers close the dialog and ask for the next one.
                    mManager.setState(AppCompatUpdateManager.STATE_RESTART);
                    finish();
                }
            }
        });
        mYesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes depends on the update type: "2" downloads the diff patch and closes, "3"
                // downloads the full package, closes and lets the manager open a follow-up dialog,
                // "4" opens the browser URL and keeps the dialog open. Other types do nothing here.
                if (mUpdateType.equals(AppCompatUpdateManager.TYPE_INSTALL_CONFIRM)) {
                    mManager.getUpdateTask().downloadPatch();
                    finish();
                } else if (mUpdateType.equals(AppCompatUpdateManager.TYPE_INSTALL)) {
                    mManager.getUpdateTask().downloadSource();
                    finish();
                    // finish only schedules teardown, so this activity can still serve as the
                    // context when the manager opens the follow-up dialog right after.
                    AppCompatUpdateManager.getInstance().showUpdateDialogIfNeeded(CompatUpdateDialogActivity.this);
                } else if (mUpdateType.equals(AppCompatUpdateManager.TYPE_FORCE_CONFIRM)) {
                    // This branch does not finish, so the dialog is still shown after the browser
                    // returns; with a forced update back stays blocked.
                    mManager.getUpdateTask().openUrl(mBrowserUrl);
                }
            }
        });
    }

    /**
     * The listener is registered and then fed the manager's current state at once. This way the
     * screen matches a download already under way instead of waiting for the next change.
     */
    private void showUpdate() {
        AppCompatUpdateManager.StateListener stateListener = new AppCompatUpdateManager.StateListener() {
            @Override
            public void onStateChanged(final int state) {
                // Views may only be touched on the UI thread. runOnUiThread posts there, or runs
                // at once when already on it, as with the direct call at the end of showUpdate.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other update type ignores state changes and keeps the layout it has.
                        if (mUpdateType.equals(AppCompatUpdateManager.TYPE_RESTART)) {
                            selectPatchState(state);
                        } else if (mUpdateType.equals(AppCompatUpdateManager.TYPE_INSTALL_CONFIRM)) {
                            selectDiffState(state);
                        } else if (mUpdateType.equals(AppCompatUpdateManager.TYPE_INSTALL)) {
                            selectFullState(state);
                        }
                    }
                });
            }

            @Override
            public void onDownloadProgress(final long current, final long total) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Float division avoids integer truncation to zero. For example, current
                        // 512 of total 2048 gives 0.25, so the bar gets 250, in thousandths, and
                        // the text reads "25%".
                        mProgressBar.setProgress((int) ((float) current / total * 1000));
                        mProgressTxt.setText((int) ((float) current / total * 100) + "%");
                    }
                });
            }
        };
        mManager.setStateListener(stateListener);
        stateListener.onStateChanged(mManager.getState());
    }

    /**
     * Handles errors, the downloaded and installed states, and restart. Any other state leaves the
     * layout as it was.
     */
    final void selectPatchState(int state) {
        if (selectCommonState(state)) {
            return;
        }

        switch (state) {
            // During STATE_DOWNLOADED and STATE_INSTALLED both buttons are hidden, so the patch
            // update cannot be cancelled or left from here.
            case AppCompatUpdateManager.STATE_DOWNLOADED:
            case AppCompatUpdateManager.STATE_INSTALLED: {
                mYesBtn.setVisibility(View.GONE);
                mNoBtn.setVisibility(View.GONE);
                mNoticeTxt.setVisibility(View.VISIBLE);
                mNoticeTxt.setText(string("lnfusion_update_updating"));
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressTxt.setVisibility(View.VISIBLE);
                break;
            }
            // STATE_RESTART ends this dialog after asking the manager for any further dialog.
            case AppCompatUpdateManager.STATE_RESTART: {
                // Passes the application context here, while the diff and full handlers pass the
                // activity.
                mManager.showUpdateDialogIfNeeded(getApplicationContext());
                finish();
                break;
            }
        }
    }

    /**
     * For every non-error state this shows progress and turns the no button into an unconditional
     * exit, whatever mForceUpdate says. The yes button is only changed in the downloaded,
     * installed and restart states.
     */
    final void selectDiffState(int state) {
        if (selectCommonState(state)) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressTxt.setVisibility(View.VISIBLE);
        mNoticeTxt.setVisibility(View.GONE);
        mNoBtn.setVisibility(View.VISIBLE);

        mNoBtn.setText(string("lnfusion_update_exit"));
        mNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkUtil.exitApp(CompatUpdateDialogActivity.this);
            }
        });
        switch (state) {
            case AppCompatUpdateManager.STATE_DOWNLOADED:
            case AppCompatUpdateManager.STATE_INSTALLED: {
                // An empty URL hides yes. Otherwise yes opens the URL to get the full package and
                // keeps the dialog open.
                if (TextUtil.isEmpty(mBrowserUrl)) {
                    mYesBtn.setVisibility(View.GONE);
                } else {
                    mYesBtn.setVisibility(View.VISIBLE);
                    mYesBtn.setText(string("lnfusion_update_downloadfull"));
                    mYesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mManager.getUpdateTask().openUrl(mBrowserUrl);
                        }
                    });
                }
                break;
            }
            case AppCompatUpdateManager.STATE_RESTART: {
                // The manager is asked for the next dialog before this one finishes.
                mManager.showUpdateDialogIfNeeded(this);
                finish();
                break;
            }
        }
    }

    /**
     * Works like selectDiffState except that yes is made visible for every non-error state and the
     * browser label differs. In states not listed in the switch, yes keeps its earlier text and
     * listener.
     */
    final void selectFullState(int state) {
        if (selectCommonState(state)) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mProgressTxt.setVisibility(View.VISIBLE);
        mNoticeTxt.setVisibility(View.GONE);
        mYesBtn.setVisibility(View.VISIBLE);
        mNoBtn.setVisibility(View.VISIBLE);

        mNoBtn.setText(string("lnfusion_update_exit"));
        mNoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkUtil.exitApp(CompatUpdateDialogActivity.this);
            }
        });

        switch (state) {
            case AppCompatUpdateManager.STATE_DOWNLOADED:
            case AppCompatUpdateManager.STATE_INSTALLED: {
                if (TextUtil.isEmpty(mBrowserUrl)) {
                    mYesBtn.setVisibility(View.GONE);
                } else {
                    mYesBtn.setVisibility(View.VISIBLE);
                    mYesBtn.setText(string("lnfusion_update_downloadBrowser"));
                    mYesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mManager.getUpdateTask().openUrl(mBrowserUrl);
                        }
                    });
                }
                break;
            }
            case AppCompatUpdateManager.STATE_RESTART: {
                mManager.showUpdateDialogIfNeeded(this);
                finish();
                break;
            }
        }
    }

    /**
     * Handles the failure states every update type shares: ERROR_VERIFY shows the md5 text,
     * ERROR_PATCH the install text, ERROR_DOWNLOAD and ERROR_UNKNOWN the network text. Returns true
     * when it drew the layout, so the caller must skip its own state handling.
     */
    private boolean selectCommonState(int state) {
        // Verify and patch failures retry through manager.retryUpdate, while the network branch
        // re-runs a specific download. The OK button exits the app rather than closing the dialog.
        if (state == AppCompatUpdateManager.ERROR_VERIFY
                || state == AppCompatUpdateManager.ERROR_PATCH) {
            mProgressBar.setVisibility(View.GONE);
            mProgressTxt.setVisibility(View.GONE);
            mNoticeTxt.setVisibility(View.VISIBLE);
            mNoticeTxt.setText(state == AppCompatUpdateManager.ERROR_VERIFY ? string("lnfusion_update_md5_fail")
                    : string("lnfusion_update_install_fail"));

            mYesBtn.setVisibility(View.VISIBLE);
            mYesBtn.setText(string("lnfusion_update_retry"));
            mYesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mManager.retryUpdate(getApplicationContext());
                }
            });
            mNoBtn.setVisibility(View.VISIBLE);
            mNoBtn.setText(string("lnfusion_update_ok"));
            mNoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdkUtil.exitApp(CompatUpdateDialogActivity.this);
                }
            });
        } else if (state == AppCompatUpdateManager.ERROR_DOWNLOAD
                || state == AppCompatUpdateManager.ERROR_UNKNOWN) {
            mNoticeTxt.setVisibility(View.VISIBLE);
            mNoticeTxt.setText(string("lnfusion_update_network_fail"));
            mProgressBar.setVisibility(View.GONE);
            mProgressTxt.setVisibility(View.GONE);
            mYesBtn.setVisibility(View.VISIBLE);
            mYesBtn.setText(string("lnfusion_update_retry"));
            mYesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry repeats the download for the update type: "1" the hot patch, "2" the
                    // diff patch, "3" the full package.
                    if (mUpdateType.equals(AppCompatUpdateManager.TYPE_RESTART)) {
                        mManager.getUpdateTask().downloadApk();
                    } else if (mUpdateType.equals(AppCompatUpdateManager.TYPE_INSTALL_CONFIRM)) {
                        mManager.getUpdateTask().downloadPatch();
                    } else if (mUpdateType.equals(AppCompatUpdateManager.TYPE_INSTALL)) {
                        mManager.getUpdateTask().downloadSource();
                    }
                }
            });
            mNoBtn.setVisibility(View.VISIBLE);
            mNoBtn.setText(string("lnfusion_update_exit"));
            mNoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdkUtil.exitApp(CompatUpdateDialogActivity.this);
                }
            });
        } else {
            // Returning false lets the caller draw the state; both error branches return true.
            return false;
        }
        return true;
    }
}
