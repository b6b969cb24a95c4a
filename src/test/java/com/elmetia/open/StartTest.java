package com.elmetia.open;

import static org.junit.Assert.assertTrue;

import com.elmetia.testing.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** startWithAppKey and onResume: the SDK starts against the stand-in and reports availability. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsAndIsEnabled() {
		Sdk.start();
		assertTrue(ElmeTia.isEnabled());
	}
}
