package com.elmetia.open;

import com.elmetia.testing.Sdk;
import com.elmetia.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HDebugTest {
	@Test
	public void debug() {
		ShadowLog.stream = System.out;
		Sdk.start();
		Sdk.idleFor(1500);
		ElmeTia.setNotificationEnabled(true);
		Sdk.login("dbg");
		Sdk.idleFor(1500);
		synchronized (Sdk.server().received) {
			for (StandInServer.Request r : Sdk.server().received) System.out.println("REQ " + r.path + " " + r.params);
		}
		System.out.println("native=" + System.getProperty("elmetia.native.events"));
	}
}
