/*
 * Streams a URL into a file on OkHttp's callback thread and reports through ProgressListener.
 * download adds a Range header when resuming and enqueues the call. A successful response goes to
 * save, which writes from the offset and reports progress. Errors reach onError unless pause has
 * already set the paused flag, and pause also cancels the current call.
 */
package com.valrovan.sdk.oknet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file asynchronously, resuming from an offset with a Range request.
 */
public class OkHttpDownloader {

	public interface ProgressListener {
		/** totalBytes counts the bytes of this request only, not the offset. */
		void update(long totalBytes, boolean done);

		void onError(String msg);

		void onPreExecute(long contentLength);
	}

	public static class ProgressDownloader {
		private final String url;
		private final File destination;
		private final ProgressListener listener;
		private Call call;
		/**
		 * Volatile because pause runs on the caller's thread while the callbacks read it on
		 * OkHttp's.
		 */
		private volatile boolean paused;

		public ProgressDownloader(String url, File destination, ProgressListener listener) {
			this.url = url;
			this.destination = destination;
			this.listener = listener;
		}

		public void download(final long startPoint) {
			paused = false;
			Request.Builder builder = new Request.Builder().url(url);
			if (startPoint > 0) {
				// For example, resuming at 500 sends bytes=500-, asking for the rest of the file.
				builder.header("Range", "bytes=" + startPoint + "-");
			}
			call = OkHttpAsyncTask.CLIENT.newCall(builder.build());
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if (!paused) {
						listener.onError(e.getMessage());
					}
				}

				@Override
				public void onResponse(Call call, Response response) {
					try {
						if (!response.isSuccessful()) {
							listener.onError("HTTP " + response.code());
							return;
						}
						save(response, startPoint > 0 ? startPoint : 0);
					} catch (IOException e) {
						if (!paused) {
							listener.onError(e.getMessage());
						}
					} finally {
						response.close();
					}
				}
			});
		}

		private void save(Response response, long start) throws IOException {
			listener.onPreExecute(response.body().contentLength());
			byte[] buf = new byte[8192];
			long total = 0;
			try (InputStream in = response.body().byteStream();
					RandomAccessFile out = new RandomAccessFile(destination, "rw")) {
				// Cutting the file to the offset drops anything written past it before, and an
				// offset of 0 empties the file, so a restart never keeps a stale tail.
				out.setLength(start);
				out.seek(start);
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					total += n;
					listener.update(total, false);
				}
			}
			listener.update(total, true);
		}

		public void pause() {
			paused = true;
			if (call != null) {
				call.cancel();
			}
		}
	}
}
