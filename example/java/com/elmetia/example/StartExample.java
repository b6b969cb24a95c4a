/*
 * The start (mvn -B -q test -Pstart): runs the example's GameActivity under Robolectric against
 * the stand-in for the game's server and prints what the SDK did. Not a test of the SDK.
 */
package com.elmetia.example;

import android.view.View;

import com.elmetia.core.page.WindowProbe;
import com.elmetia.forum.BaseInfo;
import com.elmetia.open.ElmeTia;
import com.elmetia.stubs.server.StandInServer;
import com.elmetia.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws IOException {
		// Set before Sdk.start(), so the game name is in place before the SDK makes its first
		// requests to Sdk.server().
		Sdk.state().gameName = "Example Game";
		System.out.println("== Stand-in server at " + Sdk.server().getBaseUrl() + " (meta-data ELMETIA_SERVER_URL)");

		// Sdk.start() hands back the started GameActivity, whose onCreate has already called
		// ElmeTia.startWithAppKey.
		GameActivity activity = Sdk.start();
		System.out.println("== GameActivity: ElmeTia.startWithAppKey(\"" + GameActivity.APP_KEY + "\", ...), onResume");
		System.out.println("Base info loaded: game_id=" + BaseInfo.gameId + ", app_name=" + BaseInfo.appName
				+ ", enabled=" + BaseInfo.isEnabled() + ", session server=" + BaseInfo.sessionServer);

		// A synchronized list, since the listener may add from another thread while this one
		// prints the list.
		final List<Boolean> availability = Collections.synchronizedList(new ArrayList<Boolean>());
		ElmeTia.setOnAvailabilityChangedListener(availability::add);
		System.out.println("Availability reported: " + availability + ", ElmeTia.isEnabled()=" + ElmeTia.isEnabled());
		// Idling lets the work queued at start finish before the requests are printed.
		Sdk.idleFor(1000);
		printRequests();

		System.out.println("== The game's button: ElmeTia.show()");
		// The click runs the button's listener, which calls ElmeTia.show() just as a player's tap
		// would.
		activity.communityButton.performClick();
		Sdk.idleFor(1000);
		System.out.println("ElmeTia.isShowing()=" + ElmeTia.isShowing());
		printRequests();
		// Screenshots go two folders above the robolectric.properties resource: for
		// target/test-classes/robolectric.properties that is target.
		File shots = new File(Sdk.class.getResource("/robolectric.properties").getPath()).getParentFile().getParentFile();
		// Each tab is clicked in turn and given half a second, then described and saved as
		// start-<tab name>.png.
		for (View tab : WindowProbe.tabs()) {
			tab.performClick();
			Sdk.idleFor(500);
			System.out.println("Window: " + WindowProbe.describe() + ", screenshot "
					+ WindowProbe.screenshot(new File(shots, "start-" + WindowProbe.tabName(tab.getId()) + ".png")));
		}
		printRequests();
		System.out.println("== ElmeTia.dismiss()");
		ElmeTia.dismiss();
		// Idling runs any work the dismissal posted before the window is described again.
		Sdk.idle();
		System.out.println("Window: " + WindowProbe.describe() + ", ElmeTia.isShowing()=" + ElmeTia.isShowing());

		System.out.println("== GameActivity.onPause (the pullers stop)");
		// Pausing drives GameActivity.onPause, which forwards to ElmeTia.onPause; the second that
		// follows shows which requests still arrive.
		Sdk.controller().pause();
		Sdk.idleFor(1000);
		printRequests();
	}

	/**
	 * Prints and then clears the recorded requests, so each call shows only those made since the
	 * previous call.
	 */
	private static void printRequests() {
		synchronized (Sdk.server().received) {
			System.out.println("Requests to the server: " + Sdk.server().received.size());
			for (StandInServer.Request request : Sdk.server().received) {
				System.out.println("  " + request.path + " " + request.params.keySet());
			}
		}
		Sdk.server().received.clear();
	}
}
