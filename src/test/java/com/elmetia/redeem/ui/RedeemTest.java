/*
 * Exercises the redeem dialog that ElmeTia.showRedemptionView opens, against the message routes in
 * Sdk.state(). Before each test the SDK starts, the server state gets the example game's app
 * secret, and a fresh user logs in. After each test the rewards listener is cleared, the window
 * closed and the user logged out. open waits until RedeemDialogManager.currentDialog is showing
 * and returns it; the tests drive its views and check the rewards handed to the listener, a toast
 * for an unknown code, one dialog after two quick calls, and a disabled send for empty text.
 */
package com.elmetia.redeem.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.example.GameActivity;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.MessageRoutes;
import com.elmetia.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

	@Before
	public void start() {
		// Sends Robolectric's log output to standard output, so the SDK's logs appear with the
		// test run.
		ShadowLog.stream = System.out;
		Sdk.start();
		Sdk.state().messages.setAppSecret(GameActivity.APP_SECRET);
		Sdk.login("rd" + System.nanoTime());
	}

	@After
	public void stop() {
		// Cleared so rewards from a later test cannot reach this test's listener.
		ElmeTia.setOnDispatchRewardsListener(null);
		ElmeTia.dismiss();
		Sdk.idleFor(300);
		Sdk.logout();
	}

	private RedeemDialog open() {
		ElmeTia.showRedemptionView();
		Sdk.waitFor("the redeem dialog", () -> RedeemDialogManager.currentDialog != null && RedeemDialogManager.currentDialog.isShowing());
		return RedeemDialogManager.currentDialog;
	}

	@Test
	public void validCodeDispatchesRewards() {
		String code = "GIFT" + System.nanoTime();
		// The nanoTime suffix keeps the code unique; the reward has type id "7", which the
		// listener must receive.
		Sdk.state().messages.addRedeemCode(code, new MessageRoutes.Reward("7", "gem", 5, ""));
		AtomicReference<ArrayList<KTRewardItem>> got = new AtomicReference<>();
		// The listener stores the list it is given, and the wait below ends once a list arrives.
		ElmeTia.setOnDispatchRewardsListener(got::set);
		RedeemDialog dialog = open();
		((EditText) dialog.findViewById(ViewIds.gN)).setText(code);
		dialog.findViewById(ViewIds.gM).performClick();
		Sdk.waitFor("the rewards", () -> got.get() != null);
		assertEquals("7", got.get().get(0).getTypeId());
	}

	@Test
	public void unknownCodeShowsError() {
		RedeemDialog dialog = open();
		((EditText) dialog.findViewById(ViewIds.gN)).setText("NOPE");
		dialog.findViewById(ViewIds.gM).performClick();
		Sdk.waitFor("the error", () -> ShadowToast.getLatestToast() != null
				&& "This redeem code is not valid".equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
	}

	@Test
	public void twoQuickShowsOpenOneDialog() {
		// The first call is not waited on, so the second call inside open comes right after it;
		// only one RedeemDialog may be showing afterwards.
		ElmeTia.showRedemptionView();
		RedeemDialog dialog = open();
		Sdk.idleFor(300);
		long shown = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof RedeemDialog && d.isShowing()).count();
		assertEquals(1, shown);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void emptyCodeCannotBeSent() {
		RedeemDialog dialog = open();
		assertFalse(dialog.findViewById(ViewIds.gM).isEnabled());
		((EditText) dialog.findViewById(ViewIds.gN)).setText("X");
		assertTrue(dialog.findViewById(ViewIds.gM).isEnabled());
	}
}
