/*
 * Runs one patch update at a time. start downloads the patch into the cache directory, then merges
 * it on a new thread with the installed APK into a new APK and checks that APK's MD5. running
 * blocks overlapping starts and is cleared on download errors, when merging ends, and by stop,
 * which also pauses the download. Download callbacks arrive on OkHttp's thread and merge results
 * on the merge thread.
 */
package com.valrovan.sdk.update;

import android.content.Context;

import com.valrovan.sdk.oknet.OkHttpDownloader;
import com.valrovan.sdk.so.PatchUtil;
import com.valrovan.sdk.util.Md5Util;
import com.valrovan.sdk.util.SdkUtil;

import java.io.File;

/**
 * 差量更新：下载增量包，与已安装的APK合并出新APK（DiffUpdateDialogActivity使用）
 */
@Deprecated
public class UpdateManager {
	private static UpdateManager instance;
	private volatile boolean running;
	private OkHttpDownloader.ProgressDownloader downloader;

	public interface Callback {
		void onProgress(int progress);
		void onFailure(String failureMessage);
		void onDownloadSuccess();
		void onMergeSuccess(String newApkPath);
	}

	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	public boolean isRunning() {
		return running;
	}

	public void start(final Context context, String patchUrl, final String newApkMd5, final Callback callback) {
		if (running) {
			// A second start while one is running returns at once, and its callback is never
			// called.
			return;
		}
		running = true;
		final File patch = new File(context.getCacheDir(), newApkMd5 + ".patch");
		final File newApk = new File(context.getCacheDir(), newApkMd5 + ".apk");
		downloader = new OkHttpDownloader.ProgressDownloader(patchUrl, patch, new OkHttpDownloader.ProgressListener() {
			private long total;

			@Override
			public void onPreExecute(long contentLength) {
				total = contentLength;
			}

			@Override
			public void update(long totalBytes, boolean done) {
				if (!done) {
					if (total > 0) {
						// The arithmetic is done in long before the int cast, so 250 of 1000 bytes
						// gives 25. An unknown length of -1 gives no progress until done.
						callback.onProgress((int) (totalBytes * 100 / total));
					}
					return;
				}
				callback.onProgress(100);
				callback.onDownloadSuccess();
				new Thread(new Runnable() {
					@Override
					public void run() {
						int code = PatchUtil.createPatch(SdkUtil.getSourceApkPath(context), newApk.getAbsolutePath(), patch.getAbsolutePath());
						patch.delete();
						running = false;
						if (code != 0) {
							newApk.delete();
							callback.onFailure("增量包合并失败");
						} else if (!Md5Util.verify(newApk, newApkMd5)) {
							newApk.delete();
							callback.onFailure("MD5校验不通过");
						} else {
							callback.onMergeSuccess(newApk.getAbsolutePath());
						}
					}
				}).start();
			}

			@Override
			public void onError(String msg) {
				running = false;
				callback.onFailure(msg);
			}
		});
		downloader.download(0);
	}

	public void stop() {
		if (downloader != null) {
			downloader.pause();
		}
		running = false;
	}
}
