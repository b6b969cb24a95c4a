/*
 * Tests the message box page against MessageRoutes.Store: each test seeds messages in the store,
 * opens the list, acts on its rows and waits for both the store and the shown rows to change.
 * start points the store's app secret at the game's, empties it and logs in a new user; stop
 * clears the reward and deep-link listeners, closes the community window and logs out. openBox
 * polls the navigation content until the list shows exactly the expected row count, and rows
 * leaves footer views out, so the load-more footer is never counted.
 */
package com.elmetia.msgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.example.GameActivity;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.MessageRoutes;
import com.elmetia.testing.Sdk;
import com.lanvotec.foundation.resources.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxTest {
	private MessageRoutes.Store store;

	@Before
	public void start() {
		ShadowLog.stream = System.out;
		Sdk.start();
		store = Sdk.state().messages;
		// Rewards are checked against this secret; rewardWithWrongSignatureIsNotDispatched changes
		// it so the check fails.
		store.setAppSecret(GameActivity.APP_SECRET);
		// Clearing inside synchronized(store) keeps it from interleaving with other code holding
		// the store's lock.
		synchronized (store) {
			store.messages.clear();
		}
		// nanoTime makes the user name new for each test.
		Sdk.login("mb" + System.nanoTime());
	}

	@After
	public void stop() {
		ElmeTia.setOnDispatchRewardsListener(null);
		ElmeTia.setOnDeepLinkListener(null);
		ElmeTia.dismiss();
		Sdk.idleFor(300);
		Sdk.logout();
	}

	private ListView openBox(final int count) {
		PageUtils.openMessageBox();
		final ListView[] list = new ListView[1];
		Sdk.waitFor("the message list", () -> {
			// Either the content manager or its view may still be null while the page opens, so
			// both are checked before the lookup.
			View root = EventTracker.getNavigationContentManager() == null ? null : EventTracker.getNavigationContentManager().getView();
			list[0] = root == null ? null : (ListView) root.findViewById(ViewIds.msgbox_list);
			// Waits for the exact count, so a list still loading or one with extra rows keeps the
			// wait going.
			return list[0] != null && list[0].getAdapter() != null && rows(list[0]) == count;
		});
		return list[0];
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Builds a new row view from the adapter each call, with no view to reuse.
		return adapter.getView(position, null, list);
	}

	/** 17 messages: the first page shows 15, the footer loads the other 2; each shown one is marked read. */
	@Test
	public void listsPagesAndMarksRead() {
		List<MessageRoutes.Message> messages = new ArrayList<>();
		for (int i = 0; i < 17; i++) {
			// Added oldest first; the list shows newest first, so row 0 is "Title 16" and row 16
			// is "Title 0".
			messages.add(store.addMessage("notification", 0, "Title " + i, "Content " + i));
		}
		ListView list = openBox(15);
		assertEquals("Title 16", ((TextView) row(list, 0).findViewById(ViewIds.notification_title)).getText().toString());
		// The first page holds messages 2 to 16, the 15 newest, so those turn "1" while message 1,
		// not yet shown, stays "0".
		Sdk.waitFor("the first page marked read", () -> messages.get(2).status.equals("1") && messages.get(16).status.equals("1"));
		assertEquals("0", messages.get(1).status);
		Sdk.idleFor(1100);
		// The last adapter position is the footer; clicking it loads the second page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		Sdk.waitFor("the second page", () -> rows(list) == 17);
		assertEquals("Title 0", ((TextView) row(list, 16).findViewById(ViewIds.notification_title)).getText().toString());
		Sdk.waitFor("the second page marked read", () -> messages.get(0).status.equals("1"));
	}

	@Test
	public void deletesOne() {
		MessageRoutes.Message first = store.addMessage("notification", 0, "First", "one");
		store.addMessage("notification", 0, "Second", "two");
		ListView list = openBox(2);
		View r = row(list, 0);
		// The long click comes first, then the delete control in the same row.
		r.performLongClick();
		r.findViewById(ViewIds.notification_delete).performClick();
		Sdk.waitFor("deleted", () -> store.messages.size() == 1);
		Sdk.waitFor("row gone", () -> rows(list) == 1);
	}

	@Test
	public void claimsReward() {
		claimCoinsAndCheckTheGameGetsThem(false);
	}

	/** The box closed before the reward reply lands: the reward still reaches the game. */
	@Test
	public void rewardClaimedThenBoxClosedIsStillDispatched() {
		claimCoinsAndCheckTheGameGetsThem(true);
	}

	private void claimCoinsAndCheckTheGameGetsThem(boolean closeBoxAtOnce) {
		// One reward of 100 "coin"; the listener hands the game the dispatched list.
		store.addMessage("reward", 0, "Gift", "coins", new MessageRoutes.Reward("1", "coin", 100, ""));
		AtomicReference<ArrayList<KTRewardItem>> got = new AtomicReference<>();
		ElmeTia.setOnDispatchRewardsListener(got::set);
		ListView list = openBox(1);
		row(list, 0).findViewById(ViewIds.notification_action).performClick();
		if (closeBoxAtOnce) {
			// Closing right after the click puts the close before the reward reply arrives.
			ElmeTia.dismiss();
		}
		Sdk.waitFor("rewards", () -> got.get() != null);
		assertEquals(100, got.get().get(0).getValue());
	}

	@Test
	public void deepLink() {
		MessageRoutes.Message m = store.addMessage("deeplink", 0, "Go", "there");
		m.deepLink = "game://level/3";
		AtomicReference<String> got = new AtomicReference<>();
		ElmeTia.setOnDeepLinkListener(got::set);
		ListView list = openBox(1);
		row(list, 0).findViewById(ViewIds.notification_accept).performClick();
		Sdk.waitFor("link", () -> got.get() != null);
		assertEquals("game://level/3", got.get());
	}

	@Test
	public void emptiesAll() {
		store.addMessage("notification", 0, "First", "one");
		store.addMessage("notification", 0, "Second", "two");
		// Set only while the box is in use; the static flag is put back in finally so later tests
		// see it off.
		DefaultFeatureFlags.loginDisabled = true;
		try {
			ListView list = openBox(2);
			View page = list;
			// Walks up from the list to the first ancestor holding a view with id 1000, then
			// clicks that ancestor's rightStub.
			while (page.findViewById(1000) == null) {
				page = (View) page.getParent();
			}
			page.findViewById(ViewIds.rightStub).performClick();
			Sdk.idle();
			// Confirms with the positive button of the dialog that the click opened.
			ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIds.dialogPositiveButton).performClick();
			Sdk.waitFor("the box to be emptied", () -> store.messages.isEmpty());
			Sdk.waitFor("the rows to go", () -> rows(list) == 0);
		} finally {
			DefaultFeatureFlags.loginDisabled = false;
		}
	}

	@Test
	public void rewardWithWrongSignatureIsNotDispatched() {
		store.addMessage("reward", 0, "Gift", "coins", new MessageRoutes.Reward("1", "coin", 100, ""));
		// The message is made, then the secret changed, so the reward reply no longer matches the
		// game's secret.
		store.setAppSecret("not-the-game-secret");
		AtomicReference<ArrayList<KTRewardItem>> got = new AtomicReference<>();
		ElmeTia.setOnDispatchRewardsListener(got::set);
		ListView list = openBox(1);
		// Counting reward requests before the click lets the wait below detect the reply, then 500
		// ms more shows the listener was never called.
		int before = Sdk.server().requests("game/rewards/request").size();
		row(list, 0).findViewById(ViewIds.notification_action).performClick();
		Sdk.waitFor("the reward reply", () -> Sdk.server().requests("game/rewards/request").size() > before);
		Sdk.idleFor(500);
		assertNull(got.get());
	}

	@Test
	public void hotPageButtonOpensTheBox() {
		store.addMessage("notification", 0, "First", "one");
		ElmeTia.show();
		Sdk.waitFor("the hot page", () -> EventTracker.getNavigationContentManager() != null
				&& EventTracker.getNavigationContentManager().getView().findViewById(ViewIds.msgbox_button) != null);
		View root = EventTracker.getNavigationContentManager().getView();
		root.findViewById(ViewIds.msgbox_button).performClick();
		Sdk.waitFor("the message list", () -> {
			ListView list = (ListView) root.findViewById(ViewIds.msgbox_list);
			return list != null && list.getAdapter() != null && rows(list) == 1;
		});
	}
}
