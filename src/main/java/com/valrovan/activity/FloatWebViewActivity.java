/*
 * Hosts a WebView for floating-menu pages, with a JavaScript bridge, named valrovanJS, through
 * which a page can set the title, close the screen and ask for an image upload. start stores the
 * URL in the static sUrl before launching, and onCreate loads it. Each navigation is recorded in
 * loadHistoryUrls, so back steps through pages until only the first remains. An upload request
 * saves the page's callback name and opens the camera or the gallery. onActivityResult then scales
 * the image, JPEG-encodes it to Base64 and calls the page function with the result. Bridge calls
 * are posted through mHandler to the main looper.
 */
package com.valrovan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrovan.sdk.util.Base64Util;
import com.valrovan.sdk.util.SdkUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 浮動選單 WebView 頁面
 *
 */
@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class FloatWebViewActivity extends BaseActivity implements View.OnClickListener {

	TextView mTitle; // 顯示網頁標題

	WebView mWebView;

	Button mBack_btn; // 返回上一頁button

	Button mClose_btn; // 關閉網頁button

	Handler mHandler;

	ProgressBar mProgressBar;
	
	// Name of the page's JavaScript function, set by the upload bridge call and used later by
	// uploadIcon.
	String nFuntionName;

	// URLs loaded in this screen; its size decides whether back goes back a page or finishes.
	ArrayList<String> loadHistoryUrls = new ArrayList<String>();

	// Static, so start can hand over the URL without intent extras; each call overwrites it, and
	// onCreate reads the current value.
	private static String sUrl;

	public static void start(Context context, String url) {
		sUrl = url;
		context.startActivity(new Intent(context, FloatWebViewActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUI();
		// Bound to the main looper because WebView invokes JavascriptInterface methods on a
		// background thread.
		mHandler = new Handler(getMainLooper());
		// The first entry is the start page, and back never removes it.
		loadHistoryUrls.add(sUrl);
		mWebView.loadUrl(sUrl);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initUI() {
		setContentView(layout("ln_floatmenu_webview_layout"));
		mBack_btn = (Button) findViewById(id("ln_fusion_floatmenu_back_btn"));
		mBack_btn.setOnClickListener(this);
		mClose_btn = (Button) findViewById(id("ln_fusion_floatmenu_close"));
		mClose_btn.setOnClickListener(this);

		mTitle = (TextView) findViewById(id("ln_fusion_floatmenu_title"));
		// Hidden here; setTitle changes the text but never makes it visible.
		mTitle.setVisibility(View.GONE);
		mWebView = (WebView) findViewById(id("ln_fusion_floatmenu_webView"));
		mProgressBar = (ProgressBar) findViewById(id("ln_fusion_floatmenu_webview_pb"));

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setAppCachePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(false);
		// Exposes js to page scripts as window.valrovanJS; on API 17 and above, only the
		// @JavascriptInterface methods are callable.
		mWebView.addJavascriptInterface(js, "valrovanJS");
		mWebView.requestFocus();
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setProgress(newProgress);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Each link is recorded and loaded in this same WebView; returning true stops
				// WebView from loading it a second time itself.
				loadHistoryUrls.add(url);
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setDrawingCacheEnabled(false);
	}

	/**
	 * 重寫返回鍵事件,判斷WebView是否是第一頁歷史 是 -> 關閉WebView; 否 -> 返回上一頁
	 */
	@Override
	public void onBackPressed() {
		// Example: the start page plus two link clicks gives a size of 3, so two back presses pop
		// to 1 and a third finishes. remove(Object) drops the first entry equal to the last URL,
		// but the count still falls by one.
		int size = loadHistoryUrls.size();
		if (size > 1) {
			loadHistoryUrls.remove(loadHistoryUrls.get(size - 1));
			mWebView.goBack();
		} else {
			finish();
		}
	}
	
	/** 拍照帳號圖片 **/
	public void camera() {
		Intent tIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Request codes 20001 (camera) and 20002 (gallery) are matched in onActivityResult.
		startActivityForResult(tIntent, 20001);
	}

	/** 相本帳號圖片 **/
	public void album() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 20002);
	}
	
	public byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes as JPEG at quality 100; closing a ByteArrayOutputStream does not stop
		// toByteArray from returning the bytes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick does nothing, so the page callback is never called.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap mBitmap = null;
			switch (requestCode) {
			/** 調用相機拍照 **/
			case 20001:
				// A camera intent without an output URI returns a small bitmap in the "data"
				// extra; nothing is uploaded if that extra is absent.
				if (data.hasExtra("data")) {
					mBitmap = (Bitmap) data.getParcelableExtra("data");
					uploadIcon(mBitmap);
				}
				break;
			/** 調用相本圖片 **/
			case 20002:
				ContentResolver resolver = getContentResolver();
				Uri uri = data.getData();
				try {
					// Decodes the full image from the returned content URI; if this fails, the
					// stack trace is printed and nothing is sent to the page.
					mBitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
					uploadIcon(mBitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/** Web上傳頭像到圖片網頁平台 **/
	private void uploadIcon(Bitmap bitmap) {
		// Passes 200 by 200 to scaleBitmap, then injects the Base64 text as a single-quoted
		// argument, for example javascript:cb('...') when nFuntionName is cb.
		bitmap = SdkUtil.scaleBitmap(bitmap, 200, 200);
		String mImageBase64 = Base64Util.encode(getBitmapByte(bitmap));
		mWebView.loadUrl("javascript:" + nFuntionName + "('" + mImageBase64 + "')");
	}

	@Override
	public void onClick(View v) {
		// The back button reuses the back-key history logic, while close finishes whatever the
		// history holds.
		if (v.getId() == mBack_btn.getId()) {
			onBackPressed();
			
		} else if (v.getId() == mClose_btn.getId()) {
			finish();
		}
	}
	
	public interface JavascriptListener {

		/**
		 * 設定Webview標題
		 */
		void setTitle(String title);

		/**
		 * 關閉Webview
		 */
		void close();

		void exit();
		
		/** uploadAPP 圖片上傳
		 * 
		 * @param type : camera 相機拍, album 相簿
		 * @param funtionName : WEB 預留好的 functionName */
		void upload(String type, String funtionName);

	}

	JavascriptListener js = new JavascriptListener() {

		@JavascriptInterface
		@Override
		public void setTitle(final String title) {
			// Each bridge method posts its work to the main thread, because views and the activity
			// may only be touched there.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mTitle.setText(title);
				}
			});
		}

		@JavascriptInterface
		@Override
		public void close() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			});
		}

		@JavascriptInterface
		@Override
		public void exit() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
				}
			});
		}
		
		@JavascriptInterface
		@Override
		public void upload(final String type, final String funtionName) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					nFuntionName = funtionName;
					// Any type other than "camera" opens the gallery.
					if (type.equals("camera")) {
						camera();
					} else {
						album();
					}
				}
			});
		}

	};
	
}
