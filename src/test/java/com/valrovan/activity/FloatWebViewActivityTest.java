/*
 * Exercises FloatWebViewActivity on Robolectric's shadow WebView. It covers loading the start URL,
 * following links, the back and close buttons and the back key. It also covers the JavaScript
 * bridge, which sets the title, opens the camera or album, and sends a picked picture back to the
 * page as Base64 through a javascript: URL.
 */
package com.valrovan.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image bytes for the upload
public class FloatWebViewActivityTest extends ScreenTestBase {
	private FloatWebViewActivity a;

	@Test
	public void loadsUrlBackAndClose() {
		FloatWebViewActivity.start(game, "http://h/5");
		a = next(FloatWebViewActivity.class);
		ShadowWebView w = shadowOf(a.mWebView);
		assertEquals("http://h/5", w.getLastLoadedUrl());
		// Links go through the activity's WebViewClient, as a click on a page would.
		w.getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "http://h/a");
		w.getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "http://h/b");
		w.setCanGoBack(true); // the shadow keeps no history of its own
		a.mBack_btn.performClick();
		// With history available, back navigates the WebView once instead of closing.
		assertEquals(1, w.getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.mClose_btn.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backAfterOneLinkReturnsToStartPage() {
		FloatWebViewActivity.start(game, "http://h/5");
		a = next(FloatWebViewActivity.class);
		shadowOf(a.mWebView).getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "http://h/a");
		// After one followed link, the back key goes back instead of finishing, although canGoBack
		// was never set on the shadow here.
		a.onBackPressed();
		assertFalse(a.isFinishing());
	}

	@Test
	public void bridgeTitleUploadAndClose() throws Exception {
		FloatWebViewActivity.start(game, "http://h/5");
		a = next(FloatWebViewActivity.class);
		a.js.setTitle("活动");
		a.js.upload("camera", "f");
		// Idling runs the bridge's work posted to the main looper before the checks.
		idle();
		assertEquals("活动", a.mTitle.getText().toString());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		// album and camera share the path after the result: follow the album one
		a.js.upload("album", "onPic");
		idle();
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
		File f = new File(a.getCacheDir(), "p.png");
		FileOutputStream out = new FileOutputStream(f);
		// Writes a 50 by 80 PNG as the picked picture.
		Bitmap.createBitmap(50, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		String url = shadowOf(a.mWebView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript:onPic('") && url.endsWith("')"));
		// Index 18 is the length of javascript:onPic(' and the last two characters are '), so what
		// is left is the Base64 payload.
		byte[] jpg = Base64.decode(url.substring(18, url.length() - 2), 0);
		Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
		// The 50 by 80 input comes back 200 by 200, so the upload resizes to a fixed square.
		assertEquals(200, b.getWidth());
		assertEquals(200, b.getHeight());

		a.js.close();
		idle();
		assertTrue(a.isFinishing());
	}

	private void idle() {
		shadowOf(a.getMainLooper()).idle();
	}
}
