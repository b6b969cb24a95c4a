/*
 * Robolectric tests of friend requests, friend lists, and the friends, community, search, nearby,
 * contacts and SNS screens, run against the server state reached through Sdk. Each test makes its
 * accounts through Sdk.state() with names made distinct by unique(), logs in, then drives
 * KTFriendship calls or the window's pages. Listener replies land in an AtomicReference that await
 * polls through waitFor, which moves the main looper on 20 ms per check. Server-side effects are
 * checked through Sdk.server() request logs or account fields. tearDown closes the window, logs
 * out and turns GPS off again.
 */
package com.elmetia.addfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elmetia.addfriends.search.ContactsFriendsPage;
import com.elmetia.addfriends.search.FriendRecommendPage;
import com.elmetia.addfriends.search.FriendRequestListPage;
import com.elmetia.addfriends.search.FriendSearchController;
import com.elmetia.addfriends.search.FriendsTabController;
import com.elmetia.addfriends.search.NearbyFriendAddController;
import com.elmetia.addfriends.search.SnsFriendsController;
import com.elmetia.community.topic.TopicMainController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CountryList;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.EventTracker;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.StandInServer;
import com.elmetia.stubs.server.StandInState.Account;
import com.elmetia.stubs.sns.StandInSnsPlugin;
import com.elmetia.testing.Sdk;
import com.elmetia.widget.ControllerStack;
import com.lanvotec.foundation.resources.ResourceIds;
import com.lanvotec.util.PasswordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Friends through KTFriendship and the friends screens of the window, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@Before
	public void setUp() {
		Sdk.start();
	}

	@After
	public void tearDown() {
		ElmeTia.dismiss();
		// The 300 ms idle lets the window finish closing before the logout.
		Sdk.idleFor(300);
		Sdk.logout();
		// This turns GPS back off, because nearbyUsersComeFromTheLocationTheTestSets turns it on.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
	}

	private static String unique(String name) {
		// The nanoTime suffix keeps names distinct between calls, so accounts and search tokens
		// don't match ones made earlier.
		return name + System.nanoTime();
	}

	private static Account account(String name) {
		String username = unique(name);
		// The username doubles as the nickname, and the account stores the encoded form of
		// Sdk.PASSWORD while loginAs passes the plain one to the SDK's login.
		return Sdk.state().createAccount(username, username, PasswordUtil.encode(Sdk.PASSWORD));
	}

	/** Logs in through the SDK's username login as an account made by account(). */
	private static void loginAs(Account account) {
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTLoginManager.loginWithUsername(account.username, Sdk.PASSWORD, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
				// Only the success flag is kept; user and error are dropped.
				result.set(new Object[] {isSuccess});
			}
		});
		assertTrue((Boolean) await(result)[0]);
	}

	/**
	 * Sdk.waitFor that also moves the main looper's clock on, so the pages' delayed messages
	 * (MyFriendsPage shows its list 10 ms after the requests arrive) run.
	 */
	private static void waitFor(String what, final Callable<Boolean> condition) {
		Sdk.waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Each poll moves the main looper's clock on 20 ms, so a wait of n polls also runs
				// messages delayed by up to about 20n ms.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return condition.call();
			}
		});
	}

	private static Object[] await(final AtomicReference<Object[]> result) {
		waitFor("the reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The listener has replied once it has stored its array; await then returns that
				// array.
				return result.get() != null;
			}
		});
		return result.get();
	}

	private static Object[] send(Account... targets) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Account target : targets) {
			ids.add(String.valueOf(target.id));
		}
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		// The count passed is the number of ids; the reply array is {successful, totalCount,
		// error}.
		KTFriendship.sendFriendRequests(ids.size(), ids, new KTFriendship.OnAddFriendsListener() {
			@Override
			public void onAddFriendResult(boolean successful, int totalCount, KTError error) {
				result.set(new Object[] {successful, totalCount, error});
			}
		});
		return await(result);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<KTUser> friendList() {
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTFriendship.friendList(new KTFriendship.OnGetFriendsListener() {
			@Override
			public void onGetFriendsResult(boolean successful, ArrayList<KTUser> users, int total, KTError error) {
				result.set(new Object[] {successful, users, total, error});
			}
		});
		Object[] reply = await(result);
		assertTrue((Boolean) reply[0]);
		// The reported total must equal the number of users returned.
		assertEquals(((ArrayList<KTUser>) reply[1]).size(), reply[2]);
		return (ArrayList<KTUser>) reply[1];
	}

	private static LocationManager locationManager() {
		return (LocationManager) Sdk.activity().getSystemService(Context.LOCATION_SERVICE);
	}

	private static BaseController top() {
		ControllerStack stack = EventTracker.getNavigationContentManager();
		// This is null while the window's navigation stack does not exist, for example before the
		// window opens.
		return stack == null ? null : (BaseController) stack.peek();
	}

	private static BaseController waitForTop(final Class<?> page) {
		waitFor(page.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the page type and an inflated view are required, so callers can look up
				// views on the returned page at once.
				return page.isInstance(top()) && top().getView() != null;
			}
		});
		return top();
	}

	/** Opens the window on a tab, as a pending intent from the SDK does. */
	private static BaseController openTab(int module) {
		Intent intent = new Intent();
		intent.putExtra("target-module", module);
		EventTracker.sendIntent(intent);
		// Any module other than MODULE_FRIENDS is expected to open TopicMainController.
		return waitForTop(module == EventTracker.MODULE_FRIENDS ? FriendsTabController.class : TopicMainController.class);
	}

	/** Clicks tab index of a page's own tab bar. */
	private static void selectTab(BaseController page, int index) {
		ViewGroup tabs = (ViewGroup) page.getView().findViewById(ViewIds.tabContainer);
		// Tab views sit at even child positions of the container, so tab index i is child 2i.
		tabs.getChildAt(index * 2).performClick();
	}

	/** The rows of a list once it has at least count of them. */
	private static ItemAdapter rows(final View root, final int listId, final int count) {
		waitFor("rows in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
				// This stays null while the list is not found or has no adapter yet, so polling
				// goes on.
				ItemAdapter adapter = list == null || list.getAdapter() == null ? null : ItemAdapter.fromAdapterView(list);
				return adapter != null && adapter.getCount() >= count;
			}
		});
		return ItemAdapter.fromAdapterView((AdapterView<?>) root.findViewById(listId));
	}

	private static View row(ItemAdapter adapter, int position) {
		// Each call builds a fresh row view, with no recycled view and no parent.
		return adapter.getView(position, null, null);
	}

	/** All texts shown in a view. */
	private static String texts(View view) {
		if (view instanceof TextView) {
			// Each TextView's text is followed by "|" in tree order, so a row showing "Ann" then
			// "x" gives "Ann|x|"; tests rely on this to check texts that sit next to each other.
			return ((TextView) view).getText() + "|";
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	/** Clicks the positive button of the dialog shown last. */
	private static String confirmDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This fails unless the latest dialog is still showing; the button label is returned so
		// that callers can check which action was confirmed.
		assertTrue(dialog.isShowing());
		TextView ok = (TextView) dialog.findViewById(ResourceIds.ViewIds.dialogPositiveButton);
		String label = ok.getText().toString();
		ok.performClick();
		Sdk.idle();
		return label;
	}

	private static String lastParam(String path, String name) {
		List<StandInServer.Request> requests = Sdk.server().requests(path);
		// This is null when the path has no requests; otherwise it is the parameter from the
		// latest one.
		return requests.isEmpty() ? null : requests.get(requests.size() - 1).params.get(name);
	}

	/** Opens the request list through KTFriendship and returns its rows once loaded. */
	private static ItemAdapter openRequests(int count) {
		KTFriendship.showFriendRequestsView();
		BaseController page = waitForTop(FriendRequestListPage.class);
		// KTFriendship.showFriendRequestsView must open the SDK window itself.
		assertTrue(ElmeTia.isShowing());
		return rows(page.getView(), ViewIds.apply_add_friends_list_view, count);
	}

	private static void sendAs(Account sender, Account... targets) {
		loginAs(sender);
		// Each target must be counted in the reply before the sender logs out.
		assertEquals(targets.length, send(targets)[1]);
		Sdk.logout();
	}

	@Test
	public void requestsSentAreListedToTheirTargetsAndAcceptingMakesFriends() {
		Account b = account("b");
		Account c = account("c");
		// a logs in through Sdk.login, while b and c exist only on the server until b logs in
		// below.
		Account a = Sdk.login(unique("a"));
		Object[] sent = send(b, c);
		assertTrue((Boolean) sent[0]);
		assertEquals(2, sent[1]);
		Sdk.logout();

		loginAs(b);
		// b must see exactly one request, the one from a.
		ItemAdapter requests = openRequests(1);
		assertEquals(1, requests.getCount());
		View row = row(requests, 0);
		assertTrue(texts(row).contains(a.nickname));
		// The more button on a request row accepts it; the wait then checks the server's friend
		// set of b.
		row.findViewById(ViewIds.moreButton).performClick();
		waitFor("the accept", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return b.friends.contains(a.id);
			}
		});
		// After the accept, b's friend list holds a alone.
		ArrayList<KTUser> friends = friendList();
		assertEquals(1, friends.size());
		assertEquals(String.valueOf(a.id), friends.get(0).getUserId());
	}

	@Test
	public void rejectingRemovesARequestAndClearingAllRemovesTheRest() {
		Account target = account("target");
		// Two senders give the target two requests.
		sendAs(account("x"), target);
		sendAs(account("y"), target);
		loginAs(target);
		final ItemAdapter requests = openRequests(2);
		View row = row(requests, 0);
		// The long press comes before the delete button's click, which rejects the first request
		// and leaves one.
		row.performLongClick();
		row.findViewById(ViewIds.deleteButton).performClick();
		waitFor("the reject", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return requests.getCount() == 1;
			}
		});

		// The right title button clears all remaining requests after an OK confirmation, and the
		// request page then closes.
		top().getView().findViewById(ViewIds.rightStub).performClick();
		assertEquals(Sdk.activity().getString(StringIds.ok), confirmDialog());
		waitFor("the request list to close", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !(top() instanceof FriendRequestListPage);
			}
		});
		assertEquals(0, openRequests(0).getCount());
		// Neither request became a friendship.
		assertTrue(friendList().isEmpty());
	}

	@Test
	public void friendsTabShowsPlayersThenTheInvitePromptThenMyFriendsWithRequests() {
		Account friend = account("friend");
		Account me = Sdk.login(unique("me"));
		BaseController tab = openTab(EventTracker.MODULE_FRIENDS);
		// Community users: CommunityUsersPage asks for its page with pagesize 0.
		assertTrue(rows(tab.getView(), ViewIds.users_grid, 2).getCount() >= 2);

		// First visit with no friends: the invite prompt (FriendRecommendPage), left by skip.
		selectTab(tab, 1);
		// The prompt must list at least one recommendation before its right button is pressed, and
		// the friends tab must then be back on top.
		BaseController prompt = waitForTop(FriendRecommendPage.class);
		rows(prompt.getView(), ViewIds.recomm_list, 1);
		prompt.getView().findViewById(ViewIds.rightStub).performClick();
		waitForTop(FriendsTabController.class);

		// Later visits: my friends, with the requests banner leading to the request list.
		ElmeTia.dismiss();
		Sdk.idleFor(300);
		// The friendship is made on the server directly, then a new account sends me a request so
		// that the banner has something to show.
		Sdk.state().makeFriends(me, friend);
		Sdk.logout();
		sendAs(account("asker"), me);
		loginAs(me);
		tab = openTab(EventTracker.MODULE_FRIENDS);
		selectTab(tab, 1);
		final View root = tab.getView();
		// A title row, then the friends.
		assertTrue(texts(row(rows(root, ViewIds.friend_list, 2), 1)).contains(friend.nickname));
		waitFor("the requests banner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return root.findViewById(ViewIds.new_requests_layout).getVisibility() == View.VISIBLE;
			}
		});
		root.findViewById(ViewIds.new_requests_button).performClick();
		// The banner button opens the request list, which holds the one request from asker.
		assertEquals(1, rows(waitForTop(FriendRequestListPage.class).getView(), ViewIds.apply_add_friends_list_view, 1).getCount());
	}

	@Test
	public void friendsActivityFeedShowsWhatFriendsPosted() throws Exception {
		Account friend = account("poster");
		Account me = Sdk.login(unique("reader"));
		Sdk.state().makeFriends(me, friend);
		// The friend's topic is added on the server; tab 1 of the community page is the friends'
		// activity feed, which should show it with the friend's nickname.
		Sdk.state().community.addTopic(friend, 1, "Posted by a friend");
		BaseController main = openTab(EventTracker.MODULE_COMMUNITY);
		selectTab(main, 1);
		View row = row(rows(main.getView(), ViewIds.activityList, 1), 0);
		assertTrue(texts(row).contains("Posted by a friend"));
		assertTrue(texts(row).contains(friend.nickname));
	}

	/** Opens the add-friends page from the friends tab's button. */
	private static BaseController openFriendSearch() {
		BaseController tab = openTab(EventTracker.MODULE_FRIENDS);
		tab.getView().findViewById(ViewIds.addFriendButton).performClick();
		return waitForTop(FriendSearchController.class);
	}

	@Test
	public void searchFindsUsersByNicknameAndAnEmptySearchSendsNothing() {
		String token = unique("zq");
		// Both nicknames share the token, so one search should match exactly these two accounts.
		Account found = Sdk.state().createAccount(unique("u"), "Ann " + token, "x");
		Sdk.state().createAccount(unique("u"), "Bob " + token, "x");
		Sdk.login(unique("seeker"));
		BaseController search = openFriendSearch();
		View root = search.getView();
		EditText input = (EditText) root.findViewById(ViewIds.search_input);
		// The number of searches before typing is the baseline for both checks below.
		int searches = Sdk.server().requests("game/user/search").size();
		input.setText(token);
		root.findViewById(ViewIds.search_tip).performClick();
		waitFor("the search", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Sdk.server().requests("game/user/search").size() > searches;
			}
		});
		ItemAdapter users = rows(root, ViewIds.user_list, 2);
		// Idling after the rows appear makes the exact count of 2 fail if more rows arrive late.
		Sdk.idleFor(300);
		assertEquals(2, users.getCount());
		assertTrue(texts(row(users, 0)).contains("Ann " + token));

		// Selecting Ann's row and then inviting sends one request whose user_ids is her id alone.
		row(users, 0).performClick();
		root.findViewById(ViewIds.invite_button).performClick();
		waitFor("the request", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.valueOf(found.id).equals(lastParam("user/friendrequest/send", "user_ids"));
			}
		});

		// Emptied, the search goes back to the recommendations: its button hides, nothing is searched.
		input.setText("");
		Sdk.idleFor(300);
		assertEquals(View.GONE, root.findViewById(ViewIds.search_tip).getVisibility());
		// Only the one search made above has reached the server.
		assertEquals(searches + 1, Sdk.server().requests("game/user/search").size());
	}

	@Test
	public void nearbyUsersComeFromTheLocationTheTestSets() {
		Account near = account("near");
		// near is 0.01 degrees off the simulated fix on each axis, and far is 0.69 and 0.81
		// degrees off, so near is expected first.
		near.longitude = 151.2;
		near.latitude = -33.9;
		Account far = account("far");
		far.longitude = 151.9;
		far.latitude = -33.1;
		Sdk.login(unique("walker"));
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		openFriendSearch().getView().findViewById(ViewIds.nearby_friends_button).performClick();
		BaseController nearby = waitForTop(NearbyFriendAddController.class);
		// The page's first dialog is confirmed before the fix arrives.
		confirmDialog();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(151.21);
		here.setLatitude(-33.91);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(here);
		ItemAdapter users = rows(nearby.getView(), ViewIds.nearby_list, 2);
		assertTrue(texts(row(users, 0)).contains(near.nickname));
		assertTrue(texts(row(users, 1)).contains(far.nickname));
		// The nearby request sends the longitude of the fix, not of any account.
		assertEquals("151.21", lastParam("user/nearby/list", "longitude"));
	}

	/** The phone's contacts: one on the server, one not. */
	public static class Contacts extends ContentProvider {
		/**
		 * The test sets this before the provider is queried; the first row uses it and so matches
		 * the server account.
		 */
		static String number;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "display_name", "data1"});
			cursor.addRow(new Object[] {"1", "Zoe Phone", number});
			// The "999" prefix makes this number differ from the server account's number.
			cursor.addRow(new Object[] {"2", "Al Nophone", "999" + number});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsFoundOnTheServerAreOfferedAsFriends() {
		Account onServer = account("phone");
		// The last eight digits of nanoTime give a phone number that the provider and the account
		// share.
		onServer.phoneNumber = Contacts.number = String.valueOf(System.nanoTime() % 100000000L);
		// The region is the country of the default locale, as CountryList describes it.
		onServer.phoneRegionCode = CountryList.findCountry(Sdk.activity(), Locale.getDefault().getCountry()).description;
		// This registers Contacts under the contacts authority so the page's contact queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Sdk.login(unique("dialer"));
		openFriendSearch().getView().findViewById(ViewIds.contacts_friends_button).performClick();
		BaseController contacts = waitForTop(ContactsFriendsPage.class);
		confirmDialog();
		ItemAdapter rows = rows(contacts.getView(), ViewIds.listView, 2);
		View first = row(rows, 0);
		assertTrue(texts(first).contains("Zoe Phone"));
		assertTrue(texts(row(rows, 1)).contains("Al Nophone"));
		// The action on the matched row sends a request to the server account.
		first.findViewById(ViewIds.cell_friend_request_item_action).performClick();
		waitFor("the request", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return String.valueOf(onServer.id).equals(lastParam("user/friendrequest/send", "user_ids"));
			}
		});
	}

	@Test
	public void snsFriendsTheServerMatchesAreOfferedAsFriends() {
		Account onSns = account("sns");
		onSns.snsIds.put(StandInSnsPlugin.NAME, unique("snsid"));
		// Only the first SNS friend has an account with that SNS id; the second should be filtered
		// out.
		StandInSnsPlugin.FRIENDS.put(onSns.snsIds.get(StandInSnsPlugin.NAME), "Sns Pal");
		StandInSnsPlugin.FRIENDS.put(unique("snsid"), "Not Here");
		try {
			Sdk.login(unique("sharer"));
			openFriendSearch().getView().findViewById(ViewIds.sns_share_button).performClick();
			GridView targets = (GridView) shadowOf(Sdk.activity().getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(ResourceIds.ViewIds.shareTargetGrid);
			// The first icon in the share popup's grid is clicked to pick the SNS.
			targets.getAdapter().getView(0, null, targets).findViewById(ResourceIds.ViewIds.shareTargetIcon).performClick();
			BaseController friends = waitForTop(SnsFriendsController.class);
			ItemAdapter rows = rows(friends.getView(), ViewIds.list_view, 1);
			assertEquals(1, rows.getCount());
			View row = row(rows, 0);
			// The row shows the account nickname immediately followed by the SNS name.
			assertTrue(texts(row).contains(onSns.nickname + "|Sns Pal|"));
			row.findViewById(ViewIds.sns_action).performClick();
			waitFor("the request", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return String.valueOf(onSns.id).equals(lastParam("user/friendrequest/send", "user_ids"));
				}
			});
		} finally {
			// FRIENDS is static, so it is cleared even when the test fails.
			StandInSnsPlugin.FRIENDS.clear();
		}
	}
}
