/*
 * Asks KTAccountManager for a user profile while logged out and checks that the failure reaches
 * the lambda listener as ok false with a KTError carrying the server's code 150201.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elmetia.testing.Sdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Failures reach the host's listener as a KTError. */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {

	@Before
	public void start() {
		Sdk.start();
		Sdk.logout();
	}

	@Test
	public void serverErrorReachesTheListenerWithItsCode() {
		AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		// The listener keeps only the success flag and the error.
		KTAccountManager.userProfile("424242", (ok, id, user, error) -> result.set(new Object[] {ok, error}));
		Sdk.waitFor("the profile reply", () -> result.get() != null);
		assertFalse((Boolean) result.get()[0]);
		assertEquals(150201, ((KTError) result.get()[1]).code);
	}
}
