/*
 * Drives publishing under Robolectric against the community store in Sdk.state(): a new topic or a
 * reply posted from the window, and the game-side share calls that open the publish page
 * prefilled. Images follow a chain the helpers replay by hand: the add-image button, a menu that
 * opens after a delay, GetPhotoActivity built from its recorded intent, a gallery result pointing
 * at a JPEG written to the cache dir, then a wait for the compressed thumbnail. Tests then check
 * the stored topic or reply, fetch the image URL back and test it for a JPEG header, and look at
 * the list rows and the logged-in user's counters. setUp registers category 7 as "Chat" and
 * tearDown removes it after closing the window and logging out.
 */
package com.elmetia.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.community.topic.PublishReplyPage;
import com.elmetia.community.topic.PublishTopicPage;
import com.elmetia.community.topic.TopicDetailsPage;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.FrameDialog;
import com.elmetia.core.page.WindowProbe;
import com.elmetia.forum.Reply;
import com.elmetia.forum.Topic;
import com.elmetia.forum.TopicWithReply;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.CommunityRoutes;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.testing.Sdk;
import com.elmetia.widget.LifeCycleController;
import com.lanvotec.foundation.resources.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;

/**
 * Publishing a topic or a reply from the community window (image from the gallery through
 * GetPhotoActivity), and a game's share (ElmeTia.shareImageToKT / shareScreenshotToKT) opening the
 * publish page prefilled, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	/**
	 * Seeded topics use this category, and the tests that pick the first row of the category menu
	 * expect the stored topic to carry it.
	 */
	private static final int CATEGORY = 7;

	/**
	 * The server's community store, holding topics and replies in the order added, so its last
	 * element is the newest.
	 */
	private CommunityRoutes.Store store;

	@Before
	public void setUp() {
		store = Sdk.state().community;
		// Registered before each test and removed in tearDown, so the category exists only while a
		// test runs.
		Sdk.state().topicCategories.put(CATEGORY, "Chat");
	}

	@After
	public void tearDown() {
		ElmeTia.dismiss();
		Sdk.idle();
		Sdk.logout();
		// Removed after logout, once nothing in the window can still ask for categories.
		Sdk.state().topicCategories.remove(CATEGORY);
	}

	/** Starts the game, logs in, opens the window on the community tab. */
	private static FrameDialog openCommunity(String user) {
		Sdk.start();
		Sdk.login(user);
		ElmeTia.show();
		Sdk.idleFor(300);
		final FrameDialog window = window();
		// The community tab's view is found by its module id, then clicked to load the topic list.
		window.findViewById(EventTracker.MODULE_COMMUNITY).performClick();
		// The loading view turning GONE is the sign that the topic list has finished loading.
		Sdk.waitFor("the topic list", () -> window.findViewById(ViewIds.loading).getVisibility() == View.GONE);
		return window;
	}

	private static FrameDialog window() {
		FrameDialog window = WindowProbe.window();
		assertNotNull("no window open", window);
		return window;
	}

	private static LifeCycleController top() {
		return WindowProbe.top();
	}

	/** Clicks the row of the menu popup shown last whose item has the given position or id. */
	private static void pickMenuRow(int positionOrId) {
		// Reads the popup the application shown last, so it must be called right after the action
		// that opens the menu.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no menu shown", popup);
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(ResourceIds.ViewIds.menuDialogItemList);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.MenuItem item = (android.view.MenuItem) adapter.getItem(i);
			// The first row whose position or item id equals the argument wins, so 0 always picks
			// the first row and a view id picks the item with that id.
			if (i == positionOrId || item.getItemId() == positionOrId) {
				// The row is built fresh from the adapter; its inner button is clicked when it has
				// one, otherwise the row itself.
				View row = adapter.getView(i, null, list);
				View button = row.findViewById(ResourceIds.ViewIds.menuDialogItemButton);
				(button == null ? row : button).performClick();
				Sdk.idle();
				return;
			}
		}
		// Reached only when no row matched, so a missing menu item fails with the value that was
		// asked for.
		throw new AssertionError("no menu row " + positionOrId);
	}

	/** A JPEG the gallery hands back. */
	private static File galleryImage(String name) throws IOException {
		// A 40x30 solid blue bitmap written as JPEG at quality 90 under the app's cache dir; each
		// call overwrites a file of the same name.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Add image -> open file -> GetPhotoActivity -> the gallery returns the file. */
	private static void pickFromGallery(int addImageButton, File image) {
		window().findViewById(addImageButton).performClick();
		// The page opens the menu 200-300 ms after the tap (the looper's clock).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		pickMenuRow(ViewIds.openFile);
		// The open-file row starts GetPhotoActivity; Robolectric only records the intent, so the
		// activity is built from it here.
		Intent started = shadowOf(Sdk.activity()).getNextStartedActivity();
		assertEquals(GetPhotoActivity.class.getName(), started.getComponent().getClassName());
		GetPhotoActivity photo = Robolectric.buildActivity(GetPhotoActivity.class, started).setup().get();
		// GetPhotoActivity asks the system for ACTION_GET_CONTENT; the test answers with a file
		// URI in place of a gallery.
		Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The activity finishes once it has the picture, having handed it back to the publish
		// page.
		assertTrue(photo.isFinishing());
	}

	/** Waits until the page's image is compressed and its thumbnail replaces the placeholder. */
	private static void waitForThumbnail(final int imageGroup) {
		// Drawables loaded from the same resource share a ConstantState, so comparing states tells
		// whether the image view still shows the default image.
		final Drawable.ConstantState placeholder = Sdk.activity().getResources()
				.getDrawable(DrawableIds.default_image).getConstantState();
		Sdk.waitFor("the image thumbnail", () -> {
			// The image view may not exist yet, and the loading view must also be gone, which
			// marks the compression as finished.
			ImageView image = (ImageView) window().findViewById(imageGroup).findViewById(ViewIds.itemImage);
			return image != null && image.getDrawable().getConstantState() != placeholder
					&& window().findViewById(ViewIds.loading).getVisibility() == View.GONE;
		});
	}

	private static void submit() {
		// The right button of the page on top's title bar is the publish action.
		top().getView().findViewById(ViewIds.rightStub).performClick();
	}

	private static int requests(String path) {
		return Sdk.server().requests(path).size();
	}

	/** The topic behind the first row of the topic list. */
	private static Topic firstListedTopic() {
		ListView list = (ListView) window().findViewById(ViewIds.topicListView);
		// Rows start after the header views; with no row yet the cell is null and so is the
		// result.
		ListItem cell = (ListItem) list.getItemAtPosition(list.getHeaderViewsCount());
		Object model = cell == null ? null : cell.getModel();
		// A row's model is either a TopicWithReply wrapping the topic or a Topic itself; both are
		// reduced to the Topic.
		return model instanceof TopicWithReply ? ((TopicWithReply) model).topic : (Topic) model;
	}

	/** Taps the first row of the topic list: its details page opens. */
	private static void openFirstTopic() {
		ListView list = (ListView) window().findViewById(ViewIds.topicListView);
		int first = list.getHeaderViewsCount();
		// A fresh row from the adapter is clicked, since the click handling is set up when the
		// adapter builds the row.
		list.getAdapter().getView(first, null, list).performClick();
		Sdk.idleFor(300);
		assertTrue(top() instanceof TopicDetailsPage);
	}

	private static byte[] fetch(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static boolean isJpeg(byte[] bytes) {
		// JPEG data starts with the bytes FF D8; masking with 0xff turns the signed bytes into 0
		// to 255 before comparing.
		return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
	}

	@Test
	public void aTopicWithTextAndAGalleryImageIsListedFirstWithItsImage() throws Exception {
		StandInState.Account other = Sdk.state().createAccount("pub_other", "other", "x");
		// An older topic by another account makes the check that the new topic is listed first
		// meaningful.
		store.addTopic(other, CATEGORY, "an older topic");
		openCommunity("pub_topic");

		window().findViewById(ViewIds.newTopicButton).performClick();
		Sdk.idle();
		// The first row of the new-topic menu leads to the publish page.
		pickMenuRow(0);
		assertTrue(top() instanceof PublishTopicPage);
		((EditText) window().findViewById(ViewIds.topicContent)).setText("My castle at level 12");
		// The first picked image is deleted right away, to check that the add button comes back
		// and a second image can be picked.
		pickFromGallery(ViewIds.topicAddImage, galleryImage("wrong.jpg"));
		waitForThumbnail(ViewIds.topicImageGroup);
		// Deleting the image brings the add button back for another one.
		window().findViewById(ViewIds.itemDelete).performClick();
		assertTrue(window().findViewById(ViewIds.topicAddImage).isShown());
		pickFromGallery(ViewIds.topicAddImage, galleryImage("castle.jpg"));
		waitForThumbnail(ViewIds.topicImageGroup);
		submit();

		Sdk.waitFor("the topic list again", () -> !(top() instanceof PublishTopicPage));
		Sdk.waitFor("the new topic listed first", () -> firstListedTopic() != null
				&& "My castle at level 12".equals(firstListedTopic().content));
		// The newest stored topic is the one just published; it has the category, exactly one
		// image, and the same URLs as the listed topic.
		CommunityRoutes.Topic stored = store.topics.get(store.topics.size() - 1);
		assertEquals(CATEGORY, stored.category);
		assertEquals(1, stored.images.size());
		Topic listed = firstListedTopic();
		assertEquals(stored.images, listed.images);
		// The stored URL is fetched over the network stack and must return JPEG data.
		assertTrue(isJpeg(fetch(listed.images.get(0))));
		// The list row shows the topic's image.
		ListView list = (ListView) window().findViewById(ViewIds.topicListView);
		// The list's child after the headers is the new topic's row, which must show its image
		// view.
		assertTrue(list.getChildAt(list.getHeaderViewsCount()).findViewById(ViewIds.topicFirstImage).isShown());
		// The user is new, so this topic makes the count 1.
		assertEquals(1, KTLoginManager.getLoginUser().topicCount);
	}

	@Test
	public void aReplyAppearsUnderItsTopicAndRaisesTheReplyCount() throws Exception {
		StandInState.Account other = Sdk.state().createAccount("pub_asker", "asker", "x");
		CommunityRoutes.Topic asked = store.addTopic(other, CATEGORY, "Where is the key?");
		openCommunity("pub_reply");
		// Kept so the end of the test can show that a reply leaves the topic count unchanged.
		int topicCount = KTLoginManager.getLoginUser().topicCount;
		// Captured before the details page opens; the reply count is later read from this same
		// object, so it must be updated in place.
		Topic model = firstListedTopic();
		openFirstTopic();

		window().findViewById(ViewIds.add_reply_button).performClick();
		Sdk.idle();
		assertTrue(top() instanceof PublishReplyPage);
		((EditText) window().findViewById(ViewIds.replyContent)).setText("Under the well");
		pickFromGallery(ViewIds.replyAddImage, galleryImage("well.jpg"));
		waitForThumbnail(ViewIds.replyImageGroup);
		submit();

		Sdk.waitFor("the details page again", () -> top() instanceof TopicDetailsPage);
		// The newest stored reply is checked for its topic, its text and one image that fetches
		// back as JPEG.
		CommunityRoutes.Reply stored = store.replies.get(store.replies.size() - 1);
		assertEquals(asked, stored.topic);
		assertEquals("Under the well", stored.content);
		assertEquals(1, stored.images.size());
		assertTrue(isJpeg(fetch(stored.images.get(0))));
		final ListView replies = (ListView) top().getView().findViewById(ViewIds.reply_list);
		// Rows are checked through the adapter's items, since only models that are Reply instances
		// carry reply text.
		Sdk.waitFor("the reply listed under its topic", () -> {
			for (int i = 0; replies.getAdapter() != null && i < replies.getAdapter().getCount(); i++) {
				Object item = replies.getItemAtPosition(i);
				if (item instanceof ListItem && ((ListItem) item).getModel() instanceof Reply
						&& "Under the well".equals(((Reply) ((ListItem) item).getModel()).content)) {
					return true;
				}
			}
			return false;
		});
		// The topic had no replies before, so it has 1, and this new user has exactly one reply.
		assertEquals(1, model.replyCount);
		assertEquals(1, KTLoginManager.getLoginUser().replyCount);
		assertEquals(topicCount, KTLoginManager.getLoginUser().topicCount);
	}

	@Test
	public void anEmptyTopicIsRefusedAndNothingIsSentAndTheTextIsLimited() {
		openCommunity("pub_empty");
		// Baseline for topic create requests; an empty form must not change it.
		int sent = requests("game/topic/create");

		window().findViewById(ViewIds.newTopicButton).performClick();
		Sdk.idle();
		pickMenuRow(0);
		assertTrue(top() instanceof PublishTopicPage);
		View submitButton = window().findViewById(ViewIds.submitButton);
		EditText input = (EditText) window().findViewById(ViewIds.topicContent);
		TextView counter = (TextView) window().findViewById(ViewIds.surplusCharacter);
		assertFalse(submitButton.isEnabled());
		// The counter shows characters left, starting at 1000 for an empty form.
		assertEquals("1000", counter.getText().toString());
		submit();
		Sdk.idleFor(300);
		assertTrue(top() instanceof PublishTopicPage);
		assertEquals(sent, requests("game/topic/create"));

		// Blank text keeps the form invalid; the text stops at 1000 characters, the counter at 0.
		input.setText("   ");
		assertFalse(submitButton.isEnabled());
		// Builds 1001 'a' characters from a zeroed char array; the field keeps 1000, the counter
		// falls to 0 and the form becomes valid.
		input.setText(new String(new char[1001]).replace('\0', 'a'));
		assertEquals(1000, input.length());
		assertEquals("0", counter.getText().toString());
		assertTrue(submitButton.isEnabled());
	}

	/** The window opens on the community tab and, a moment later, the category picker; picks one. */
	private static PublishTopicPage publishPageOfShare() {
		Sdk.idleFor(300);
		final FrameDialog window = window();
		// The share call opens the window with the community tab already selected.
		assertTrue(window.findViewById(EventTracker.MODULE_COMMUNITY).isSelected());
		Sdk.waitFor("the topic list", () -> window.findViewById(ViewIds.loading).getVisibility() == View.GONE);
		// The clock is moved past the delay before the category menu shows, then its first row is
		// picked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		pickMenuRow(0);
		assertTrue(top() instanceof PublishTopicPage);
		return (PublishTopicPage) top();
	}

	@Test
	public void shareImageToKTOpensThePublishPageWithTheImageAndTextAndPublishes() throws Exception {
		File image = galleryImage("trophy.jpg");
		Sdk.start();
		Sdk.login("pub_share");
		// Baseline, so exactly one create request must follow the submit.
		int sent = requests("game/topic/create");

		// The game hands over an image path and a text; the page must open with both already
		// filled in.
		ElmeTia.shareImageToKT(image.getPath(), "I won the cup");
		publishPageOfShare();
		assertEquals("I won the cup", ((EditText) window().findViewById(ViewIds.topicContent)).getText().toString());
		waitForThumbnail(ViewIds.topicImageGroup);
		// The add-image button is hidden, since the shared image takes the page's only image slot.
		assertEquals(View.GONE, window().findViewById(ViewIds.topicAddImage).getVisibility());
		submit();

		Sdk.waitFor("the topic sent", () -> requests("game/topic/create") == sent + 1);
		Sdk.waitFor("the topic list again", () -> !(top() instanceof PublishTopicPage));
		CommunityRoutes.Topic stored = store.topics.get(store.topics.size() - 1);
		assertEquals("I won the cup", stored.content);
		assertEquals(CATEGORY, stored.category);
		assertEquals(1, stored.images.size());
		assertTrue(isJpeg(fetch(stored.images.get(0))));
	}

	@Test
	public void shareScreenshotToKTAttachesTheGameScreenCapturedOnUpdate() throws Exception {
		Sdk.start();
		Sdk.login("pub_shot");
		// Reset in the finally block so later tests capture unrotated screens.
		ElmeTia.setScreenshotRotation(90);
		try {
			ElmeTia.shareScreenshotToKT("Look at this");
			Sdk.idleFor(300);
			// The game calls update() from its loop: the screen opened over is captured then.
			ElmeTia.update();
			File shot = new File(Sdk.activity().getFilesDir(), "ElmeTia_screenshot.jpg");
			BitmapFactory.Options size = new BitmapFactory.Options();
			// Only the image's size is decoded, not its pixels.
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(shot.getPath(), size);
			// The portrait screen (320x470), turned by the rotation the game set.
			assertTrue(size.outWidth > size.outHeight);
			publishPageOfShare();
			// The captured screen is previewed over the window; the player closes the preview.
			Dialog preview = ShadowDialog.getLatestDialog();
			// The preview is a dialog of its own, not the ElmeTia window, and must be closed
			// before the page can be used.
			assertTrue(preview.isShowing() && !(preview instanceof FrameDialog));
			preview.dismiss();
			assertEquals("Look at this", ((EditText) window().findViewById(ViewIds.topicContent)).getText().toString());
			waitForThumbnail(ViewIds.topicImageGroup);
			submit();
			Sdk.waitFor("the topic with the screenshot", () -> !(top() instanceof PublishTopicPage));
		} finally {
			ElmeTia.setScreenshotRotation(0);
		}
		// Checked after the finally block, once the rotation is reset: the stored topic has the
		// text and exactly one image.
		CommunityRoutes.Topic stored = store.topics.get(store.topics.size() - 1);
		assertEquals("Look at this", stored.content);
		assertEquals(1, stored.images.size());
	}
}
