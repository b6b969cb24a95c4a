/*
 * Tests interstitial notices: arrive turns notifications on and, on each poll, advances the main
 * looper past one pull interval until the first unread inform in CommunityController is the seeded
 * message, then shows it and returns the showing NoticeDialog. Each test clicks the dialog's
 * button and checks closing, reward dispatch or a deep link. stop dismisses any notice and clears
 * NoticeArrayStack's queue so the next test starts with none pending.
 */
package com.elmetia.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.elmetia.core.AppConstants;
import com.elmetia.core.CommunityController;
import com.elmetia.example.GameActivity;
import com.elmetia.forum.Notification;
import com.elmetia.notice2.NoticeArrayStack;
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
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Before
	public void start() {
		ShadowLog.stream = System.out;
		Sdk.start();
	}

	@After
	public void stop() {
		NoticeManager.dismissNotice();
		NoticeArrayStack.getInstance().getInterstitialNotifications().clear();
		Sdk.idle();
	}

	private NoticeDialog arrive(MessageRoutes.Message message) {
		ElmeTia.setNotificationEnabled(true);
		Sdk.waitFor("the notice to arrive", () -> {
			// One full pull interval plus a millisecond per poll makes each check follow at least
			// one pull.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppConstants.getPullInterval() + 1));
			// Matches the message by id, as a string, so an older unread inform at the head keeps
			// the wait going.
			return !CommunityController.unreadInforms.isEmpty()
					&& String.valueOf(message.id).equals(((Notification) CommunityController.unreadInforms.get(0)).msgId);
		});
		ElmeTia.showInterstitialNotification();
		Sdk.idle();
		// Read from the static field that showInterstitialNotification fills.
		NoticeDialog dialog = NoticeManager.noticeDialog;
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	@Test
	public void showsAndClosesPendingNotice() {
		NoticeDialog dialog = arrive(Sdk.state().messages.addMessage("notification", 3, "Big news", "Read this"));
		assertEquals("Big news", ((TextView) dialog.findViewById(ViewIds.titleId)).getText().toString());
		dialog.findViewById(ViewIds.buttonId).performClick();
		Sdk.idle();
		assertFalse(dialog.isShowing());
		// Closing also clears the static field, not only hides the dialog.
		assertNull(NoticeManager.noticeDialog);
	}

	@Test
	public void rewardNoticeDispatchesRewards() {
		// Rewards need the game's secret and a logged-in user before the notice arrives.
		Sdk.state().messages.setAppSecret(GameActivity.APP_SECRET);
		Sdk.login("nt" + System.nanoTime());
		AtomicReference<ArrayList<KTRewardItem>> got = new AtomicReference<>();
		ElmeTia.setOnDispatchRewardsListener(got::set);
		try {
			NoticeDialog dialog = arrive(Sdk.state().messages.addMessage("reward", 3, "Gift", "For you",
					new MessageRoutes.Reward("3", "star", 2, "")));
			dialog.findViewById(ViewIds.buttonId).performClick();
			Sdk.waitFor("the rewards", () -> got.get() != null);
			assertEquals(2, got.get().get(0).getValue());
		} finally {
			ElmeTia.setOnDispatchRewardsListener(null);
			Sdk.logout();
		}
	}

	@Test
	public void deepLinkNoticeReachesListener() {
		MessageRoutes.Message message = Sdk.state().messages.addMessage("deeplink", 3, "Go", "Level 3");
		message.deepLink = "game://level/3";
		AtomicReference<String> got = new AtomicReference<>();
		ElmeTia.setOnDeepLinkListener(got::set);
		try {
			NoticeDialog dialog = arrive(message);
			dialog.findViewById(ViewIds.buttonId).performClick();
			Sdk.waitFor("the link", () -> got.get() != null);
			assertEquals("game://level/3", got.get());
			// After the link is handed over, the notice closes too.
			Sdk.waitFor("the notice to close", () -> !dialog.isShowing());
		} finally {
			ElmeTia.setOnDeepLinkListener(null);
		}
	}
}
