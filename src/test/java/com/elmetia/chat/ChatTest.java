/*
 * Drives two accounts, A and B, through the SDK's chat pages under Robolectric, with both made
 * friends in the shared server state. setUp puts a chat key in the base info and waits for the
 * chat flag before it creates the accounts. Each test logs in as one account, opens the window on
 * the chat tab with an EventTracker intent, and reads list rows through ItemAdapter. Every wait
 * goes through the local waitFor, which moves the main looper on 20 ms before each check.
 * StandInChatPlugin.SENT holds the messages sent and is reset before and after each test.
 */
package com.elmetia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.chat.ui.KTChatBlockedUsersController;
import com.elmetia.chat.ui.KTChatController;
import com.elmetia.chat.ui.KTChatListController;
import com.elmetia.chat.ui.KTChatSelectFriendController;
import com.elmetia.chat.ui.KTChatSplashscreenController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.EventTracker;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.AccountSettingsPage;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.chat.StandInChatPlugin;
import com.elmetia.stubs.server.StandInState.Account;
import com.elmetia.testing.Sdk;
import com.elmetia.widget.ControllerStack;
import com.lanvotec.foundation.resources.ResourceIds;
import com.lanvotec.util.PasswordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Chat between two players of one run, through the chat tab of the window, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * The players of one test, made unique with System.nanoTime(); A starts the chat and sends, B
	 * receives, blocks and deletes.
	 */
	private Account a;
	private Account b;

	@Before
	public void setUp() {
		// Cleared before anything logs in, so SENT.size() counts only this test's sends.
		StandInChatPlugin.reset();
		// A server that offers chat: the base info carries the chat key.
		Sdk.state().chatAppKey = "chat-test";
		Sdk.start();
		// The chat tests below need the flag that the loaded base info turns on.
		waitFor("chat to be enabled", () -> DefaultFeatureFlags.chatEnabled);
		long n = System.nanoTime();
		a = account("chat_a" + n);
		b = account("chat_b" + n);
		// Without this friendship B would not appear in A's friend picker.
		Sdk.state().makeFriends(a, b);
	}

	@After
	public void tearDown() {
		// The window is closed and given time to settle before logout, so no chat page outlives
		// the session.
		ElmeTia.dismiss();
		Sdk.idleFor(200);
		Sdk.logout();
		Sdk.state().chatAppKey = null;
		// The flag is static and would carry over to the next test if it were not reset here.
		DefaultFeatureFlags.chatEnabled = false;
		StandInChatPlugin.reset();
	}

	private static Account account(String name) {
		// The server keeps the encoded form of Sdk.PASSWORD, and loginAs sends the plain one.
		return Sdk.state().createAccount(name, name, PasswordUtil.encode(Sdk.PASSWORD));
	}

	/** Logs the SDK in as the account and waits for its chat login. */
	private static void loginAs(Account account) {
		// Logs out first, so logging in as the other account starts from no session.
		Sdk.logout();
		// Null means the callback has not come yet, and false means a failed login, so the wait
		// and the assert can tell them apart.
		final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
		KTLoginManager.loginWithUsername(account.username, Sdk.PASSWORD, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
				result.set(isSuccess);
			}
		});
		waitFor("the login", () -> result.get() != null);
		assertTrue(result.get());
		// The SDK login alone is not enough: chat pages are used only after the separate chat
		// login reports online.
		waitFor("the chat login", () -> KTChat.loginStatus(Sdk.activity()) == KTChat.LOGIN_STATUS_ONLINE);
		Sdk.idleFor(100);
	}

	private static void waitFor(String what, final Callable<Boolean> condition) {
		Sdk.waitFor(what, () -> {
			// Each poll moves the main looper on 20 ms, so callbacks the chat code posts to it run
			// between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	private static BaseController top() {
		ControllerStack stack = EventTracker.getNavigationContentManager();
		// Null when no navigation stack exists; otherwise the page on top.
		return stack == null ? null : (BaseController) stack.peek();
	}

	@SuppressWarnings("unchecked")
	private static <T> T waitForTop(final Class<T> page) {
		// Needs both the class and an inflated view, because callers read from getView() at once.
		waitFor(page.getSimpleName(), () -> page.isInstance(top()) && top().getView() != null);
		return (T) top();
	}

	/** Opens the window on the chat tab. */
	private static BaseController openChat() {
		Intent intent = new Intent();
		intent.putExtra("target-module", EventTracker.MODULE_CHAT);
		EventTracker.sendIntent(intent);
		// Any page with a view satisfies this; callers then wait for the page class they expect.
		waitFor("the chat tab", () -> top() != null && top().getView() != null);
		return top();
	}

	/** The rows of a list once it has count of them. */
	private static ItemAdapter rows(final BaseController page, final int listId, final int count) {
		waitFor(count + " rows", () -> {
			AdapterView<?> list = (AdapterView<?>) page.getView().findViewById(listId);
			// The count must match exactly, so a count of 0 waits for a list that has been
			// emptied, as after deleting a session or unblocking.
			return list.getAdapter() != null && ItemAdapter.fromAdapterView(list).getCount() == count;
		});
		return ItemAdapter.fromAdapterView((AdapterView<?>) page.getView().findViewById(listId));
	}

	private static View row(ItemAdapter adapter, int position) {
		// Builds a new row view with no recycled view, so it shows the adapter's data at call
		// time; a row taken earlier does not update, which is why tests fetch rows again after a
		// change.
		return adapter.getView(position, null, null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void confirmDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Idles after the click so the confirmed action runs before the caller goes on.
		dialog.findViewById(ResourceIds.ViewIds.dialogPositiveButton).performClick();
		Sdk.idle();
	}

	/** As A: the chat tab, the friends picker, B, then the text typed and sent. */
	private KTChatController startChatAndSend(String text) {
		KTChatController chat = startChat();
		type(chat, text);
		chat.getView().findViewById(ViewIds.chat_send_button).performClick();
		// One send is expected because SENT was emptied in setUp.
		waitFor("the send", () -> StandInChatPlugin.SENT.size() == 1);
		return chat;
	}

	/** As A: the chat tab, the friends picker, then B. */
	private KTChatController startChat() {
		loginAs(a);
		// The server marks A active on its chat login; B has not logged in to chat here, so it is
		// marked by hand.
		assertTrue("chat login activates the player on the server", a.chatActive);
		b.chatActive = true;
		// A friend who never logged in to chat is not offered.
		Sdk.state().makeFriends(a, account("chat_c" + System.nanoTime()));
		openChat();
		KTChatSplashscreenController splash = waitForTop(KTChatSplashscreenController.class);
		waitFor("the empty hint", () -> splash.getView().findViewById(ViewIds.empty_layout).getVisibility() == View.VISIBLE);
		splash.getView().findViewById(ViewIds.start_chat_button).performClick();
		KTChatSelectFriendController picker = waitForTop(KTChatSelectFriendController.class);
		// Exactly one row shows that only B was offered.
		ItemAdapter friends = rows(picker, ViewIds.friend_list, 1);
		View friend = row(friends, 0);
		assertEquals(b.nickname, text(friend, ViewIds.friendName));
		assertEquals(View.VISIBLE, picker.getView().findViewById(ViewIds.search_layout).getVisibility());
		assertEquals(View.GONE, picker.getView().findViewById(ViewIds.empty_icon).getVisibility());
		friend.findViewById(ViewIds.friendTouchLayout).performClick();
		KTChatController chat = waitForTop(KTChatController.class);
		// The chat sits directly above one page, so the picker is no longer on the stack.
		assertEquals(1, EventTracker.getNavigationContentManager().size() - 1);
		return chat;
	}

	private static void type(KTChatController chat, String text) {
		((EditText) chat.getView().findViewById(ViewIds.chat_message_input)).setText(text);
	}

	/** As B: the chat tab's session list with its rows. */
	private KTChatListController sessionsOf(Account account, int count) {
		// Closes the window first so the next account's login starts with no chat page open.
		ElmeTia.dismiss();
		Sdk.idle();
		loginAs(account);
		openChat();
		// Callers reach here only for accounts that already have a session, so the tab shows the
		// session list rather than the splash page.
		KTChatListController list = waitForTop(KTChatListController.class);
		rows(list, ViewIds.chat_session_list, count);
		return list;
	}

	@Test
	public void aTextSentFromTheFriendsPickerReachesTheFriendsSessionListUnreadUntilOpened() {
		KTChatController chat = startChatAndSend("hello B");
		// The plugin records the text exactly as typed.
		assertEquals("hello B", StandInChatPlugin.SENT.get(0).text);
		ItemAdapter messages = rows(chat, ViewIds.chat_message_list, 1);
		View sent = row(messages, 0);
		assertEquals("hello B", text(sent, ViewIds.cell_sent_message_item_text_content));
		// A hidden failed icon means the send succeeded.
		assertEquals(View.GONE, sent.findViewById(ViewIds.cell_sent_message_item_failed_icon).getVisibility());

		KTChatListController list = sessionsOf(b, 1);
		View session = row(rows(list, ViewIds.chat_session_list, 1), 0);
		assertEquals(a.nickname, text(session, ViewIds.chatName));
		assertEquals("hello B", text(session, ViewIds.chatMessage));
		// One message from A gives an unread count of "1".
		assertEquals("1", text(session, ViewIds.chatUnreadCount));
		assertEquals(View.VISIBLE, session.findViewById(ViewIds.chatUnreadCount).getVisibility());

		session.findViewById(ViewIds.chatContent).performClick();
		KTChatController opened = waitForTop(KTChatController.class);
		View received = row(rows(opened, ViewIds.chat_message_list, 1), 0);
		assertEquals("hello B", text(received, ViewIds.cell_received_message_item_text_content));
		// Opening the session marks its message read, so the total across sessions is 0.
		assertEquals(0, KTChat.totalUnreadMessageCount(Sdk.activity()));

		opened.onBackPressed(Sdk.activity());
		waitForTop(KTChatListController.class);
		// The row is fetched again because the earlier one is a snapshot taken before the read.
		session = row(rows(list, ViewIds.chat_session_list, 1), 0);
		assertEquals(View.GONE, session.findViewById(ViewIds.chatUnreadCount).getVisibility());
	}

	@Test
	public void aServerThatStopsOfferingChatLogsOutOfChatOnly() {
		loginAs(a);
		// The next base info carries no chat key.
		Sdk.state().chatAppKey = null;
		// Starting again reloads the base info, now without a chat key.
		Sdk.start();
		waitFor("the chat logout", () -> KTChat.loginStatus(Sdk.activity()) == KTChat.LOGIN_STATUS_NOTLOGIN);
		Sdk.idleFor(100);
		assertFalse(DefaultFeatureFlags.chatEnabled);
		// Only chat is affected: the SDK session survives the lost chat key.
		assertTrue("the player stays signed in to the SDK", KTLoginManager.isLoggedIn());
	}

	/** Clicks the item with this id in the menu popup shown last. */
	private static void pickMenuItem(int itemId) {
		Sdk.idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ListView items = (ListView) menu.getContentView().findViewById(ResourceIds.ViewIds.menuDialogItemList);
		// Matches by item id rather than position, so menu order does not matter; a missing id
		// fails the test.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.getAdapter().getView(i, null, items).performClick();
				Sdk.idle();
				return;
			}
		}
		throw new AssertionError("no such menu item");
	}

	private static String title(BaseController page) {
		return ((TextView) page.getView().findViewById(ViewIds.titleText)).getText().toString();
	}

	/** As the account: the chat with the first session of the chat tab's list. */
	private KTChatController openSession(Account account) {
		KTChatListController list = sessionsOf(account, 1);
		row(rows(list, ViewIds.chat_session_list, 1), 0).findViewById(ViewIds.chatContent).performClick();
		KTChatController chat = waitForTop(KTChatController.class);
		// Waits until the one message loads, so the chat is ready to use.
		rows(chat, ViewIds.chat_message_list, 1);
		return chat;
	}

	/** As the account: the blocked users page, from the profile tab's settings (a debug-mode row). */
	private KTChatBlockedUsersController blockedUsers() {
		boolean debug = DefaultFeatureFlags.debugMode;
		// The blocked users row shows only in debug mode; the finally block restores the flag even
		// if a wait fails.
		DefaultFeatureFlags.debugMode = true;
		try {
			Intent intent = new Intent();
			intent.putExtra("target-module", EventTracker.MODULE_PROFILE);
			EventTracker.sendIntent(intent);
			// The profile page's right title button opens the settings page.
			waitForTop(ProfileController.class).getView().findViewById(ViewIds.rightStub).performClick();
			waitForTop(AccountSettingsPage.class).getView().findViewById(ViewIds.blockedUsersRow).performClick();
			return waitForTop(KTChatBlockedUsersController.class);
		} finally {
			DefaultFeatureFlags.debugMode = debug;
		}
	}

	@Test
	public void blockingKeepsTheNextMessagesOutAndTheBlockedListUnblocks() {
		startChatAndSend("first");

		// B blocks A from the chat's title bar menu.
		KTChatController withA = openSession(b);
		assertEquals(a.nickname, title(withA));
		// The left title button opens the chat's title bar menu.
		withA.getView().findViewById(ViewIds.leftStub).performClick();
		pickMenuItem(ViewIds.menu_block_user);
		confirmDialog();
		// The title suffix confirms the block took effect.
		waitFor("the blocked title", () -> title(withA).equals(a.nickname + " (blocked)"));

		// A's next message fails and does not reach B.
		KTChatController chat = openSession(a);
		type(chat, "second");
		chat.getView().findViewById(ViewIds.chat_send_button).performClick();
		// Two rows: "first" and the failed "second".
		ItemAdapter messages = rows(chat, ViewIds.chat_message_list, 2);
		waitFor("the failed send", () -> row(messages, 1).findViewById(ViewIds.cell_sent_message_item_failed_icon).getVisibility() == View.VISIBLE);
		// SENT still holds only "first", so the blocked message never reached the plugin's send
		// record.
		assertEquals(1, StandInChatPlugin.SENT.size());
		View session = row(rows(sessionsOf(b, 1), ViewIds.chat_session_list, 1), 0);
		assertEquals("first", text(session, ViewIds.chatMessage));
		// No unread badge, because "second" never arrived at B.
		assertEquals(View.GONE, session.findViewById(ViewIds.chatUnreadCount).getVisibility());

		// The blocked list shows A; unblocking takes A off it.
		KTChatBlockedUsersController blocked = blockedUsers();
		View row = row(rows(blocked, ViewIds.blocked_users_list, 1), 0);
		assertEquals(a.nickname, text(row, ViewIds.chatTargetName));
		assertEquals("Unblock", text(row, ViewIds.chatTargetAction));
		row.findViewById(ViewIds.chatTargetAction).performClick();
		confirmDialog();
		// Waiting for 0 rows shows the unblocked user left the list.
		rows(blocked, ViewIds.blocked_users_list, 0);
		waitFor("the empty view", () -> blocked.getView().findViewById(ViewIds.blocked_users_empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void deletingASessionRemovesItFromTheList() {
		startChatAndSend("hello");
		KTChatListController list = sessionsOf(b, 1);
		// A long click opens the session's menu, not the chat.
		row(rows(list, ViewIds.chat_session_list, 1), 0).findViewById(ViewIds.chatContent).performLongClick();
		pickMenuItem(ViewIds.delete_session);
		rows(list, ViewIds.chat_session_list, 0);
		// The deleted session leaves no last message with A.
		assertEquals(null, KTChat.lastMessage(Sdk.activity(), chatUser(a)));
		// "Start a chat" under the emptied list opens the friend picker.
		list.getView().findViewById(ViewIds.chat_list_action).performClick();
		waitForTop(KTChatSelectFriendController.class);
	}

	private static KTChatUser chatUser(Account account) {
		KTChatUser user = new KTChatUser();
		// Chat users are keyed by the account id as a string, not by its username.
		user.username = String.valueOf(account.id);
		return user;
	}

	@Test
	public void anEmptyMessageIsNotSent() {
		KTChatController chat = startChat();
		View send = chat.getView().findViewById(ViewIds.chat_send_button);
		// With the input empty the send button is not shown, so empty text cannot be sent.
		assertFalse("no send button while the input is empty", send.isShown());
		type(chat, "x");
		assertTrue(send.isShown());
		type(chat, "");
		assertFalse(send.isShown());
		assertEquals(0, StandInChatPlugin.SENT.size());
	}
}
