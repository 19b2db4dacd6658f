/*
 * Runs one POST on AsyncTask's background thread, using a client it shares with OkHttpDownloader,
 * and reports on the main thread. onPreExecute may show a dialog, and doInBackground returns
 * either the Gson-parsed T or a private Failure. onPostExecute dismisses the dialog and uses the
 * Failure type to choose between onFailure and onSuccess. The result is typed Object so that one
 * value can carry both outcomes.
 */
package com.valrovan.sdk.oknet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.valrovan.sdk.common.LoginListener;
import com.valrovan.sdk.dto.BaseRequest;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs a BaseRequest and hands the parsed answer to the listener on the main thread.
 */
public class OkHttpAsyncTask<T> extends AsyncTask<BaseRequest, Void, Object> {
	static final OkHttpClient CLIENT = new OkHttpClient();
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final LoginListener<T> listener;
	private final Class<T> clazz;
	private final Context context;
	/**
	 * Read in onPreExecute, so setCancelAble only has effect when called before execute.
	 */
	private boolean cancelAble = true;
	private ProgressDialog dialog;

	public OkHttpAsyncTask(LoginListener<T> listener, Class<T> clazz, Context context) {
		this.listener = listener;
		this.clazz = clazz;
		this.context = context;
	}

	public void setCancelAble(boolean cancelAble) {
		this.cancelAble = cancelAble;
	}

	@Override
	protected void onPreExecute() {
		// A dialog needs an activity window, so other contexts run without one.
		if (context instanceof Activity) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("加载中...");
			dialog.setCancelable(cancelAble);
			dialog.show();
		}
	}

	@Override
	protected Object doInBackground(BaseRequest... requests) {
		Request request = new Request.Builder().url(requests[0].getUrl())
				.post(RequestBody.create(JSON, requests[0].getBody())).build();
		try (Response response = CLIENT.newCall(request).execute()) {
			// The body is read before the status check, so a 500 reports code 500 with the
			// server's text as its message.
			String text = response.body().string();
			if (!response.isSuccessful()) {
				return new Failure(response.code(), text);
			}
			T result = new Gson().fromJson(text, clazz);
			// Gson returns null for an empty body, which becomes code -1.
			return result != null ? result : new Failure(-1, "empty response");
		} catch (Exception e) {
			return new Failure(-1, e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (listener == null) {
			return;
		}
		if (result instanceof Failure) {
			listener.onFailure(((Failure) result).code, ((Failure) result).msg);
		} else {
			listener.onSuccess((T) result);
		}
	}

	private static class Failure {
		final int code;
		final String msg;

		Failure(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}
}
