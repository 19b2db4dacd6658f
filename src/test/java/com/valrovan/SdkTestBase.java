package com.valrovan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valrovan.activity.FusionNoticeDialogActivity;
import com.valrovan.fix.LnPatch;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.sdk.common.UiContext;
import com.valrovan.sdk.flow.SdkBridge;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.open.ValroVanSdk;
import com.valrovan.sdk.update.AppCompatUpdateManager;
import com.valrovan.sdk.update.PhoneStateHandler;
import com.valrovan.sdk.update.UpdateManager;
import com.valrovan.sdk.vo.AppInfo;
import com.valrovan.stub.server.FusionServer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game as the SDK sees it: a fresh SDK, the fusion server stand-in on ln_host's port, and every
 * callback the game gets recorded as one line in {@link #events}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected final List<String> events = new CopyOnWriteArrayList<String>();
	protected FusionServer server;
	protected Activity game;
	protected ValroVanSdk sdk;

	@Before
	public void startGame() throws Exception {
		// Robolectric keeps static state between tests: start each one from a fresh process.
		resetStatics(ValroVanSdk.class, AppCompatUpdateManager.class, UiContext.class, SdkBridge.class, Api.class,
				CallbackHelper.class, PhoneStateHandler.class, UpdateManager.class, LnPatch.class, FusionNoticeDialogActivity.class);
		Api.setCertAllowOnlineForTest(true);
		server = FusionServer.fromSettings();
		server.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = ValroVanSdk.getInstance(game);
		CallbackHandler.setOnUserListener(new CallbackHandler.OnUserListener() {
			public void onLoginSuccess(String account, String unionUid, String token) {
				events.add("login " + account + " " + unionUid + " " + token);
			}

			public void onLogout() {
				events.add("logout");
			}

			public void onLoginFailure(int errorCode, String errorMsg) {
				events.add("loginFailure " + errorCode + " " + errorMsg);
			}
		});
		CallbackHandler.setCompatListener(new CallbackHandler.ValroVanCompatListener() {
			public Object callback(String json) {
				events.add("compat " + json);
				return "ok";
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The game's init listener, recording "init ok" or "init failed CODE MSG". */
	protected CallbackHandler.OnInitListener initListener() {
		return new CallbackHandler.OnInitListener() {
			public void onSuccess() {
				events.add("init ok");
			}

			public void onFailure(int errorCode, String errorMsg) {
				events.add("init failed " + errorCode + " " + errorMsg);
			}
		};
	}

	protected static AppInfo appInfo(String id, String key) {
		AppInfo info = new AppInfo();
		info.setAppId(id);
		info.setAppKey(key);
		return info;
	}

	/** Inits as a game does and waits for the answer and the update check it starts. */
	protected void initSdk() {
		sdk.valroVanInit(game, appInfo("1001", "key"), initListener());
		awaitEvent("init ok");
		awaitEvent("compat ");
	}

	/** Runs the main looper (and waits for background work) until an event starts with the prefix. */
	protected String awaitEvent(final String prefix) {
		final String[] found = new String[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						found[0] = e;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	protected static void await(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 400; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(25);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertTrue("timed out", false);
	}

	/** The next activity the SDK started, built and shown as Android would. */
	protected static <T extends Activity> T nextActivity(Activity from, Class<T> type) {
		Intent next = shadowOf(from.getApplication()).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started", next != null && type.getName().equals(next.getComponent().getClassName()));
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void resetStatics(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
					f.setAccessible(true);
					f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
				}
			}
		}
	}
}
