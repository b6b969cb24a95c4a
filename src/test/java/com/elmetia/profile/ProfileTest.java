/*
 * Drives the profile tab of the ElmeTia window under Robolectric, against the server state reached
 * through Sdk.state() and Sdk.server(). Each test starts the SDK and logs a fresh user in, seeds
 * accounts, topics or fields on the server side, then opens the window and moves through it by
 * clicking view ids. It then checks both what the screens show and what the server recorded. The
 * helpers find the page on top through WindowProbe, poll with Sdk.waitFor for asynchronous
 * results, and read texts from views and list adapters. The field me is set by login, so login
 * must run before openProfile; tearDown closes the window, lets pending work run and logs out.
 */
package com.elmetia.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.core.CountryList;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.WindowProbe;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.StandInServer;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.testing.Sdk;
import com.elmetia.widget.LifeCycleController;
import com.lanvotec.foundation.resources.ResourceIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The profile tab, a user's topics and the account settings, through the window, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Shared by every test in the class and bumped on each use, so user names, the second
	 * account's name and phone numbers stay distinct even when the nanoTime part repeats.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	/**
	 * The logged-in user's account object on the server side; tests write its fields directly to
	 * seed data (the nickname) and poll them to see what the app's requests changed.
	 */
	private StandInState.Account me;

	@After
	public void tearDown() {
		// The window is dismissed first, then queued work is run so callbacks from the dismissal
		// finish while the user is still logged in; logout comes last.
		ElmeTia.dismiss();
		Sdk.idle();
		Sdk.logout();
	}

	/** Starts the SDK and logs a new user in (its account in the stand-in is me). */
	private void login(String name) {
		Sdk.start();
		// The name is the prefix, the last five digits of nanoTime, then the counter: with
		// nanoTime 12345678901 and counter 3, "p_edit" becomes "p_edit789013".
		me = Sdk.login(name + System.nanoTime() % 100000 + SEQ.incrementAndGet());
	}

	/** Opens the window and its profile tab; returns the own profile page once it shows the user. */
	private ProfileController openProfile() {
		ElmeTia.show();
		// Gives the window time to build its tabs before one is looked up and clicked.
		Sdk.idleFor(300);
		WindowProbe.tab(EventTracker.MODULE_PROFILE).performClick();
		final ProfileController profile = (ProfileController) top(ProfileController.class);
		// The nickname view shows the server's nickname only once the page has loaded the user, so
		// this wait ends after that load and not merely after the page is laid out.
		Sdk.waitFor("the profile", () -> me.nickname.equals(text(profile, ViewIds.nickname)));
		return profile;
	}

	/** Waits until the screen on top of the window is of the given class. */
	private static LifeCycleController top(final Class<?> type) {
		// Polls until the top page is an instance of the class, then reads the top page again to
		// return it; callers cast the result to that class.
		Sdk.waitFor(type.getSimpleName() + " on top", () -> type.isInstance(WindowProbe.top()));
		return WindowProbe.top();
	}

	private static View view(LifeCycleController page, int id) {
		View v = page.getView().findViewById(id);
		// A missing view fails here with its id and the page's class name instead of a
		// NullPointerException later in the caller.
		assertNotNull("view " + id + " on " + page.getClass().getSimpleName(), v);
		return v;
	}

	private static String text(LifeCycleController page, int id) {
		return ((TextView) view(page, id)).getText().toString();
	}

	private static void click(LifeCycleController page, int id) {
		view(page, id).performClick();
		// Idling after the click lets the navigation or request it posts run before the caller
		// inspects the window.
		Sdk.idleFor(300);
	}

	/** Every text in a view tree. */
	private static List<String> texts(View v, List<String> into) {
		// Depth-first: a view's own text comes before its children's, and all of it is appended to
		// the list passed in, which is also the return value.
		if (v instanceof TextView) {
			into.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), into);
			}
		}
		return into;
	}

	/** The texts of a list's rows, as its adapter builds them. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A list with no adapter yet gives an empty result rather than failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is built fresh with no recycled view, so rows that are off screen are
			// included too; a row with texts a and b becomes the string "[a, b]".
			rows.add(texts(adapter.getView(i, null, list), new ArrayList<String>()).toString());
		}
		return rows;
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast has been shown; otherwise the toast's view is read as a TextView.
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	@Test
	public void ownProfileShowsTheServersNicknameAndTopicCountAndListsTheTopics() throws Exception {
		login("p_topics");
		// A topic by a second account is seeded between the user's two, so the count and the list
		// must leave it out.
		StandInState.Account other = Sdk.state().createAccount("p_other" + SEQ.incrementAndGet(), "Other", "");
		// Set on the server account before the window opens, so the page has to show the server's
		// nickname rather than one held on the device.
		me.nickname = "Server Name";
		Sdk.state().community.addTopic(me, 1, "first topic of mine");
		Sdk.state().community.addTopic(other, 1, "someone else's topic");
		Sdk.state().community.addTopic(me, 1, "second topic of mine");
		ProfileController profile = openProfile();
		// Three topics exist but only two are the user's, hence "(2)".
		assertEquals("(2)", text(profile, ViewIds.topicCount));

		click(profile, ViewIds.topicEntry);
		MyTopicsController topics = (MyTopicsController) top(MyTopicsController.class);
		final ListView list = (ListView) view(topics, ViewIds.jd);
		// The wait requires exactly two rows, which also fails if the other account's topic is
		// listed.
		Sdk.waitFor("the topics", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		List<String> rows = rows(list);
		// The topic added last is row 0, so the list is newest first.
		assertTrue(rows.toString(), rows.get(0).contains("second topic of mine"));
		assertTrue(rows.toString(), rows.get(1).contains("first topic of mine"));
	}

	@Test
	public void newNicknameAndAvatarFromTheSettingsReachTheServerAndTheProfile() {
		login("p_edit");
		ProfileController profile = openProfile();
		// The title bar's right button on the own profile opens the account settings, as
		// openSettings also relies on.
		click(profile, ViewIds.rightStub);
		AccountSettingsPage settings = (AccountSettingsPage) top(AccountSettingsPage.class);

		click(settings, ViewIds.nicknameRow);
		ModifyAccountController modify = (ModifyAccountController) top(ModifyAccountController.class);
		((TextView) view(modify, ViewIds.modify_input)).setText("New Nick");
		click(modify, ViewIds.modify_submit);
		// The server account has to change before the settings page is checked, so a label updated
		// without a request would not pass.
		Sdk.waitFor("the nickname", () -> "New Nick".equals(me.nickname));
		Sdk.waitFor("the settings page", () -> WindowProbe.top() == settings);
		assertEquals("New Nick", text(settings, ViewIds.nicknameText));

		// The avatar row opens the photo picker; the picked image comes back cropped.
		click(settings, ViewIds.avatarRow);
		// The SDK starts GetPhotoActivity from the game activity; Robolectric only records the
		// intent, so the test builds the activity from it.
		Intent pick = shadowOf(Sdk.activity()).getNextStartedActivity();
		assertEquals(GetPhotoActivity.class.getName(), pick.getComponent().getClassName());
		GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, pick).setup().get();
		ShadowActivity shadowPhoto = shadowOf(photo);
		// The first answer gives the picker a content URI; only then does the activity start its
		// next request, answered with a 64x64 bitmap in the "data" extra, which is why the two
		// results come in this order.
		shadowPhoto.receiveResult(shadowPhoto.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Bitmap picked = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		shadowPhoto.receiveResult(shadowPhoto.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picked));
		// Passes only once the server has a non-empty avatar URL and the logged-in user on the
		// device holds the same URL.
		Sdk.waitFor("the avatar upload", () -> !me.headUrl.isEmpty() && me.headUrl.equals(KTLoginManager.getLoginUser().headUrl));
		List<StandInServer.Request> sent = Sdk.server().requests("user/account/modifyprofile");
		// The last modifyprofile request carried the picked image as a non-empty "headdata" file
		// part.
		assertTrue(sent.get(sent.size() - 1).files.get("headdata").length > 0);

		// Back on the profile, it shows both.
		click(settings, ViewIds.leftStub);
		// The left button closes the settings and leaves the same profile page instance on top.
		assertSame(profile, WindowProbe.top());
		assertEquals("New Nick", text(profile, ViewIds.nickname));
		final ImageView avatar = (ImageView) view(profile, ViewIds.avatar);
		// The profile's image must hold the very bitmap object the logged-in user returns as
		// avatar, not just some bitmap.
		Sdk.waitFor("the new avatar on the profile", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap() == KTLoginManager.getLoginUser().getAvatar());
	}

	/** Opens the account settings from the own profile's title bar. */
	private AccountSettingsPage openSettings() {
		click(openProfile(), ViewIds.rightStub);
		return (AccountSettingsPage) top(AccountSettingsPage.class);
	}

	@Test
	public void passwordChangeIsRefusedForAWrongOldPasswordAndAnEmptyNewOne() {
		login("p_pass");
		// Kept so the refused change can be shown to have left the server's password as it was.
		String stored = me.password;
		click(openSettings(), ViewIds.passwordRow);
		ModifyAccountController modify = (ModifyAccountController) top(ModifyAccountController.class);
		// Later counts are compared with this baseline, not with zero.
		int sent = Sdk.server().requests("user/account/resetpwd").size();

		((TextView) view(modify, ViewIds.modify_input)).setText("wrongpass1");
		((TextView) view(modify, ViewIds.modify_password)).setText("newpass22");
		click(modify, ViewIds.modify_submit);
		// The wrong old password does reach the server; the toast text is the server's refusal.
		Sdk.waitFor("the server's refusal", () -> "Wrong password".equals(lastToast()));
		// Exactly one request was sent for the refused attempt, and the stored password did not
		// change.
		assertEquals(sent + 1, Sdk.server().requests("user/account/resetpwd").size());
		assertEquals(stored, me.password);

		((TextView) view(modify, ViewIds.modify_input)).setText(Sdk.PASSWORD);
		((TextView) view(modify, ViewIds.modify_password)).setText("");
		// With an empty new password the submit button is disabled, so the click below sends
		// nothing and the page stays on top.
		assertFalse(view(modify, ViewIds.modify_submit).isEnabled());
		click(modify, ViewIds.modify_submit);
		assertEquals(sent + 1, Sdk.server().requests("user/account/resetpwd").size());
		assertSame(modify, WindowProbe.top());
	}

	@Test
	public void phoneBindsWithTheIssuedCodeOnly() {
		login("p_phone");
		AccountSettingsPage settings = openSettings();
		click(settings, ViewIds.phoneRow);
		PhoneBindController bind = (PhoneBindController) top(PhoneBindController.class);
		// The region code is the dial code of the device's country.
		String region = CountryList.findCountry(Sdk.activity(),
				Sdk.activity().getResources().getConfiguration().locale.getCountry()).description;
		// With the counter at 7 this is "55501" + 10007, giving "5550110007".
		final String number = "55501" + (10000 + SEQ.incrementAndGet());
		((TextView) view(bind, ViewIds.bind_phone_number)).setText(number);
		click(bind, ViewIds.bind_phone_send_code);
		// The issued code is read from the server state, not from the app.
		Sdk.waitFor("the SMS code", () -> Sdk.state().smsCode(region, number) != null);
		String code = Sdk.state().smsCode(region, number);

		((TextView) view(bind, ViewIds.bind_phone_verify_code)).setText(code.equals("123456") ? "654321" : "123456");
		click(bind, ViewIds.bind_phone_submit);
		Sdk.waitFor("the refusal", () -> "Wrong verification code".equals(lastToast()));
		// The refused bind leaves the server account with no phone number.
		assertEquals("", me.phoneNumber);

		((TextView) view(bind, ViewIds.bind_phone_verify_code)).setText(code);
		click(bind, ViewIds.bind_phone_submit);
		// Only the issued code binds: the page closes back to settings and the number and region
		// reach the server, the logged-in user and the settings row.
		Sdk.waitFor("the settings page", () -> WindowProbe.top() == settings);
		assertEquals(number, me.phoneNumber);
		assertEquals(region, me.phoneRegionCode);
		assertEquals(number, KTLoginManager.getLoginUser().phoneNumber);
		assertEquals(number, text(settings, ViewIds.phoneStatusText));
	}

	/** A device locale with no region selects no country: get-code sends nothing and the page stays. */
	@Test
	@Config(qualifiers = "en")
	public void getCodeWithNoCountrySendsNothing() {
		login("p_nocountry");
		click(openSettings(), ViewIds.phoneRow);
		PhoneBindController bind = (PhoneBindController) top(PhoneBindController.class);
		// Baseline for the SMS requests; after the click the count must not move and the bind page
		// must stay on top.
		int sent = Sdk.server().requests("service/sms/verifycode").size();
		((TextView) view(bind, ViewIds.bind_phone_number)).setText("5550123456");
		click(bind, ViewIds.bind_phone_send_code);
		assertEquals(sent, Sdk.server().requests("service/sms/verifycode").size());
		assertSame(bind, WindowProbe.top());
	}

	@Test
	public void logoutLeavesNoLoggedInUser() {
		login("p_logout");
		click(openSettings(), ViewIds.logoutButton);
		// Nothing is bound to the account: a warning offers to bind first or to log out anyway.
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// The negative button is the log-out-anyway choice: after it the user is logged out and
		// the login screen with its email login button is on top.
		warning.findViewById(ResourceIds.ViewIds.dialogNegativeButton).performClick();
		Sdk.idleFor(300);
		assertFalse(KTLoginManager.isLoggedIn());
		assertEquals(null, KTLoginManager.getLoginUser());
		// WindowProbe.describe() gives the failure message, listing what is on screen if the login
		// button is missing.
		assertNotNull(WindowProbe.describe(), WindowProbe.top().getView().findViewById(ViewIds.email_login_button));
	}
}
