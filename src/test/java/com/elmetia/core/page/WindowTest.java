/*
 * Drives the SDK's window through the public ElmeTia calls under Robolectric and reads it back
 * through WindowProbe. It covers show and dismiss with their listener and notification order, each
 * tab's root screen, back navigation over the content stack, and the window moving to a new game
 * activity. It also covers the cancel offered for a slow load in a later window and the email
 * form's submit button. Each test starts the SDK itself. Looper time is advanced with Sdk.idle or
 * idleFor before views are read, since showing and switching happen on posted work.
 */
package com.elmetia.core.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.elmetia.account.controller.EmailLoginController;
import com.elmetia.addfriends.search.FriendsTabController;
import com.elmetia.chat.ui.KTChatSplashscreenController;
import com.elmetia.community.topic.TopicMainController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.example.GameActivity;
import com.elmetia.hot.page.HotPage;
import com.elmetia.msgbox.MessageBoxListPage;
import com.elmetia.open.ElmeTia;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.testing.Sdk;
import com.elmetia.widget.LifeCycleController;
import com.lanvotec.notification.NotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** The community window through ElmeTia: show, tabs, the screen stack, back, dismiss. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {

	@After
	public void closeWindow() {
		// Runs after every test, even one that already closed the window: listeners are cleared
		// and the window and session ended so none carry into the next test.
		ElmeTia.setOnAppearListener(null);
		ElmeTia.setOnDisappearListener(null);
		ElmeTia.dismiss();
		Sdk.idle();
		Sdk.logout();
	}

	/** Opens the window as the game's button does. */
	private static FrameDialog open() {
		ElmeTia.show();
		// The 300 ms give the posted show time to put the dialog up; WindowProbe.window only finds
		// dialogs that are showing.
		Sdk.idleFor(300);
		FrameDialog window = WindowProbe.window();
		assertNotNull("no window open", window);
		return window;
	}

	/** The top of the content stack, checked to be the screen the window displays. */
	private static LifeCycleController shown() {
		LifeCycleController top = WindowProbe.top();
		// The stack's top must be the view the content ViewFlipper displays, so a screen pushed
		// but not shown fails here.
		assertSame(top.getView(), ((ViewFlipper) EventTracker.getNavigationContentManager().getView()).getCurrentView());
		return top;
	}

	@Test
	public void showOpensTheWindowOverTheGameAndDismissClosesIt() {
		// One list records the listener calls and the notification, so their relative order can be
		// asserted.
		final List<String> heard = new ArrayList<String>();
		ElmeTia.setOnAppearListener(new ElmeTia.OnAppearListener() {
			@Override
			public void onAppear() {
				heard.add("appear");
			}
		});
		ElmeTia.setOnDisappearListener(new ElmeTia.OnDisappearListener() {
			@Override
			public void onDisappear() {
				heard.add("disappear");
			}
		});
		Observer observer = new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				heard.add("core.dismiss");
			}
		};
		NotificationCenter.addObserver(observer, "com.elmetia.notification.core.dismiss");
		try {
			Sdk.start();
			FrameDialog window = open();
			// The dialog's context wraps the game activity rather than being the activity itself,
			// hence the unwrap.
			assertSame(Sdk.activity(), ((ContextWrapper) window.getContext()).getBaseContext());
			assertTrue(ElmeTia.isShowing());
			assertEquals("[appear]", heard.toString());
			// Five tabs only: no chat key is set in this test, so no chat tab is expected.
			for (int module : new int[] {EventTracker.MODULE_HOT, EventTracker.MODULE_COMMUNITY,
					EventTracker.MODULE_FRIENDS, EventTracker.MODULE_MESSAGE_BOX, EventTracker.MODULE_PROFILE}) {
				assertNotNull("tab " + module, WindowProbe.tab(module));
			}
			assertTrue(WindowProbe.tab(EventTracker.MODULE_HOT).isSelected());
			assertTrue(shown() instanceof HotPage);

			ElmeTia.dismiss();
			Sdk.idle();
			assertFalse(window.isShowing());
			assertFalse(ElmeTia.isShowing());
			// Dismissal posts the core.dismiss notification before the disappear listener fires.
			assertEquals("[appear, core.dismiss, disappear]", heard.toString());
		} finally {
			// Removing the observer in finally keeps it from hearing dismissals in later tests
			// even when an assertion fails.
			NotificationCenter.removeObserver(observer);
		}
	}

	@Test
	public void eachTabShowsItsRootScreenAndThePendingIntentPicksTheTab() {
		// A server that offers chat: the window gets its sixth tab.
		Sdk.state().chatAppKey = "window-chat";
		try {
			Sdk.start();
			Sdk.login("window_tabs");
			showEachTab(open());
		} finally {
			// Both the server key and the chat flag are reset, so later tests open the window
			// without the chat tab.
			Sdk.state().chatAppKey = null;
			DefaultFeatureFlags.chatEnabled = false;
		}

		// The message box opened from elsewhere comes up on its tab.
		PageUtils.openMessageBox();
		// The window from showEachTab is still open here; opening the message box must select its
		// tab and show its list.
		Sdk.idleFor(200);
		assertTrue(WindowProbe.tab(EventTracker.MODULE_MESSAGE_BOX).isSelected());
		assertTrue(shown() instanceof MessageBoxListPage);
	}

	private static void showEachTab(FrameDialog window) {
		Object[][] roots = {
				{EventTracker.MODULE_COMMUNITY, TopicMainController.class},
				{EventTracker.MODULE_FRIENDS, FriendsTabController.class},
				{EventTracker.MODULE_CHAT, KTChatSplashscreenController.class},
				{EventTracker.MODULE_MESSAGE_BOX, MessageBoxListPage.class},
				{EventTracker.MODULE_PROFILE, ProfileController.class},
				{EventTracker.MODULE_HOT, HotPage.class}};
		// Six tabs are expected because the chat key was set before start.
		assertEquals(roots.length, WindowProbe.tabs().size());
		// The loading overlay belongs to the window, so one lookup serves every tab.
		final View loading = window.findViewById(ViewIds.loading);
		for (Object[] root : roots) {
			View tab = WindowProbe.tab((Integer) root[0]);
			tab.performClick();
			// Only the community tab is asserted to show the overlay at once; other tabs may or
			// may not load under it.
			if (root[1] == TopicMainController.class) {
				// The topic list loads under the window's loading overlay.
				assertEquals(View.VISIBLE, loading.getVisibility());
			}
			Sdk.waitFor("the loading overlay to go", () -> loading.getVisibility() == View.GONE);
			assertTrue(tab.isSelected());
			assertEquals(root[1], shown().getClass());
			// Switching tabs leaves a single screen, the tab's root, on the content stack.
			assertEquals(1, EventTracker.getNavigationContentManager().size());
		}
	}

	@Test
	public void backPopsAPushedScreenAndClosesTheWindowAtTheRoot() {
		Sdk.start();
		// Logging out makes the Profile tab show the email login button that the test pushes from.
		Sdk.logout();
		FrameDialog window = open();
		WindowProbe.tab(EventTracker.MODULE_PROFILE).performClick();
		Sdk.idle();
		LifeCycleController root = shown();
		root.getView().findViewById(ViewIds.email_login_button).performClick();
		Sdk.idle();
		// Cast to BaseController so the test can later ask whether the popped screen was
		// destroyed.
		BaseController pushed = (BaseController) shown();
		assertTrue(pushed instanceof EmailLoginController);
		assertEquals(2, EventTracker.getNavigationContentManager().size());

		// The title bar's back button pops it.
		pushed.getView().findViewById(ViewIds.leftStub).performClick();
		Sdk.idle();
		assertSame(root, shown());
		assertTrue(pushed.isDestroyed());

		// So does the back key; at the root it closes the window.
		root.getView().findViewById(ViewIds.email_login_button).performClick();
		Sdk.idle();
		// The first back press pops the screen pushed again just above; the second one at the root
		// closes the window.
		window.onBackPressed();
		Sdk.idle();
		assertSame(root, shown());
		window.onBackPressed();
		Sdk.idle();
		assertFalse(window.isShowing());
		assertFalse(ElmeTia.isShowing());
	}

	@Test
	public void anOpenWindowMovesToTheGamesNewActivity() {
		Sdk.start();
		FrameDialog old = open();
		// Waiting out the resume debounce lets the new activity's resume be handled instead of
		// ignored.
		Sdk.waitOutResumeDebounce();
		// setup drives the new activity through create, start and resume, which is when the SDK
		// moves the open window onto it.
		GameActivity next = Robolectric.buildActivity(GameActivity.class).setup().get();
		Sdk.idleFor(300);
		FrameDialog window = WindowProbe.window();
		assertFalse(old.isShowing());
		assertSame(next, ((ContextWrapper) window.getContext()).getBaseContext());
		assertTrue(ElmeTia.isShowing());
		assertTrue(shown() instanceof HotPage);
	}

	@Test
	public void aSlowLoadInALaterWindowOffersItsOwnCancel() {
		Sdk.start();
		final List<String> cancelled = new ArrayList<String>();
		open();
		// The first window's cancel callback is set, its loading hidden and the window dismissed;
		// the cancel in the second window must not reach it.
		EventTracker.showCancelLoading(() -> cancelled.add("first"));
		EventTracker.hideGlobalLoading();
		ElmeTia.dismiss();
		Sdk.idle();
		final FrameDialog window = open();
		EventTracker.showCancelLoading(() -> cancelled.add("second"));
		// The cancel button is pressed only once the retry area is visible, which happens after
		// the load has run for a while.
		Sdk.waitFor("the retry offer", () -> window.findViewById(ViewIds.loading_retry).getVisibility() == View.VISIBLE);
		window.findViewById(ViewIds.loading_cancel_button).performClick();
		assertEquals("[second]", cancelled.toString());
		assertFalse(window.isLoading());
	}

	@Test
	public void formValidatorRefusesAnEmptyRequiredField() {
		Sdk.start();
		Sdk.logout();
		FrameDialog window = open();
		WindowProbe.tab(EventTracker.MODULE_PROFILE).performClick();
		Sdk.idle();
		shown().getView().findViewById(ViewIds.email_login_button).performClick();
		Sdk.idle();
		View form = shown().getView();
		EditText username = (EditText) form.findViewById(ViewIds.email_login_username);
		EditText password = (EditText) form.findViewById(ViewIds.email_login_password);
		View submit = form.findViewById(ViewIds.email_login_submit);

		// Empty, then filled, then whitespace only: the last step shows that a field of spaces
		// counts as empty.
		username.setText("");
		password.setText("secret1");
		assertFalse(submit.isEnabled());
		username.setText("player");
		assertTrue(submit.isEnabled());
		username.setText("   ");
		assertFalse(submit.isEnabled());
	}
}
