/*
 * Test harness: starts the SDK as the example game does, against one stand-in server per JVM.
 * All SDK state is static and one Robolectric sandbox serves every test class, so start() may run
 * in every test: the first call initialises the SDK, later calls hand it the new Activity and
 * resume it again. Tests restore what they change in state() and must not rely on test order.
 */
package com.elmetia.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.elmetia.core.CommunityController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.example.GameActivity;
import com.elmetia.forum.BaseInfo;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.stubs.server.AnalyticsRoutes;
import com.elmetia.stubs.server.StandInServer;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.stubs.server.StandIns;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.plugin.PluginCenter;
import com.lanvotec.util.PasswordUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class Sdk {
	public static final String PASSWORD = "password1";
	private static final long TIMEOUT_MS = 20000;

	private static StandInState state;
	private static StandInServer server;
	private static GameActivity activity;
	private static ActivityController<GameActivity> controller;

	private Sdk() {
	}

	/** The stand-in server's data (one per JVM, started on first use). */
	public static synchronized StandInState state() {
		if (state == null) {
			try {
				StandInState s = new StandInState();
				server = StandIns.start(s);
				state = s;
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return state;
	}

	/** The stand-in server (its requests, its base URL). */
	public static StandInServer server() {
		state();
		return server;
	}

	/** The Activity of the last start(). */
	public static GameActivity activity() {
		return activity;
	}

	/** The Robolectric controller of that Activity (pause(), resume() go through GameActivity). */
	public static ActivityController<GameActivity> controller() {
		return controller;
	}

	/** Sets a meta-data value of this test's app (the stand-in's URLs: ELMETIA_SERVER_URL, ELMETIA_ANALYTICS_URL). */
	public static void setMetaData(String key, String value) {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		if (info.applicationInfo.metaData == null) {
			info.applicationInfo.metaData = new Bundle();
		}
		info.applicationInfo.metaData.putString(key, value);
		Bundle appBundle = RuntimeEnvironment.getApplication().getApplicationInfo().metaData;
		if (appBundle == null) {
			RuntimeEnvironment.getApplication().getApplicationInfo().metaData = appBundle = new Bundle();
		}
		appBundle.putString(key, value);
	}

	/**
	 * Builds the example's GameActivity (onCreate calls startWithAppKey, then onResume) and waits
	 * until the SDK is started and has loaded the base info from the stand-in.
	 */
	public static GameActivity start() {
		setMetaData("ELMETIA_SERVER_URL", server().getBaseUrl());
		setMetaData("ELMETIA_ANALYTICS_URL", server().getBaseUrl() + AnalyticsRoutes.PATH);
		if (CommunityController.expanded || ElmeTia.isShowing()) {
			// A window an earlier test left open: the game starts with the SDK closed.
			ElmeTia.dismiss();
			idle();
		}
		waitOutResumeDebounce();
		final AtomicBoolean loaded = new AtomicBoolean();
		Observer observer = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				loaded.set(true);
			}
		};
		NotificationCenter.addObserver(observer, "com.elmetia.notification.baseinfo.updated");
		try {
			loadStandInPlugins();
			controller = Robolectric.buildActivity(GameActivity.class).setup();
			activity = controller.get();
			waitFor("the SDK to start and load the base info", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return BaseInfo.flagSet && loaded.get() && BaseInfo.isLoaded();
				}
			});
		} finally {
			NotificationCenter.removeObserver(observer);
		}
		idle();
		return activity;
	}

	/**
	 * PluginCenter reads its class names once, on its first initialize: before the SDK's first
	 * start, loads the stand-in SNS and chat plugins together with the SDK's own analytics plugins.
	 */
	private static void loadStandInPlugins() {
		if (PluginCenter.isInitialized()) {
			return;
		}
		ArrayList<String> classes = new ArrayList<String>(Arrays.asList(
				"com.elmetia.stubs.sns.StandInSnsPlugin", "com.elmetia.stubs.chat.StandInChatPlugin"));
		try {
			Field f = ElmeTiaCore.class.getDeclaredField("analyticsPluginClasses");
			f.setAccessible(true);
			classes.addAll(Arrays.asList((String[]) f.get(null)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		PluginCenter.setPluginClasses(classes);
		PluginCenter.initialize(RuntimeEnvironment.getApplication());
	}

	/** ElmeTia.onResume ignores a resume within 500 ms of the last one: waits that out. */
	public static void waitOutResumeDebounce() {
		try {
			Field f = ElmeTiaCore.class.getDeclaredField("lastResumeTime");
			f.setAccessible(true);
			long wait = f.getLong(null) + 510 - System.currentTimeMillis();
			if (wait > 0) {
				Thread.sleep(wait);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper and polls until the condition holds (fails after 20 s). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				idle();
				Thread.sleep(10);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper for the given time (lets background work and its replies land). */
	public static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}

	/**
	 * Creates an account in the stand-in (password PASSWORD) and logs in through the SDK's own
	 * username login; returns the account.
	 */
	public static StandInState.Account login(String username) {
		StandInState.Account account = state().createAccount(username, username, PasswordUtil.encode(PASSWORD));
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTLoginManager.loginWithUsername(username, PASSWORD, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
				result.set(new Object[] {isSuccess, error});
			}
		});
		waitFor("the login of " + username, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return result.get() != null;
			}
		});
		if (!(Boolean) result.get()[0]) {
			KTError error = (KTError) result.get()[1];
			fail("login failed: " + (error == null ? null : error.code + " " + error.description));
		}
		return account;
	}

	/** Logs the SDK's user out (no server call). */
	public static void logout() {
		KTLoginManager.logout();
		idle();
	}
}
