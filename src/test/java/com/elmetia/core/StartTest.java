/*
 * Checks SDK startup against the test server. onResume fetches base info and reports availability
 * to the listener, and a second onResume within 500 ms fetches nothing more. The network layer's
 * context provider receives the activity, and a disabled game is reported unavailable. Each test
 * waits out the resume debounce before it calls onResume, so that call is not swallowed.
 */
package com.elmetia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elmetia.open.ElmeTia;
import com.elmetia.testing.Sdk;
import com.lanvotec.net.ContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** startWithAppKey and onResume against the stand-in: base info and availability. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final List<Boolean> heard = Collections.synchronizedList(new ArrayList<Boolean>());

	@Before
	public void start() {
		Sdk.start();
		// As for a host that registers its listener for the first time.
		ElmeTiaCore.availabilityState = 0;
		ElmeTia.setOnAvailabilityChangedListener(heard::add);
	}

	@Test
	public void availableOnceAndSecondResumeWithin500msDoesNothing() {
		Sdk.waitOutResumeDebounce();
		// Baseline taken after the wait, since starting the SDK may already have fetched base
		// info.
		int fetched = Sdk.server().requests("game/general/baseinfo").size();
		ElmeTia.onResume(Sdk.activity());
		ElmeTia.onResume(Sdk.activity());
		Sdk.idleFor(1000);
		assertEquals(fetched + 1, Sdk.server().requests("game/general/baseinfo").size());
		// Exactly one true: the second, debounced resume neither fetched nor reported again.
		assertEquals(Collections.singletonList(true), heard);
		assertTrue(ElmeTia.isEnabled());
	}

	@Test
	public void networkCacheGetsTheSdkContext() {
		assertSame(Sdk.activity(), ContextProvider.getContext());
	}

	@Test
	public void disabledGameIsReportedUnavailable() {
		Sdk.state().enabled = false;
		try {
			Sdk.waitOutResumeDebounce();
			ElmeTia.onResume(Sdk.activity());
			Sdk.waitFor("availability false", () -> !heard.isEmpty() && !heard.get(heard.size() - 1));
			assertFalse(ElmeTia.isEnabled());
		} finally {
			Sdk.state().enabled = true;
			// Waiting is needed here too; a resume inside 500 ms of the last one would be ignored
			// and availability would never turn true.
			Sdk.waitOutResumeDebounce();
			ElmeTia.onResume(Sdk.activity());
			Sdk.waitFor("availability true again", () -> heard.get(heard.size() - 1));
		}
	}
}
