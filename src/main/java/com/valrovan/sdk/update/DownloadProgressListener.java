/*
 * Tracks one UpdateTask download: it reports progress to the manager's listener, saves the resume
 * position after each update and hands the file to the task's onDownloaded when the download ends.
 * onPreExecute opens the .downloading file, and until it has, writeOffset does nothing.
 */
package com.valrovan.sdk.update;

import com.valrovan.sdk.oknet.OkHttpDownloader;
import com.valrovan.sdk.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class DownloadProgressListener implements OkHttpDownloader.ProgressListener {
	private RandomAccessFile file;
	final AppCompatUpdateManager.UpdateTask owner;
	final long offset;
	final String type;
	final File target;
	
	DownloadProgressListener(AppCompatUpdateManager.UpdateTask owner, long offset, String type, File target) {
		this.owner = owner;
		this.offset = offset;
		this.type = type;
		this.target = target;
	}

	@Override
	public void update(long totalBytes, boolean done) {
		// totalBytes counts this session only; adding the start offset gives the position in the
		// file, e.g. 1000 bytes after resuming at 39760 reports 40760.
		long total = totalBytes;
		total += offset;
		if (done) {
			// The offset file is closed before onDownloaded deletes it.
			closeFile();
			owner.onDownloaded(type, target);
		} else {
			if (AppCompatUpdateManager.getInstance().stateListener != null) {
				AppCompatUpdateManager.getInstance().stateListener.onDownloadProgress(total, owner.length);
			}
			writeOffset(total);
		}
		LogUtil.Debug.log("AppCompatUpdateManager", "downloading: " + total);
	}

	@Override
	public void onError(String msg) {
		// ERROR_DOWNLOAD is above 10, so checkUpdate and retryUpdate may start again afterwards.
		AppCompatUpdateManager.getInstance().setState(AppCompatUpdateManager.ERROR_DOWNLOAD);
		closeFile();
	}

	@Override
	public void onPreExecute(long contentLength) {
		try {
			if (file == null) {
				// Mode "rwd" writes each content update to storage synchronously, and the file is
				// opened only once per listener.
				file = new RandomAccessFile(AppCompatUpdateManager.getInstance().getDownloadingFile(owner.md5), "rwd");
			}
		} catch (Exception e) {
		    e.printStackTrace();
        }
	}
	
	private void writeOffset(long offset) {
		try {
			if (file != null) {
				// Overwrites the 8-byte long at position 0 that readSavedOffset reads back.
				file.seek(0);
				file.writeLong(offset);
			}
		} catch (IOException e) {
		    e.printStackTrace();
        }
	}
	
	private void closeFile() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (Exception e) {
		}
	}
}
