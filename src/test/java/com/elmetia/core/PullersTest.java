/*
 * Checks that, with notifications on, the SDK keeps polling the server's message-state endpoint
 * for the logged-in user, that a poll reports new activity to the status listener, and that
 * onPause stops the polling. Setup logs in a fresh user and waits for that user's first poll, so
 * each test starts while the pullers are running. Polls are counted from the server's recorded
 * requests for that user's token. Time moves on through Robolectric's main looper, one pull
 * interval at a time.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.open.ElmeTia;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** With notifications enabled the pullers poll the stand-in; onPause stops them. */
@RunWith(RobolectricTestRunner.class)
public class PullersTest {
	private static final String POLL = "query/state/messages";
	/**
	 * Values passed to the activity-status listener, in arrival order; a test clears it to ignore
	 * values that came before its own step.
	 */
	private final List<Boolean> heard = Collections.synchronizedList(new ArrayList<Boolean>());
	private StandInState.Account user;

	@Before
	public void start() {
		Sdk.start();
		ElmeTia.setNotificationEnabled(true);
		ElmeTia.setOnActivityStatusChangedListener(heard::add);
		// The nanoTime suffix gives each test a new account, so the token filter in polls() counts
		// only this test's requests.
		user = Sdk.login("puller" + System.nanoTime());
		Sdk.waitFor("the first poll", () -> polls() > 0);
		Sdk.idle();
	}

	@After
	public void logout() {
		ElmeTia.setOnActivityStatusChangedListener(null);
		Sdk.logout();
	}

	@Test
	public void listenerHearsTheNewActivity() {
		replyToUser();
		// Clearing here means only a true that arrives after the reply was added can pass the wait
		// below.
		heard.clear();
		int polls = polls();
		nextPollPeriod();
		Sdk.waitFor("the next poll", () -> polls() > polls);
		Sdk.waitFor("the activity status", () -> heard.contains(true));
	}

	@Test
	public void onPauseStopsThePullers() {
		// Pausing comes before the reply, so no poll that still ran could see the new activity.
		ElmeTia.onPause(Sdk.activity());
		replyToUser();
		int polls = polls();
		nextPollPeriod();
		nextPollPeriod();
		// Two full periods plus 500 ms: any puller still scheduled would have added a request by
		// now.
		Sdk.idleFor(500);
		assertEquals(polls, polls());
	}

	private void replyToUser() {
		StandInState.Account other = Sdk.state().createAccount("o" + System.nanoTime(), "other", "");
		Sdk.state().addActivity("reply", other.id, user.id, null, null);
	}

	private int polls() {
		int n = 0;
		// The server keeps requests from every user, so each one is matched on its user_token
		// parameter.
		for (com.elmetia.stubs.server.StandInServer.Request r : Sdk.server().requests(POLL)) {
			if (user.token.equals(r.param("user_token"))) {
				n++;
			}
		}
		return n;
	}

	private static void nextPollPeriod() {
		// One millisecond past the interval makes a poll due exactly at the interval fire; with an
		// interval of 5000 ms the clock moves 5001 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.getPullInterval() + 1));
	}
}
