/*
 * Checks for an app update, then downloads, verifies and applies it, tracking progress in one
 * shared state code. checkUpdate reuses the cached UiContext.updateResponse or requests one over
 * the network, and handleCheckResponse builds an UpdateTask and chooses by update type between a
 * silent download and a confirm or install dialog. UpdateTask downloads into files named by the
 * expected MD5 under files/acmesdk/update, resuming from an offset kept in a .downloading file
 * that DownloadProgressListener updates. When a download finishes, onDownloaded verifies it and
 * hands it to an Installer, and showUpdateDialogIfNeeded later reads the state to pick the dialog
 * a forced update needs.
 */
package com.valrovan.sdk.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.valrovan.activity.CompatUpdateDialogActivity;
import com.valrovan.fix.LnPatch;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.dto.CheckCompatUpdateResponse;
import com.valrovan.sdk.oknet.NetMsgHandler;
import com.valrovan.sdk.oknet.OkHttpAsyncTask;
import com.valrovan.sdk.oknet.OkHttpDownloader;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.so.PatchUtil;
import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.util.Md5Util;
import com.valrovan.sdk.util.ResourceUtil;
import com.valrovan.sdk.util.SdkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class AppCompatUpdateManager {
	private static final String TAG = "AppCompatUpdateManager";
	public static final String TYPE_NONE = "0"; //不升级
	public static final String TYPE_RESTART = "1"; //全量补丁下载后应用，重启应用
	public static final String TYPE_INSTALL_CONFIRM = "2";//增量补丁
	public static final String TYPE_INSTALL = "3";//完整包
	public static final String TYPE_FORCE_CONFIRM = "4";//强制升级
	public static final int STATE_IDLE = 1;
	public static final int STATE_CHECKING = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_DOWNLOADED = 4;
	public static final int STATE_INSTALLING = 5;
	public static final int STATE_INSTALLED = 6;
	public static final int STATE_RESTART = 10;
	
	public static final int ERROR_NETWORK = 101;
	public static final int ERROR_DOWNLOAD = 401;//下载中断
	public static final int ERROR_VERIFY = 602;//MD5校验不通过
	public static final int ERROR_PATCH = 603;//增量包合并失败
	public static final int ERROR_UNKNOWN = 999;
	/**
	 * Holds either a STATE_ code or an ERROR_ code, and 0 means nothing has started. checkUpdate
	 * treats 1 to 10 as work in progress, so only 0 or an error code (101 and up) lets a new check
	 * begin.
	 */
	private volatile int state = 0;//自定义状态字
	
	private UpdateTask updateTask;
	StateListener stateListener;
	/**
	 * Subtracted from a saved offset when resuming, so a download restarts 10240 bytes before the
	 * last recorded position; a saved 50000 resumes at 39760.
	 */
	private static final long HEADER_SIZE = 10240L;
	/**
	 * 3 * 1024 * 1024 = 3145728 bytes; incremental patches smaller than this download without
	 * asking.
	 */
	private static final int CONFIRM_SIZE_THRESHOLD = 3 * 1024 * 1024;

	private static AppCompatUpdateManager instance = null;

	private AppCompatUpdateManager(){}

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }
    
    public int getState() {
		return state;
	}
    
    /**
     * Every transition in this class and in DownloadProgressListener goes through here, so each
     * one is logged and reported to the listener if one is set.
     */
    public void setState(int state) {
		this.state = state;
		LogUtil.Info.log(TAG, "changeState=" + state);
		if (stateListener != null) {
			stateListener.onStateChanged(state);
		}
	}
    
    public UpdateTask getUpdateTask() {
		return updateTask;
	}

    /**
     * Lazily creates the single instance on the first call; DownloadProgressListener reaches the
     * manager through this too.
     */
    public static AppCompatUpdateManager getInstance(){
        if (instance == null){
            instance = new AppCompatUpdateManager();
        }
        return instance;
    }

    /**
     * Returns true when no update is cached or the cached one is not forced, letting the caller go
     * on; for a forced update it returns false and picks a dialog by state. In STATE_RESTART the
     * dialog depends on the update type, and a restart type shows a toast and restarts after 2000
     * ms; in the listed download, install and error states the update dialog is offered again.
     * Other states show nothing but still return false. Branches that read updateTask need
     * handleCheckResponse to have run first.
     */
    public boolean showUpdateDialogIfNeeded(Context context) {

        if (UiContext.updateResponse == null) {
            return true;
        }
        
        if (UiContext.updateResponse.data.getIs_force().equals("0")) {
        	return true;
        }
		String updateType = UiContext.updateResponse.data.getUpdate_type();
        if (state == STATE_RESTART) {
        	if (TYPE_RESTART.equals(updateType)) {
				Toast.makeText(context, 
						ResourceUtil.getInstance().getContext().getString(ResourceUtil.getInstance().getStringId("lnfusion_update_restart")),
						Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new UpdateRestartRunnable(this, context), 2000);
        	} else if(TYPE_INSTALL_CONFIRM.equals(updateType)) {
				CompatUpdateDialogActivity.showInstallDialog(
						context,
						updateTask.title,
						updateTask.remark,
						true,
						getApkFile(updateTask.md5, "apk").getAbsolutePath());
        	} else if(TYPE_INSTALL.equals(updateType)) {
				CompatUpdateDialogActivity.showInstallDialog(
						context,
						updateTask.title,
						updateTask.remark,
						true,
						getApkFile(updateTask.md5, "apk").getAbsolutePath());
			} else if(TYPE_FORCE_CONFIRM.equals(updateType)) {
				CompatUpdateDialogActivity.showConfirmDialog(
						context,
						TYPE_FORCE_CONFIRM,
						updateTask.title,
						updateTask.remark,
						true,
						updateTask.fullUrl);
			}
        	return false;
        } else if(state == STATE_DOWNLOADED
				|| state == ERROR_DOWNLOAD
				|| state == STATE_INSTALLED
				|| state == ERROR_PATCH
				|| state == ERROR_VERIFY) {
        	CompatUpdateDialogActivity.showUpdateDialog(
					context,
					updateType,
					updateTask.title,
					updateTask.remark,
					true,
					updateTask.fullUrl);
        } else  if (ERROR_UNKNOWN == state){
			CompatUpdateDialogActivity.showUpdateDialog(
					context,
					updateType,
					updateTask.title,
					updateTask.remark,
					true,
					updateTask.fullUrl);
		}

		return false;
    }

    public void checkUpdate(Context context) {

		// Does nothing unless the SDK config enables updates.
		if (UiContext.sdkConfig == null || !UiContext.sdkConfig.isUpdate()) {
			return;
		}

		// Skips while a check, download or install is in progress (states 1 to 10).
		if (state > 0 && state <= STATE_RESTART) {
			return;
		}

		// A response cached in UiContext is reused; otherwise the request carries the current app
		// version and UpdateCheckCallback handles the reply.
		if (UiContext.updateResponse != null) {
			handleCheckResponse(context, UiContext.updateResponse);
		} else {
			OkHttpAsyncTask task = new OkHttpAsyncTask<>(
					new UpdateCheckCallback(this, context), CheckCompatUpdateResponse.class, context);
			task.setCancelAble(false);

			BaseRequest request = NetMsgHandler.createAppCompatUpdateCheckRequest(context, SdkUtil.getAppVersion(context));
			task.execute(new BaseRequest[]{request});
		}
    }

    /**
     * Prefers the context saved with the last task, so a retry runs against the same context as
     * the first check; it still passes through checkUpdate's state guard and proceeds only from 0
     * or an error code.
     */
    public void retryUpdate(Context context) {
		checkUpdate(updateTask != null ? updateTask.context : context);
    }

	/**
	 * Moves to STATE_CHECKING, copies the response into a fresh UpdateTask and reports a
	 * CheckUpdate result to the host before acting on the update type.
	 */
	void handleCheckResponse(Context context, CheckCompatUpdateResponse response) {

		setState(STATE_CHECKING);

		updateTask = new UpdateTask();
		updateTask.context = context;
		updateTask.md5 = response.data.getMd5();
		updateTask.url = response.data.getUrl();
		updateTask.length = response.data.getLength();
		updateTask.title = response.data.getTitle();
		updateTask.remark = response.data.getRemark();
		updateTask.fullUrl = response.data.getFull_url();
		updateTask.fullMd5 = response.data.getFull_md5();

		String updateType = response.data.getUpdate_type();
		boolean isForce = "1".equals(response.data.getIs_force());

		JSONObject resultData = new JSONObject();

		try
		{
			// is_update is always "1" here and is_force passes through from the response; a
			// failure building or sending this result is printed and does not stop the update.
			resultData.put("is_update", "1");
			resultData.put("is_force", response.data.getIs_force());

			LogUtil.log(TAG, "CheckUpdate=" + resultData.toString());
			CallbackHandler.compatCallback("acmesdk", "CheckUpdate", "checkUpdate", resultData);
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The .apk file named by the task MD5 is where a finished update lands; getApkFile creates
		// it empty when missing, so a nonzero length means an earlier run left a result to reuse.
		final Installer installer = new Installer();
		installer.context = context;
		installer.file = getApkFile(updateTask.md5, "apk");

		if (TYPE_RESTART.equals(updateType)) {
			updateTask.downloadApk();
		} else if(TYPE_INSTALL_CONFIRM.equals(updateType)) {
			if (installer.file.length() > 0) {
				// An incremental patch produces the full APK, so the cached file is checked
				// against fullMd5; on a mismatch it is deleted and the patch is fetched again.
				if (installer.verifyMd5(updateTask.fullMd5)) {
					setState(STATE_DOWNLOADING);
					CompatUpdateDialogActivity.showInstallDialog(
							context,
							updateTask.title,
							updateTask.remark,
							isForce,
							installer.file.getAbsolutePath() );
					return;
				} else {
					setState(ERROR_VERIFY);
					installer.file.delete();
				}
			}
			//增量包大小超过3M以上才提醒并提示用户是否同意下载
			if (updateTask.length < CONFIRM_SIZE_THRESHOLD || "0".equals(response.data.getIs_confirm())) {
				// Reached when the patch is under 3145728 bytes, e.g. 2,000,000, or when
				// is_confirm is "0"; a 5,000,000-byte patch that needs confirmation goes to the
				// dialog instead.
				updateTask.downloadPatch();
			} else {
				CompatUpdateDialogActivity.showConfirmDialog(
						context,
						TYPE_INSTALL_CONFIRM,
						updateTask.title,
						updateTask.remark,
						isForce,
						updateTask.fullUrl);
			}
		} else if(TYPE_INSTALL.equals(updateType)) {
			if (installer.file.length() > 0) {
				// A full package is checked against md5 itself, since this file is the downloaded
				// package renamed by installApk.
				if (installer.verifyMd5(updateTask.md5)) {
					setState(STATE_DOWNLOADING);
					CompatUpdateDialogActivity.showInstallDialog(
							context,
							updateTask.title,
							updateTask.remark,
							isForce,
							installer.file.getAbsolutePath() );
					return;
				} else {
					setState(ERROR_VERIFY);
					installer.file.delete();
				}
			}

			// Full packages ask the user unless is_confirm is "0", whatever their size.
			if ("0".equals(response.data.getIs_confirm())) {
				updateTask.downloadSource();
			} else {
				CompatUpdateDialogActivity.showConfirmDialog(
						context,
						TYPE_INSTALL,
						updateTask.title,
						updateTask.remark,
						isForce,
						updateTask.fullUrl);
			}
		} else if(TYPE_FORCE_CONFIRM.equals(updateType)) {
			CompatUpdateDialogActivity.showConfirmDialog(
					context,
					TYPE_FORCE_CONFIRM,
					updateTask.title,
					updateTask.remark,
					isForce,
					updateTask.fullUrl);
		} else {
			// Unknown types clear the cached force flag, so showUpdateDialogIfNeeded then returns
			// true and the caller is not held up.
			UiContext.updateResponse.data.setIs_force("0");
		}
	}

	/**
	 * 获取存放下载的安装文件的目录
	 */
	private File getUpdateDir() {
		// Reads updateTask.context, so every path helper built on this needs handleCheckResponse
		// to have run first.
		File updateDir = new File(updateTask.context.getFilesDir(), "acmesdk/update");
		updateDir.mkdirs();
		return updateDir;
	}

	/**
	 * 获取下载好的安装更新文件路径
	 */
	private File getApkFile(String md5, String ext) {
		// Files are named by MD5 plus extension, e.g. <md5>.apk or <md5>.patch, and are created
		// empty when missing; a creation failure is printed and the File is still returned.
		File apkFile = new File(getUpdateDir(), md5 + "." + ext);
		try {
			if (!apkFile.exists()) {
				apkFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return apkFile;
	}

	/**
	 * 获取用于记录断点续传位置信息的临时文件路径
	 */
	File getDownloadingFile(String md5) {
		// This file holds the resume offset as an 8-byte long at position 0; a zero length means
		// no offset has been recorded.
		File downloadingFile = new File(getUpdateDir(), md5 + ".downloading");
		try {
			if (!downloadingFile.exists()) {
				downloadingFile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloadingFile;
	}
    
	/**
	 * Finishes a verified download: each method moves from STATE_INSTALLED to STATE_RESTART or to
	 * an error code, and deletes its input file at the end.
	 */
	class Installer {
		Context context;
		File file;
		
		public boolean verifyMd5(String md5) {
			return Md5Util.verify(file, md5);
		}
		
		public void installApk() {
			setState(STATE_INSTALLED);
			// Strips the extension, so abc.source becomes abc and the file is renamed to abc.apk.
			String name = file.getName().substring(0, file.getName().lastIndexOf("."));
			file.renameTo(getApkFile(name, "apk"));
			setState(STATE_RESTART);
			file.delete();
		}
		
		public void applyPatch(String md5) {
			setState(STATE_INSTALLED);
			String name = file.getName().substring(0, file.getName().lastIndexOf("."));
			
			File dstFile = getApkFile(name, "apk");
			// Builds the new APK from the installed source APK and the downloaded patch; a return
			// of 0 with an existing output counts as success, and the output must then match md5,
			// which onDownloaded passes as fullMd5.
			int code = PatchUtil.createPatch(SdkUtil.getSourceApkPath(context), dstFile.getAbsolutePath(), file.getAbsolutePath());
			if (code == 0 && dstFile.exists()) {
				if (Md5Util.verify(dstFile, md5)) {
					setState(STATE_RESTART);					
				} else {
					setState(AppCompatUpdateManager.ERROR_VERIFY);
					dstFile.delete();
				}
			} else {
				setState(AppCompatUpdateManager.ERROR_PATCH);
				dstFile.delete();
			}
			file.delete();
		}
		
		public void loadPatch() {
			setState(STATE_INSTALLED);
			// Hands the downloaded file to LnPatch and cleans up before marking the restart.
			LnPatch.load(context, file, false);
			LnPatch.clean(context, true);
			setState(STATE_RESTART);
			file.delete();
		}
	}
	
	/**
	 * Holds one update's fields from the check response and starts the download that fits its
	 * type; each download method stores its downloader so pause can stop it.
	 */
	public class UpdateTask {
		Context context;
		String url;
		String md5;
		long length;
		String title;
		String remark;
		String fullUrl;
		String fullMd5;
		OkHttpDownloader.ProgressDownloader downloader;
		
		private OkHttpDownloader.ProgressListener createProgressListener(
				File file,
				String type,
				long offset) {
			return new DownloadProgressListener(this, offset, type, file);
		}
		
		/**
		 * Downloads the full package to <md5>.source for TYPE_INSTALL. If the file already has the
		 * expected length and no offset is recorded, it skips the network and goes straight to
		 * onDownloaded; otherwise it downloads from the saved offset, 0 for a fresh start.
		 */
		public void downloadSource() {
			// STATE_DOWNLOADED is set as the download starts, before any bytes arrive.
			setState(STATE_DOWNLOADED);
			File file = getApkFile(md5, "source");
			long offset = readSavedOffset(getDownloadingFile(md5));
			OkHttpDownloader.ProgressListener listener =
					createProgressListener(file, TYPE_INSTALL, offset);
			downloader = new OkHttpDownloader.ProgressDownloader(url, file, listener);
			if (file.length() == length
					&& getDownloadingFile(md5).length() == 0) {
				onDownloaded(TYPE_INSTALL, file);
			} else {
				downloader.download(offset);
			}
		}
		
		/**
		 * Same flow as downloadSource, but into <md5>.patch, finishing through applyPatch.
		 */
		public void downloadPatch() {
			setState(STATE_DOWNLOADED);
			File file = getApkFile(md5, "patch");

			long offset = readSavedOffset(getDownloadingFile(md5));
			OkHttpDownloader.ProgressListener listener =
					createProgressListener(file, TYPE_INSTALL_CONFIRM, offset);
			downloader = new OkHttpDownloader.ProgressDownloader(url, file, listener);
			if (file.length() == length
					&& getDownloadingFile(md5).length() == 0) {
				onDownloaded(TYPE_INSTALL_CONFIRM, file);
			} else {
				downloader.download(offset);
			}
		}
		
		/**
		 * Downloads into <md5>.apk for TYPE_RESTART and finishes through loadPatch; getPatchFile
		 * resolves the same path that getApkFile(md5, "apk") would.
		 */
		public void downloadApk() {
			setState(STATE_DOWNLOADED);
			File file = getPatchFile();
			long offset = readSavedOffset(getDownloadingFile(md5));
			OkHttpDownloader.ProgressListener listener =
					createProgressListener(file, TYPE_RESTART, offset);
			downloader = new OkHttpDownloader.ProgressDownloader(url, file, listener);
			if (file.length() == length
					&& getDownloadingFile(md5).length() == 0) {
				onDownloaded(TYPE_RESTART, file);
			} else {
				downloader.download(offset);
			}
		}
		
		private File getPatchFile() {
			File patchDir = new File(context.getFilesDir(), "acmesdk/update");
			patchDir.mkdirs();
			File patchFile = new File(patchDir, md5 + ".apk");
			try {
				if (!patchFile.exists()) {
					patchFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return patchFile;
		}
		
		public void openUrl(String url) {
			Uri uri = Uri.parse(url);
			Intent intent= new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}
		
		/**
		 * Uses the downloader set by a download method, so a download must have been started. The
		 * resulting STATE_INSTALLING (5) counts as in progress for checkUpdate.
		 */
		public void pause() {
			downloader.pause();
			setState(STATE_INSTALLING);
		}
		
		public void onDownloaded(String type, File file) {
			// Deleting the offset file first means a later download starts from 0.
			getDownloadingFile(md5).delete();
			Installer installer = new Installer();
			installer.context = context;
			installer.file = file;
			// A file that fails the MD5 check is deleted with ERROR_VERIFY; otherwise the
			// Installer method for the type runs, and a type outside the three listed is verified
			// and left alone.
			if (!installer.verifyMd5(md5)) {
				setState(ERROR_VERIFY);
				file.delete();
			} else {
				if (TYPE_INSTALL.equals(type)) {
					installer.installApk();
				} else if (TYPE_INSTALL_CONFIRM.equals(type)) {
					installer.applyPatch(fullMd5);
				} else if (TYPE_RESTART.equals(type)) {
					installer.loadPatch();
				}
			}
		}
		
		/**
		 * Reads the whole offset file and takes its first 8 bytes as a long minus HEADER_SIZE,
		 * e.g. a stored 50000 gives 39760. An empty or unreadable file throws inside the try and
		 * yields 0.
		 */
		private long readSavedOffset(File file) {
			long off = 0L;
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				byte[] cache = new byte[(int) file.length()];
				in.read(cache);
				
				ByteBuffer buffer = ByteBuffer.allocate(cache.length);
				buffer.put(cache);
				((Buffer) buffer).flip();

				off = buffer.getLong();
				off -= HEADER_SIZE;
			} catch (Exception e) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			return off;
		}
	}
	
	/**
	 * onStateChanged receives every value passed to setState; onDownloadProgress gets the bytes so
	 * far, offset included, and the expected length from the check response.
	 */
	public interface StateListener {
		public void onStateChanged(int state);
		public void onDownloadProgress(long downloaded, long total);
	}
}
