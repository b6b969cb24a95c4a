/*
 * Drives the account flows end to end under Robolectric: each test works the login dialog or calls
 * KTAccountManager, lets the main looper run through the Sdk helpers, then checks the session, the
 * server's recorded requests and the listener callbacks. setUp starts the SDK logged out and
 * records every login-status change in statusChanges, which tests clear just before the step they
 * check. tearDown closes any open dialog and resets the listener, sync sign-on, the SNS plugin
 * identity and the session. The dialog helpers look inside KTLoginManager.loginDialog, so
 * openLoginView must run before view, click or type.
 */
package com.elmetia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.open.ElmeTia;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.stubs.sns.StandInSnsPlugin;
import com.elmetia.testing.Sdk;
import com.elmetia.tools.ToolUtils;
import com.lanvotec.util.PasswordUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Login, register, password and logout through KTAccountManager and the login dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Appended by unique, so two names made within the same nanoTime remainder still differ.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	/**
	 * Each entry is {isLoggedIn, user} in the order the listener fired; tests read the last entry
	 * or the count.
	 */
	private final List<Object[]> statusChanges = new ArrayList<Object[]>();

	@Before
	public void setUp() {
		Sdk.start();
		// Logging out and idling before the listener is installed keeps a leftover session's
		// status change out of statusChanges.
		Sdk.logout();
		Sdk.idle();
		KTAccountManager.setLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {
			@Override
			public void onLoginStatusChanged(boolean isLoggedIn, KTUser user) {
				statusChanges.add(new Object[] {isLoggedIn, user});
			}
		});
	}

	@After
	public void tearDown() {
		// The dialog is held in a static field, so a dialog left open by a failed test would
		// otherwise be what the next test finds.
		if (KTLoginManager.loginDialog != null) {
			KTLoginManager.loginDialog.dismiss();
		}
		KTAccountManager.setLoginStatusChangedListener(null);
		// Global switches that tests change are put back to off, and the session is ended, so each
		// test starts from the same state.
		KTLoginManager.setSyncSignOn(false);
		StandInSnsPlugin.signInAs(null, null);
		Sdk.logout();
	}

	private static String unique(String prefix) {
		// Builds prefix, then nanoTime modulo 100000, then the counter; for example "reg", a
		// remainder of 4321 and counter 7 give "reg43217".
		return prefix + System.nanoTime() % 100000 + SEQ.incrementAndGet();
	}

	/** Opens the login dialog through KTAccountManager; the listener gets the result on dismiss. */
	private static AtomicReference<Object[]> openLoginView() {
		// Stays null until the dialog reports {successful, user, error}; callers wait on it or
		// read it after a login.
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTAccountManager.showLoginView(true, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean successful, KTUser user, KTError error) {
				result.set(new Object[] {successful, user, error});
			}
		});
		// Blocks until the static dialog exists and is showing, so the view lookups that follow
		// find its window.
		Sdk.waitFor("the login dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return KTLoginManager.loginDialog != null && KTLoginManager.loginDialog.isShowing();
			}
		});
		return result;
	}

	private static View view(int id) {
		// Idling first lets page changes posted by earlier clicks finish before the lookup; a
		// missing view fails with its id in the message.
		Sdk.idle();
		View v = KTLoginManager.loginDialog.getWindow().getDecorView().findViewById(id);
		assertNotNull("view " + id + " in the login dialog", v);
		return v;
	}

	private static void click(int id) {
		view(id).performClick();
		// The 400 ms idle lets the page switch and any posted work after the click settle before
		// the next step.
		Sdk.idleFor(400);
	}

	private static void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Assumes the toast's view is a TextView; returns null when no toast was shown.
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	private static void waitLoggedIn() {
		Sdk.waitFor("a login", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return KTAccountManager.isLoggedIn();
			}
		});
	}

	private void loginByEmailPage(String name, String password) {
		// Expects the dialog to be on the sign-in choices; switches to the email page, fills both
		// fields and submits.
		click(ViewIds.email_login_button);
		type(ViewIds.email_login_username, name);
		type(ViewIds.email_login_password, password);
		click(ViewIds.email_login_submit);
	}

	@Test
	public void showLoginViewOpensTheDialogWithTheSignInChoices() {
		openLoginView();
		assertTrue(KTLoginManager.loginDialog.isShowing());
		assertNotNull(view(ViewIds.email_login_button));
		assertNotNull(view(ViewIds.signup_using_email_button));
		// The header (logo, close button) lies above the pages, over none of their controls.
		int[] header = new int[2], pages = new int[2];
		// Screen positions are compared on y: the header's top plus its height must not pass the
		// top of the pages area.
		view(ViewIds.loginHeader).getLocationOnScreen(header);
		view(ViewIds.loginContent).getLocationOnScreen(pages);
		assertTrue(header[1] + view(ViewIds.loginHeader).getHeight() <= pages[1]);
	}

	@Test
	public void registerThenLoginWithTheSameNameAndPassword() {
		String name = unique("reg");
		openLoginView();
		click(ViewIds.signup_using_email_button);
		type(ViewIds.register_username, name);
		type(ViewIds.register_password, Sdk.PASSWORD);
		// Submitting the register page both creates the account and logs it in, which waitLoggedIn
		// then observes.
		click(ViewIds.register_submit);
		waitLoggedIn();
		assertFalse(Sdk.server().requests("user/account/register_by_nickname").isEmpty());
		KTLoginManager.loginDialog.dismiss();
		// The second half must start with no session, so the dialog is closed and the user logged
		// out before statusChanges is cleared.
		KTAccountManager.logout();
		Sdk.idle();
		assertFalse(KTAccountManager.isLoggedIn());
		statusChanges.clear();

		AtomicReference<Object[]> result = openLoginView();
		loginByEmailPage(name, Sdk.PASSWORD);
		waitLoggedIn();
		Sdk.idleFor(300);
		KTUser user = KTAccountManager.currentAccount();
		assertEquals(name, KTLoginManager.getLoginUser().username);
		// A successful login closes the dialog and clears the static field, so it reads null
		// rather than not showing.
		assertNull("the dialog closes after the login", KTLoginManager.loginDialog);
		// Indexes follow openLoginView's array: 0 is the success flag, 1 the user.
		assertEquals(Boolean.TRUE, result.get()[0]);
		assertEquals(user.getUserId(), ((KTUser) result.get()[1]).getUserId());
		assertEquals(Boolean.TRUE, statusChanges.get(statusChanges.size() - 1)[0]);
		assertEquals(user.getUserId(), ((KTUser) statusChanges.get(statusChanges.size() - 1)[1]).getUserId());

		final AtomicReference<KTError> again = new AtomicReference<KTError>();
		// Goes straight to KTLoginManager without the dialog; only the error is kept, so a reply
		// with no error would make the wait time out.
		KTLoginManager.registerWithUsername(name, Sdk.PASSWORD, new KTAccountManager.KTLoginListener() {
			@Override
			public void onLoginResult(boolean successful, KTUser u, KTError error) {
				again.set(error);
			}
		});
		Sdk.waitFor("the second registration", () -> again.get() != null);
		// The code must be the exact refusal the server gives for a taken name.
		assertEquals("a name registered twice is refused", 150203, again.get().code);
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndLeavesNoUser() {
		String name = unique("wrong");
		// The account is put straight into server state with its password in PasswordUtil.encode
		// form, so the login below is checked against it.
		Sdk.state().createAccount(name, name, PasswordUtil.encode(Sdk.PASSWORD));
		openLoginView();
		loginByEmailPage(name, "password2");
		Sdk.idleFor(500);
		assertFalse(KTAccountManager.isLoggedIn());
		assertNull(KTAccountManager.currentAccount());
		// The toast carries the server's message text.
		assertEquals("Wrong password", lastToast());
		// 150202 counts: a second wrong password for the same name offers the password reset.
		click(ViewIds.email_login_submit);
		Sdk.idleFor(500);
		// The expected text is the app's own string resource, so the check follows its wording.
		assertTrue(dialogShows(Sdk.activity().getString(StringIds.login_failed_repeatedly)));
		assertFalse(KTAccountManager.isLoggedIn());
	}

	/**
	 * Looks only at the most recently created dialog, from any source, and needs it both showing
	 * and holding a view whose text matches.
	 */
	private static boolean dialogShows(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<View>();
		dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return dialog.isShowing() && !found.isEmpty();
	}

	@Test
	public void loginFromTheCommunityWindowsProfileTab() {
		// The profile tab of the community window has its own login page, separate from the login
		// dialog used elsewhere.
		ElmeTia.show();
		Sdk.idleFor(1000);
		Dialog window = ShadowDialog.getLatestDialog();
		try {
			// MODULE_PROFILE is used here as the view id of the profile tab.
			window.findViewById(EventTracker.MODULE_PROFILE).performClick();
			Sdk.idleFor(1000);
			// Created after the tab opens, directly in server state, so only the typed name and
			// password link the login to it.
			StandInState.Account account = Sdk.state().createAccount(unique("tab"), "Tab Player",
					PasswordUtil.encode(Sdk.PASSWORD));
			window.findViewById(ViewIds.email_login_button).performClick();
			Sdk.idleFor(1000);
			((TextView) window.findViewById(ViewIds.email_login_username)).setText(account.username);
			((TextView) window.findViewById(ViewIds.email_login_password)).setText(Sdk.PASSWORD);
			window.findViewById(ViewIds.email_login_submit).performClick();
			waitLoggedIn();
			Sdk.idleFor(1000);
			assertEquals(String.valueOf(account.id), KTAccountManager.currentAccount().getUserId());
			// Once logged in, the tab swaps its page, so the submit button is no longer in the
			// window.
			assertNull("the profile tab leaves the login page", window.findViewById(ViewIds.email_login_submit));
		} finally {
			// Closing the window in finally keeps it from being the latest dialog in later tests.
			ElmeTia.dismiss();
			Sdk.idleFor(500);
		}
	}

	@Test
	public void savedPlatformAccountLogsInAgainFromTheAccountList() {
		String name = unique("sso");
		// Sdk.login creates the account and logs in; logging out at once leaves the account saved
		// on the device.
		StandInState.Account account = Sdk.login(name);
		Sdk.logout();
		// Maps a platform login code to the account in server state, so a login through that code
		// resolves to it.
		Sdk.state().platformLoginCodes.put("code-" + name, account);
		try {
			// Logging in again with the code mapping in place, then out, sets up the saved entry
			// that the account list offers.
			Sdk.login(name);
			Sdk.logout();
			AtomicReference<Object[]> result = openLoginView();
			click(ViewIds.account_login);
			waitLoggedIn();
			Sdk.waitFor("the dialog to close", () -> result.get() != null);
			assertEquals(String.valueOf(account.id), KTAccountManager.currentAccount().getUserId());
			// Proves the login went through the platform route, not a name and password login.
			assertFalse(Sdk.server().requests("user/account/login_by_platform_game_access").isEmpty());
		} finally {
			// Both the code mapping and the account saved on the device are removed, so later
			// tests' account lists do not hold it.
			Sdk.state().platformLoginCodes.remove("code-" + name);
			SsoManager.deleteAccount(Sdk.activity(), String.valueOf(account.id));
		}
	}

	@Test
	public void emptyNameIsRefusedBeforeSending() {
		// The request count before the attempt lets the test show that no login request followed.
		int sent = Sdk.server().requests("user/account/login_by_nickname").size();
		openLoginView();
		click(ViewIds.email_login_button);
		type(ViewIds.email_login_username, "");
		type(ViewIds.email_login_password, Sdk.PASSWORD);
		// An empty name leaves the submit button disabled, so no click is needed to show nothing
		// is sent.
		assertFalse(view(ViewIds.email_login_submit).isEnabled());
		assertEquals(sent, Sdk.server().requests("user/account/login_by_nickname").size());
	}

	@Test
	public void loginWithGameUserGivesTheSameUserTwice() {
		final String gameUser = unique("game");
		final List<KTUser> users = new ArrayList<KTUser>();
		// One listener serves both calls and appends each user, so users.size() counts the
		// replies.
		KTAccountManager.KTGameUserLoginListener listener = new KTAccountManager.KTGameUserLoginListener() {
			@Override
			public void onLoginResult(boolean successful, String gameUserId, KTUser user, KTError error) {
				assertTrue(successful);
				assertEquals(gameUser, gameUserId);
				users.add(user);
			}
		};
		KTAccountManager.loginWithGameUser(gameUser, listener);
		Sdk.waitFor("the first game user login", () -> users.size() == 1);
		KTAccountManager.loginWithGameUser(gameUser, listener);
		Sdk.waitFor("the second game user login", () -> users.size() == 2);
		assertNotNull(users.get(0).getUserId());
		// The same game user id must map to one account, both times and as the current session.
		assertEquals(users.get(0).getUserId(), users.get(1).getUserId());
		assertEquals(users.get(0).getUserId(), KTAccountManager.currentAccount().getUserId());
	}

	@Test
	public void syncSignOnSavesTheNameButNotThePlainPassword() {
		final AtomicReference<KTUser> gameLogin = new AtomicReference<KTUser>();
		// A game-user login first, then a name login through Sdk.login, whose saved sign-on data
		// is then read from preferences.
		KTAccountManager.loginWithGameUser(unique("game"), new KTAccountManager.KTGameUserLoginListener() {
			@Override
			public void onLoginResult(boolean successful, String gameUserId, KTUser user, KTError error) {
				gameLogin.set(user);
			}
		});
		Sdk.waitFor("the game user login", () -> gameLogin.get() != null);
		String name = unique("sso");
		Sdk.login(name);
		SsoLoginInfo saved = SsoLoginInfo.loadFromPrefs(ElmeTiaCore.getContext());
		assertEquals(name, saved.username);
		// The stored password equals PasswordUtil.encode of the plain one, not the plain text
		// itself.
		assertEquals(PasswordUtil.encode(Sdk.PASSWORD), saved.password);
	}

	@Test
	public void setNicknameReachesTheServer() {
		StandInState.Account account = Sdk.login(unique("nick"));
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		KTAccountManager.setNickname("New Nick", new KTAccountManager.OnSetNicknameListener() {
			@Override
			public void onSetNicknameResult(boolean successful, String nickname, KTUser user, KTError error) {
				result.set(new Object[] {successful, user});
			}
		});
		Sdk.waitFor("the nickname change", () -> result.get() != null);
		assertEquals(Boolean.TRUE, result.get()[0]);
		// Reads the server-side account object, so this shows the request reached the server and
		// was applied there.
		assertEquals("New Nick", account.nickname);
		assertEquals("New Nick", ((KTUser) result.get()[1]).getNickname());
	}

	@Test
	public void snsLoginThroughThePluginGridLogsIn() {
		String snsId = unique("sns");
		// The plugin will report this id and display name as its signed-in user.
		StandInSnsPlugin.signInAs(snsId, "Sns Player");
		AtomicReference<Object[]> result = openLoginView();
		GridView grid = (GridView) view(ViewIds.sns_plugin_grid);
		// Only one SNS plugin is offered, so the grid holds exactly one cell.
		assertEquals(1, grid.getAdapter().getCount());
		// Builds the first cell from the adapter and clicks its icon, not the grid item.
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(ViewIds.sns_plugin_icon).performClick();
		waitLoggedIn();
		Sdk.waitFor("the dialog to close", () -> result.get() != null);
		assertEquals(Boolean.TRUE, result.get()[0]);
		assertTrue(StandInSnsPlugin.AUTHORIZED.contains(snsId));
		// The latest SNS login request must carry the id the plugin reported.
		assertEquals(snsId, Sdk.server().requests("user/account/login_register_by_sns")
				.get(Sdk.server().requests("user/account/login_register_by_sns").size() - 1).param("sns_user_id"));
	}

	@Test
	public void forgottenPasswordSendsTheReset() {
		String name = unique("forgot");
		StandInState.Account account = Sdk.state().createAccount(name, name, PasswordUtil.encode(Sdk.PASSWORD));
		// The reset is requested by the account's email, which is set on the server-side account
		// before the flow starts.
		account.email = name + "@example.com";
		openLoginView();
		click(ViewIds.email_login_button);
		click(ViewIds.email_login_forgot_password);
		type(ViewIds.forgot_password_email, account.email);
		click(ViewIds.forgot_password_submit);
		Sdk.idleFor(500);
		List<com.elmetia.stubs.server.StandInServer.Request> sent = Sdk.server().requests("user/account/forgetpwd");
		assertEquals(account.email, sent.get(sent.size() - 1).param("email"));
		// The expected text is the string resource passed through formatPlaceholders and then
		// String.format with the email, matching the dialog's message.
		assertTrue(dialogShows(String.format(ToolUtils.formatPlaceholders(
				Sdk.activity().getString(StringIds.reset_password_email_sent)), account.email)));
	}

	@Test
	public void logoutClearsTheUserAndTellsTheListener() {
		Sdk.login(unique("out"));
		Sdk.idle();
		statusChanges.clear();
		KTAccountManager.logout();
		Sdk.idle();
		assertFalse(KTAccountManager.isLoggedIn());
		assertNull(KTAccountManager.currentAccount());
		// Exactly one change, to logged out, since the list was cleared after the login settled.
		assertEquals(1, statusChanges.size());
		assertEquals(Boolean.FALSE, statusChanges.get(0)[0]);
	}

	@Test
	public void apiInternalCallWithoutAValidSignatureIsRefused() {
		String name = unique("sign");
		Sdk.state().createAccount(name, name, PasswordUtil.encode(Sdk.PASSWORD));
		int sent = Sdk.server().requests("user/account/login_by_nickname").size();
		final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
		// The first argument is not a valid signature, so within the wait the listener is never
		// called and no login request is sent.
		ElmeTiaAPIInternal.loginWithUsername("bm35DRCon6ymryK4qSWg", name, Sdk.PASSWORD,
				new KTAccountManager.KTLoginListener() {
					@Override
					public void onLoginResult(boolean successful, KTUser user, KTError error) {
						result.set(new Object[] {successful});
					}
				});
		Sdk.idleFor(300);
		assertNull(result.get());
		assertFalse(KTAccountManager.isLoggedIn());
		assertEquals(sent, Sdk.server().requests("user/account/login_by_nickname").size());
		// Even with a real session, currentAccountToken gives null for an empty signature and for
		// the same invalid one.
		Sdk.login(unique("signed"));
		assertNull(ElmeTiaAPIInternal.currentAccountToken(""));
		assertNull(ElmeTiaAPIInternal.currentAccountToken("bm35DRCon6ymryK4qSWg"));
	}
}
