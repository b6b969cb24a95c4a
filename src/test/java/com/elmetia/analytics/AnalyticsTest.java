package com.elmetia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.BaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.stubs.server.AnalyticsRoutes;
import com.elmetia.stubs.server.StandInServer;
import com.elmetia.testing.Sdk;
import com.lanvotec.plugin.KTPluginExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Events the SDK logs go through Analytics and AnalyticsAgent to the analytics plugin, which posts
 * them to the log endpoint of the stand-in (meta-data ELMETIA_ANALYTICS_URL). The plugin sends the
 * first event of an app key at once; later ones wait for the next flush, on an event logged after the
 * send interval (shortened here through the plugin's setSendIntervalMillis action).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private String key;
	private boolean gameOpenReported;
	private boolean sdkInfoReported;

	@Before
	public void start() throws Exception {
		// A game has a version name (the plugin's elmetia_game_version event needs it).
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.versionName = "1.0";
		// Each test has its own keys, so the plugin keeps a fresh instance (nothing sent yet) for it.
		key = "elmetia-key-" + System.nanoTime();
		Sdk.state().analyticsElmetiaKey = key;
		Sdk.state().analyticsGameKey = "game-key";
		// The base info load reports no launch here (appFirstLaunch); each test's own resume does.
		gameOpenReported = core("gameOpenReported", true);
		Sdk.start();
		// As in a new process: the launch events, elmetia_sdk_info included, come with the next resume.
		sdkInfoReported = core("sdkInfoReported", false);
	}

	@After
	public void reset() throws Exception {
		Sdk.state().analyticsElmetiaKey = null;
		Sdk.state().analyticsGameKey = null;
		BaseInfo.analyticsElmetiaKey = null;
		BaseInfo.analyticsGameKey = null;
		setSendInterval(40 * 1000L);
		core("gameOpenReported", gameOpenReported);
		core("sdkInfoReported", sdkInfoReported);
	}

	@Test
	public void launchEventsReachTheLogEndpointInThePluginsPayloadForm() throws Exception {
		resume();
		Sdk.waitFor("the first upload", () -> uploads().size() == 1);
		assertEquals("[elmetia_game_open]", ids(uploads().get(0)).toString());
		JSONObject header = uploads().get(0).getJSONObject("header");
		assertEquals(key, header.getString("appkey"));
		assertEquals("Android", header.getString("sdk_type"));
		assertFalse(header.getString("device_id").isEmpty());

		setSendInterval(5001L);
		Sdk.idleFor(6000);
		resume();
		Sdk.waitFor("the next flush", () -> uploads().size() == 2);
		JSONObject next = uploads().get(1);
		assertEquals("[elmetia_sdk_info, elmetia_game_version, elmetia_game_open]", ids(next).toString());
		JSONObject sdkInfo = events(next).get(0);
		assertEquals("Social", sdkInfo.getString("sdk_type"));
		assertTrue(sdkInfo.has("version") && sdkInfo.has("ts"));
		// The launch events of each resume share the session Analytics.start() began.
		assertEquals(2, next.getJSONObject("body").getJSONArray("ekv").length());
	}

	@Test
	public void offlineEventsAreKeptAndSentOnTheNextFlush() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			resume();
			Sdk.idleFor(1000);
			assertEquals(0, uploads().size());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		nextFlushSendsTheKeptLaunch(0);
	}

	@Test
	public void aRefusedUploadIsKeptAndSentOnTheNextFlush() throws Exception {
		Sdk.server().on(AnalyticsRoutes.PATH, (StandInServer.RawRoute) request -> new JSONObject().put("success", "no"));
		try {
			resume();
			Sdk.waitFor("the refused upload", () -> uploads().size() == 1);
		} finally {
			AnalyticsRoutes.install(Sdk.server(), Sdk.state());
		}
		nextFlushSendsTheKeptLaunch(1);
	}

	/** Resumes after the send interval; the flush is upload number index (from 0). */
	private void nextFlushSendsTheKeptLaunch(final int index) throws Exception {
		setSendInterval(5001L);
		Sdk.idleFor(6000);
		resume();
		Sdk.waitFor("the next flush", () -> uploads().size() == index + 1);
		// The launch kept in the cache file, the launch held in memory and this resume's event.
		assertEquals("[elmetia_game_open, elmetia_sdk_info, elmetia_game_version, elmetia_game_open]",
				ids(uploads().get(index)).toString());
	}

	@Test
	public void nothingIsSentWithoutAnAnalyticsKey() throws Exception {
		Sdk.state().analyticsElmetiaKey = null;
		Sdk.state().analyticsGameKey = null;
		BaseInfo.analyticsElmetiaKey = null;
		BaseInfo.analyticsGameKey = null;
		int before = Sdk.server().requests(AnalyticsRoutes.PATH).size();
		resume();
		Sdk.idleFor(1000);
		assertEquals(before, Sdk.server().requests(AnalyticsRoutes.PATH).size());
	}

	private static void resume() {
		Sdk.waitOutResumeDebounce();
		ElmeTia.onResume(Sdk.activity());
		Sdk.idle();
	}

	private static void setSendInterval(long millis) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("millis", millis);
		KTPluginExecutor.execute(RuntimeEnvironment.getApplication(), "analytics", "setSendIntervalMillis", params, null);
	}

	/** Sets a private launch flag of ElmeTiaCore and returns its old value. */
	private static boolean core(String name, boolean value) throws Exception {
		Field f = ElmeTiaCore.class.getDeclaredField(name);
		f.setAccessible(true);
		boolean old = f.getBoolean(null);
		f.setBoolean(null, value);
		return old;
	}

	/** The payloads ("content") posted for this test's key, in order. */
	private List<JSONObject> uploads() throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (StandInServer.Request r : Sdk.server().requests(AnalyticsRoutes.PATH)) {
			JSONObject payload = new JSONObject(r.param("content"));
			if (key.equals(payload.getJSONObject("header").optString("appkey"))) {
				list.add(payload);
			}
		}
		return list;
	}

	/** The events of a payload, session by session in the order sent, sorted by time in each. */
	private static List<JSONObject> events(JSONObject payload) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ekv = payload.getJSONObject("body").getJSONArray("ekv");
		for (int i = 0; i < ekv.length(); i++) {
			JSONObject session = ekv.getJSONObject(i);
			JSONArray events = session.getJSONArray(session.keys().next());
			for (int j = 0; j < events.length(); j++) {
				list.add(events.getJSONObject(j));
			}
		}
		list.sort((a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
		return list;
	}

	private static List<String> ids(JSONObject payload) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (JSONObject event : events(payload)) {
			ids.add(event.getString("id"));
		}
		return ids;
	}
}
