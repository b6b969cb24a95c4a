/*
 * Checks how LanvotecAdapter routes results: setUp logs in, adds a new leaderboard and makes the
 * game activity both UnityPlayer's current activity and the adapter's owner, so events go to
 * UnityPlayer.SENT. unityMessage waits for and removes the oldest sent message, checks its object
 * and method and parses it as JSON, whose "what" code and params the tests check. The native test
 * sets a plain Activity as owner and reads events from the elmetia.native.events system property
 * instead. tearDown clicks gO in a dialog left showing and clears the listener, UnityPlayer state
 * and session.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.elmetia.core.CommunityController;
import com.elmetia.example.GameActivity;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.MessageRoutes;
import com.elmetia.testing.Sdk;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The engine bridge: rewards and leaderboard results reach Unity (UnityPlayer stand-in) as JSON
 * messages, or the native engine libraries (stubs/native) when the owner is not Unity's Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LanvotecAdapterTest {
	private static final String OBJ = "GameObject";
	private static final String METHOD = "OnElmeTiaEvent";
	/**
	 * Static, so each test gets a different board id within one run.
	 */
	private static int serial;

	private String board;

	@Before
	public void setUp() {
		Activity game = Sdk.start();
		Sdk.state().messages.setAppSecret(GameActivity.APP_SECRET);
		Sdk.login("adapter" + System.nanoTime());
		board = "adapter-board-" + (++serial);
		Sdk.state().addLeaderboard(board, "Adapter board");
		UnityPlayer.SENT.clear();
		UnityPlayer.currentActivity = game;
		// UnityPlayer's current activity and the adapter's owner are the same activity, which
		// routes events to UnityPlayer.
		LanvotecAdapter.setOwnerActivity(game);
	}

	@After
	public void tearDown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.findViewById(ViewIds.gO) != null) {
			dialog.findViewById(ViewIds.gO).performClick();
			Sdk.idle();
		}
		ElmeTia.setOnDispatchRewardsListener(null);
		UnityPlayer.currentActivity = null;
		UnityPlayer.SENT.clear();
		Sdk.logout();
	}

	@Test
	public void unityGetsRewardsOfARedeemedCode() throws Exception {
		LanvotecAdapter.setOnDispatchRewardsListener(OBJ, METHOD);
		redeem(new MessageRoutes.Reward("gold", "Gold", 50, ""));

		JSONObject message = unityMessage();
		assertEquals(2, message.getInt("what"));
		JSONArray params = message.getJSONArray("params");
		assertEquals(1, params.length());
		assertEquals("gold", params.getJSONObject(0).getString("typeId"));
		assertEquals("Gold", params.getJSONObject(0).getString("name"));
		assertEquals(50, params.getJSONObject(0).getInt("value"));
		Sdk.idleFor(300);
		// The one message was already consumed; 300 ms more shows no second one was sent.
		assertEquals(0, UnityPlayer.SENT.size());
	}

	@Test
	public void unityGetsLeaderboardResultAndError() throws Exception {
		// The score is reported first so the global board read below has one item with score 77.
		LanvotecAdapter.reportScore(77, board, OBJ, METHOD);
		JSONObject reported = unityMessage();
		assertEquals(302, reported.getInt("what"));
		assertEquals(board, reported.getJSONObject("requestInfo").getString("leaderboardId"));

		LanvotecAdapter.globalLeaderboard(board, 0, 10, OBJ, METHOD);
		JSONObject message = unityMessage();
		assertEquals(301, message.getInt("what"));
		JSONObject params = message.getJSONObject("params");
		assertEquals(board, params.getString("leaderboardId"));
		assertEquals(1, params.getJSONArray("items").length());
		assertEquals("77", params.getJSONArray("items").getJSONObject(0).getString("score"));
		assertEquals(board, message.getJSONObject("requestInfo").getString("leaderboardId"));

		LanvotecAdapter.friendsLeaderboard("no-such-board", 0, 10, OBJ, METHOD);
		JSONObject error = unityMessage();
		// A missing board comes back as what 1000, with the server's code and text in params.
		assertEquals(1000, error.getInt("what"));
		assertEquals("150401", error.getJSONObject("params").getString("code"));
		assertEquals("No such leaderboard", error.getJSONObject("params").getString("description"));
	}

	@Test
	public void nativeEngineGetsTheSameEventsWhenTheOwnerIsNotUnity() throws Exception {
		LanvotecAdapter.setOwnerActivity(Robolectric.buildActivity(Activity.class).get());
		// Emptying the property means the checks only see events from this test.
		System.setProperty("elmetia.native.events", "");
		LanvotecAdapter.setOnDispatchRewardsListener(OBJ, METHOD);
		redeem(new MessageRoutes.Reward("gem", "Gem", 3, ""));
		nativeEvent("ElmeTia what=2 success=0");

		LanvotecAdapter.globalLeaderboard(board, 0, 10, OBJ, METHOD);
		nativeEvent("KTLeaderboard what=301 success=1 score=0 error=no");
		LanvotecAdapter.globalLeaderboard("no-such-board", 0, 10, OBJ, METHOD);
		nativeEvent("KTLeaderboard what=301 success=0 score=0 error=150401:No such leaderboard object=no-such-board");
		assertEquals(0, UnityPlayer.SENT.size());

		// The engine's per-frame update takes a pending screenshot through its GL read (none here:
		// the window's drawing cache serves).
		File shot = new File(Sdk.activity().getFilesDir(), "ElmeTia_screenshot.jpg");
		// Deleting any old file first makes exists() prove that update wrote it; markNeedsUpdate
		// must come before update.
		shot.delete();
		CommunityController.getInstance().markNeedsUpdate();
		LanvotecAdapter.update();
		assertTrue(shot.exists());
	}

	/** Opens the redeem view through the adapter and redeems a new code with these rewards. */
	private void redeem(MessageRoutes.Reward... rewards) {
		final String code = "CODE" + System.nanoTime();
		// The code is new each call and redeems to exactly the given rewards.
		Sdk.state().messages.addRedeemCode(code, rewards);
		LanvotecAdapter.showRedemptionView();
		// Waits until the latest dialog is showing and holds gN, then types the code into gN and
		// clicks gM.
		Sdk.waitFor("the redeem dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(ViewIds.gN) != null;
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(ViewIds.gN)).setText(code);
		dialog.findViewById(ViewIds.gM).performClick();
	}

	private JSONObject unityMessage() throws Exception {
		Sdk.waitFor("a message to Unity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !UnityPlayer.SENT.isEmpty();
			}
		});
		// Removing the head consumes messages in send order, so successive calls read successive
		// events.
		UnityPlayer.Sent sent = UnityPlayer.SENT.remove(0);
		assertEquals(OBJ, sent.gameObject);
		assertEquals(METHOD, sent.method);
		return new JSONObject(sent.message);
	}

	private void nativeEvent(final String start) {
		Sdk.waitFor("the native event " + start, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Passes once the property's text contains start, wherever it appears.
				return System.getProperty("elmetia.native.events", "").contains(start);
			}
		});
		assertTrue(System.getProperty("elmetia.native.events").contains(start));
	}
}
