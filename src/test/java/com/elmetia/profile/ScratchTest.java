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
import com.elmetia.core.page.PageUtils;
import com.elmetia.stubs.server.CommunityRoutes;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The profile tab, a user's topics and the account settings, through the window, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	private static final AtomicInteger SEQ = new AtomicInteger();

	private StandInState.Account me;

	@After
	public void tearDown() {
		ElmeTia.dismiss();
		Sdk.idle();
		Sdk.logout();
	}

	/** Starts the SDK and logs a new user in (its account in the stand-in is me). */
	private void login(String name) {
		Sdk.start();
		me = Sdk.login(name + System.nanoTime() % 100000 + SEQ.incrementAndGet());
	}

	/** Opens the window and its profile tab; returns the own profile page once it shows the user. */
	private ProfileController openProfile() {
		ElmeTia.show();
		Sdk.idleFor(300);
		WindowProbe.tab(EventTracker.MODULE_PROFILE).performClick();
		final ProfileController profile = (ProfileController) top(ProfileController.class);
		Sdk.waitFor("the profile", () -> me.nickname.equals(text(profile, ViewIds.nickname)));
		return profile;
	}

	/** Waits until the screen on top of the window is of the given class. */
	private static LifeCycleController top(final Class<?> type) {
		Sdk.waitFor(type.getSimpleName() + " on top", () -> type.isInstance(WindowProbe.top()));
		return WindowProbe.top();
	}

	private static View view(LifeCycleController page, int id) {
		View v = page.getView().findViewById(id);
		assertNotNull("view " + id + " on " + page.getClass().getSimpleName(), v);
		return v;
	}

	private static String text(LifeCycleController page, int id) {
		return ((TextView) view(page, id)).getText().toString();
	}

	private static void click(LifeCycleController page, int id) {
		view(page, id).performClick();
		Sdk.idleFor(300);
	}

	/** Every text in a view tree. */
	private static List<String> texts(View v, List<String> into) {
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
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add(texts(adapter.getView(i, null, list), new ArrayList<String>()).toString());
		}
		return rows;
	}

	private static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}

	private AccountSettingsPage openSettings() {
		click(openProfile(), ViewIds.rightStub);
		return (AccountSettingsPage) top(AccountSettingsPage.class);
	}

	@Test
	public void scratch() throws Exception {
		login("p_scratch");
		StandInState.Account other = Sdk.state().createAccount("p_o" + SEQ.incrementAndGet(), "OtherGuy", "");
		Sdk.state().makeFriends(me, other);
		CommunityRoutes.Topic t = Sdk.state().community.addTopic(me, 1, "mine");
		Sdk.state().addActivity("like_topic", other.id, me.id, t.toJson(), null);
		ProfileController profile = openProfile();
		System.out.println("XXX likes " + text(profile, ViewIds.likeCount));
		click(profile, ViewIds.likeEntry);
		UserLikesPage likes = (UserLikesPage) top(UserLikesPage.class);
		final ListView list = (ListView) view(likes, ViewIds.likesListView);
		Sdk.waitFor("likers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		System.out.println("XXX likers " + rows(list) + " h=" + list.getHeight() + " children=" + list.getChildCount());
		list.getAdapter().getView(0, null, list).performClick();
		Sdk.idleFor(300);
		System.out.println("XXX " + WindowProbe.describe());
		// open the other's profile via action 1
		final ProfileController op = (ProfileController) top(ProfileController.class);
		Sdk.idleFor(1000);
		System.out.println("XXX other profile " + WindowProbe.describe() + " " + texts(op.getView(), new ArrayList<String>()));
		View fe = op.getView().findViewById(ViewIds.friendListEntry);
		System.out.println("XXX friend entry vis " + fe.getVisibility());
		fe.performClick();
		UserListController ul = (UserListController) top(UserListController.class);
		final ListView l2 = (ListView) view(ul, ViewIds.user_list_view);
		Sdk.waitFor("friends", () -> l2.getAdapter() != null && l2.getAdapter().getCount() == 1);
		System.out.println("XXX friends " + rows(l2) + " h=" + l2.getHeight() + " children=" + l2.getChildCount());
		ElmeTia.dismiss(); Sdk.idle();
		ProfileController p2 = openProfile();
		click(p2, ViewIds.topicEntry);
		MyTopicsController topics = (MyTopicsController) top(MyTopicsController.class);
		final ListView l3 = (ListView) view(topics, ViewIds.jd);
		Sdk.waitFor("the topics", () -> l3.getAdapter() != null && l3.getAdapter().getCount() == 1);
		Sdk.idleFor(300);
		System.out.println("XXX topics " + rows(l3) + " h=" + l3.getHeight() + " children=" + l3.getChildCount() + " root h=" + topics.getView().getHeight());
		ElmeTia.dismiss(); Sdk.idle();
		AccountSettingsPage settings = openSettings();
		click(settings, ViewIds.memberRow);
		Sdk.idleFor(1000);
		System.out.println("XXX " + WindowProbe.describe() + " " + texts(WindowProbe.top().getView(), new ArrayList<String>()));
	}
}
