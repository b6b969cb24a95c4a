/*
 * Drives the community pages of the SDK window against the CommunityRoutes store in the shared
 * server state. start registers two categories and two report types before Sdk.start(), so the
 * loaded base info carries them. Each test then adds topics, replies or games to the store and
 * reads what the list views show. stop removes only the topics recorded in added, plus the games,
 * categories, report types and store triggers, leaving the rest of the store as it was. Helpers
 * poll with Sdk.waitFor on row contents and count rows without ListView headers and footers, so
 * positions match the data.
 */
package com.elmetia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.community.topic.ReportReasonController;
import com.elmetia.community.topic.ReportSuccessController;
import com.elmetia.community.topic.TopicDetailsPage;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.WindowProbe;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.CommunityRoutes;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.stubs.sns.StandInSnsPlugin;
import com.elmetia.testing.Sdk;
import com.elmetia.tools.DefaultIconImage;
import com.lanvotec.foundation.resources.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The community through ElmeTia.show(): the topic list (categories, search, paging), a topic's
 * details (replies, likes, deletion, report, share), the hot page and the more-games list.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * Category ids registered in start; their names show as menu rows after the "all topics" row.
	 */
	private static final int NEWS = 41;
	private static final int HELP = 42;

	private StandInState state;
	private CommunityRoutes.Store store;
	private StandInState.Account author;
	/**
	 * Every topic this test creates, so stop can take exactly these out of the store shared with
	 * other tests.
	 */
	private final List<CommunityRoutes.Topic> added = new ArrayList<CommunityRoutes.Topic>();

	@Before
	public void start() {
		state = Sdk.state();
		store = state.community;
		state.topicCategories.put(NEWS, "News");
		state.topicCategories.put(HELP, "Help");
		state.reportTypes.put("spam", "Spam");
		state.reportTypes.put("abuse", "Abuse");
		// The author only owns topics and replies; no test logs in as it.
		author = state.createAccount("cm_author" + System.nanoTime(), "Author", "x");
		// Started after the categories and report types are set, so the base info load includes
		// them.
		Sdk.start();
	}

	@After
	public void stop() {
		ElmeTia.dismiss();
		Sdk.idleFor(300);
		Sdk.logout();
		// The shared lists are changed under the store's monitor.
		synchronized (store) {
			store.topics.removeAll(added);
			store.games.clear();
		}
		state.topicCategories.remove(NEWS);
		state.topicCategories.remove(HELP);
		state.reportTypes.clear();
		// Only the hot page test sets a trigger; clearing it keeps later tests' windows opening as
		// before.
		state.storeTriggers.clear();
	}

	private CommunityRoutes.Topic topic(StandInState.Account creator, int category, String content) throws Exception {
		CommunityRoutes.Topic topic = store.addTopic(creator, category, content);
		added.add(topic);
		return topic;
	}

	/** Opens the window on the community tab and waits for the list to show newest (all categories). */
	private ListView openCommunity(String newest) {
		ElmeTia.show();
		// Gives the window 300 ms to show before its tab is clicked.
		Sdk.idleFor(300);
		WindowProbe.tab(EventTracker.MODULE_COMMUNITY).performClick();
		// A count of -1 accepts any number of rows.
		return waitForTopics(newest, -1);
	}

	private static ListView list(int id) {
		// Reads from the view of the page on top of the navigation stack; the result is null if
		// that page has no such list, which the wait checks first.
		return (ListView) EventTracker.getNavigationContentManager().getView().findViewById(id);
	}

	/** Waits until the topic list's first row shows first and (unless -1) it has count rows. */
	private static ListView waitForTopics(final String first, final int count) {
		Sdk.waitFor("the topics", () -> {
			ListView list = list(ViewIds.topicListView);
			// Checks the list, its adapter and a first row before reading row 0, so an unloaded
			// list keeps the wait going instead of throwing.
			return list != null && list.getAdapter() != null && rows(list) > 0
					&& first.equals(text(row(list, 0), ViewIds.topicSubtitle)) && (count < 0 || rows(list) == count);
		});
		return list(ViewIds.topicListView);
	}

	private static ListView waitForRows(final int id, final int count) {
		Sdk.waitFor(count + " rows", () -> list(id) != null && list(id).getAdapter() != null && rows(list(id)) == count);
		return list(id);
	}

	private static int rows(ListView list) {
		// The adapter count includes header and footer views, such as the load-more footer
		// nextPage clicks; for example 16 items with one footer and no header give 15 data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// Offsets by the headers, so i counts data rows from 0.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the first topic of the list and waits for its replies. */
	private static TopicDetailsPage openTopic(ListView topics, int replies) {
		row(topics, 0).performClick();
		Sdk.idle();
		waitForRows(ViewIds.reply_list, replies);
		// The reply rows load only after the details page is on top, so it can then be cast.
		return (TopicDetailsPage) WindowProbe.top();
	}

	private static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIds.dialogPositiveButton).performClick();
		Sdk.idle();
	}

	/** Picks a row of the category menu that the community tab opens when tapped again. */
	private static void pickCategory(int position) {
		((View) WindowProbe.top().getView().findViewById(ViewIds.tabTitle).getParent().getParent()).performClick();
		Sdk.idle();
		// The latest popup is the category menu just opened from the tab title.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(ResourceIds.ViewIds.menuDialogItemList);
		items.getAdapter().getView(position, null, items).performClick();
	}

	@Test
	public void listShowsTheTopicsOfTheCategoryChosenAndSearchShowsMatches() throws Exception {
		topic(author, NEWS, "cmtest news about apples");
		topic(author, HELP, "cmtest help with pears");
		topic(author, NEWS, "cmtest news about pears");
		openCommunity("cmtest news about pears");

		// Menu rows: all topics, then the base info's categories in order.
		pickCategory(state.topicCategories.size() - 1);
		// Newest first: the second News topic leads, then apples; the Help topic is filtered out.
		ListView list = waitForTopics("cmtest news about pears", 2);
		assertEquals("cmtest news about apples", text(row(list, 1), ViewIds.topicSubtitle));
		assertEquals("News", text(WindowProbe.top().getView(), ViewIds.tabTitle));

		// A search within the category shows only the matches.
		((EditText) list.findViewById(ViewIds.searchInput)).setText("PEARS");
		View search = list.findViewById(ViewIds.searchButton);
		// The search button shows once the input has text.
		assertEquals(View.VISIBLE, search.getVisibility());
		search.performClick();
		// "PEARS" still matches the lower-case topic, and Help's pears topic is not counted, so
		// one row.
		waitForTopics("cmtest news about pears", 1);

		// Clearing it shows the category again; "all topics" shows every category.
		list.findViewById(ViewIds.searchClearButton).performClick();
		waitForTopics("cmtest news about pears", 2);
		pickCategory(0);
		// The first page holds at most 15 topics, so with fewer topics in the store the row count
		// equals the store size.
		list = waitForTopics("cmtest news about pears", Math.min(15, store.topics.size()));
		// Across all categories the order is news pears, help pears, apples, so Help's topic is
		// second.
		assertEquals("cmtest help with pears", text(row(list, 1), ViewIds.topicSubtitle));
	}

	/** Sixteen Help topics, "cmtest page 0" to "15", both pages loaded. */
	private ListView twoPagesOfHelpTopics() throws Exception {
		// Sixteen is one more than the 15-row page, so the second page holds only "cmtest page 0".
		for (int i = 0; i < 16; i++) {
			topic(author, HELP, "cmtest page " + i);
		}
		openCommunity("cmtest page 15");
		// The last menu row is Help, the category added last.
		pickCategory(state.topicCategories.size());
		return nextPage(waitForTopics("cmtest page 15", 15));
	}

	/** The footer loads the next page, the second of the sixteen topics. */
	private static ListView nextPage(ListView list) {
		Sdk.idleFor(1100);
		// The footer is the adapter's last item, past all data rows.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		return waitForTopics("cmtest page 15", 16);
	}

	@Test
	public void topicListPagesAndRefreshes() throws Exception {
		ListView list = twoPagesOfHelpTopics();
		// Row 15 is the oldest topic, loaded with the second page.
		assertEquals("cmtest page 0", text(row(list, 15), ViewIds.topicSubtitle));

		// Pull to refresh loads the first page again.
		topic(author, HELP, "cmtest page new");
		((com.elmetia.widget.PullRefreshView.OnRefreshListener) shownList()).onRefresh();
		// The refresh replaces both pages with the first page only: 15 rows headed by the new
		// topic.
		waitForTopics("cmtest page new", 15);
		pickCategory(0);
		waitForTopics("cmtest page new", -1);
	}

	@Test
	public void clearingASearchAfterPagingShowsTheFirstPageAndPagesOnFromIt() throws Exception {
		ListView list = twoPagesOfHelpTopics();
		((EditText) list.findViewById(ViewIds.searchInput)).setText("page 7");
		list.findViewById(ViewIds.searchButton).performClick();
		// Only "cmtest page 7" matches, because the titles run from 0 to 15.
		waitForTopics("cmtest page 7", 1);
		list.findViewById(ViewIds.searchClearButton).performClick();
		list = waitForTopics("cmtest page 15", 15);
		// Back to one page, rows 0 to 14 hold pages 15 down to 1.
		assertEquals("cmtest page 1", text(row(list, 14), ViewIds.topicSubtitle));
		list = nextPage(list);
		// Paging goes on from the first page, so the next page adds only page 0.
		assertEquals("cmtest page 0", text(row(list, 15), ViewIds.topicSubtitle));
	}

	/** The topic list page inside the community tab. */
	private static Object shownList() throws Exception {
		// Reads the private refresh listener of the PullRefreshView holding the topic list;
		// calling onRefresh on it replaces a pull gesture.
		java.lang.reflect.Field f = com.elmetia.widget.PullRefreshView.class.getDeclaredField("refreshListener");
		f.setAccessible(true);
		return f.get(list(ViewIds.topicListView).getParent());
	}

	@Test
	public void topicShowsRepliesAndLikesRaiseTheCounts() throws Exception {
		CommunityRoutes.Topic t = topic(author, NEWS, "cmtest a topic with replies");
		CommunityRoutes.Reply reply = store.addReply(t, author, "first reply");
		store.addReply(t, author, "second reply");
		// Likes are made as a new logged-in account.
		Sdk.login("cm_liker" + System.nanoTime());
		TopicDetailsPage page = openTopic(openCommunity(t.content), 2);
		ListView replies = list(ViewIds.reply_list);
		assertEquals("first reply", text(row(replies, 0), ViewIds.feedContent));
		assertEquals("second reply", text(row(replies, 1), ViewIds.feedContent));

		// Clicking this button in the details page raises the topic's like count on the server.
		page.getView().findViewById(ViewIds.kt_topic_share).performClick();
		Sdk.waitFor("the topic like shown", () -> text(page.getView(), ViewIds.kt_topic_count).equals("1 likes"));
		assertEquals(1, t.likeCount);

		row(replies, 0).findViewById(ViewIds.feedShareIcon).performClick();
		// The row is fetched again each poll, because row views do not update.
		Sdk.waitFor("the reply like shown", () -> text(row(replies, 0), ViewIds.feedCountText).equals("1 likes"));
		assertEquals(1, reply.likeCount);
	}

	@Test
	public void deletingOnesOwnTopicOrReplyRemovesIt() throws Exception {
		StandInState.Account me = Sdk.login("cm_owner" + System.nanoTime());
		CommunityRoutes.Topic other = topic(author, NEWS, "cmtest someone's topic");
		CommunityRoutes.Reply mine = store.addReply(other, me, "my reply");
		store.addReply(other, author, "their reply");
		ListView list = openCommunity(other.content);
		// The list's count text starts with the topic's reply count, 2.
		assertTrue(text(row(list, 0), ViewIds.topicCount).startsWith("2"));

		// Only one's own reply offers delete; deleting it also refreshes the topic list's count.
		TopicDetailsPage page = openTopic(list, 2);
		ListView replies = list(ViewIds.reply_list);
		// Row 1 is the author's reply, which offers no delete; row 0 is the user's own.
		assertEquals(View.GONE, row(replies, 1).findViewById(ViewIds.feedDeleteIcon).getVisibility());
		row(replies, 0).findViewById(ViewIds.feedDeleteIcon).performClick();
		Sdk.idle();
		confirmDialog();
		// Waits until the server store no longer holds the reply.
		Sdk.waitFor("the reply deletion", () -> !store.replies.contains(mine));
		waitForRows(ViewIds.reply_list, 1);
		// The topic belongs to the author, so it offers no delete either.
		assertEquals(View.GONE, page.getView().findViewById(ViewIds.kt_topic_delete).getVisibility());
		WindowProbe.window().onBackPressed();
		// Back on the list, the refreshed count drops from 2 to 1.
		Sdk.waitFor("the new reply count", () -> text(row(list(ViewIds.topicListView), 0), ViewIds.topicCount).startsWith("1"));

		CommunityRoutes.Topic topic = topic(me, NEWS, "cmtest my own topic");
		Sdk.idleFor(1100);
		((com.elmetia.widget.PullRefreshView.OnRefreshListener) shownList()).onRefresh();
		// The user's own new topic has no replies, hence 0 rows.
		page = openTopic(waitForTopics(topic.content, -1), 0);
		page.getView().findViewById(ViewIds.kt_topic_delete).performClick();
		Sdk.idle();
		confirmDialog();
		Sdk.waitFor("the topic deletion", () -> !store.topics.contains(topic));
		waitForTopics(other.content, -1);
		// Deleting the topic closes its details page and returns to the list.
		assertFalse(WindowProbe.top() instanceof TopicDetailsPage);
	}

	@Test
	public void reportIsSentWithTheReasonChosenAndRefusedWithNone() throws Exception {
		CommunityRoutes.Topic t = topic(author, HELP, "cmtest a topic to report");
		Sdk.login("cm_reporter" + System.nanoTime());
		TopicDetailsPage page = openTopic(openCommunity(t.content), 0);
		// On another user's topic this button opens the report reason page.
		page.getView().findViewById(ViewIds.kt_topic_edit).performClick();
		Sdk.idle();
		assertTrue(WindowProbe.top() instanceof ReportReasonController);
		View view = WindowProbe.top().getView();
		View submit = view.findViewById(ViewIds.btn_submit);
		int reports = store.reports.size();

		// No reason chosen: submit is disabled and a click sends nothing.
		assertFalse(submit.isEnabled());
		// The click is tried anyway, to show a disabled submit sends nothing and stays on the
		// page.
		submit.performClick();
		Sdk.idleFor(300);
		assertEquals(reports, store.reports.size());
		assertTrue(WindowProbe.top() instanceof ReportReasonController);

		ListView reasons = (ListView) view.findViewById(ViewIds.lv_report_list);
		// Row 1 is the second report type registered, which the stored rtype of "abuse" confirms.
		reasons.getAdapter().getView(1, null, reasons).performClick();
		assertTrue(submit.isEnabled());
		submit.performClick();
		Sdk.waitFor("the report", () -> store.reports.size() == reports + 1);
		CommunityRoutes.Report report = store.reports.get(reports);
		assertEquals("abuse", report.rtype);
		assertEquals(1, report.type);
		assertEquals(t.id, report.typeId);
		Sdk.waitFor("the success page", () -> WindowProbe.top() instanceof ReportSuccessController);
	}

	@Test
	public void shareSendsTheTopicToTheSnsAndTellsTheServer() throws Exception {
		CommunityRoutes.Topic t = topic(author, NEWS, "cmtest a topic to share");
		openTopic(openCommunity(t.content), 0);
		int shares = store.shares;
		int posted = StandInSnsPlugin.POSTED.size();
		// The right title button opens the share target popup.
		WindowProbe.top().getView().findViewById(ViewIds.rightStub).performClick();
		Sdk.idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView targets = (GridView) popup.getContentView().findViewById(ResourceIds.ViewIds.shareTargetGrid);
		targets.getAdapter().getView(0, null, targets).findViewById(ResourceIds.ViewIds.shareTargetIcon).performClick();
		// The server's share counter rising shows it was told of the share.
		Sdk.waitFor("the share", () -> store.shares == shares + 1);
		// The popup closes once a target is chosen.
		assertFalse(popup.isShowing());
		// The first target's post carries the topic's content.
		assertEquals(t.content, StandInSnsPlugin.POSTED.get(posted).get("content"));
	}

	@Test
	public void hotPageShowsHotTopicsAndGamesAndMoreGamesListsThem() throws Exception {
		// With this trigger set, ElmeTia.show() opens on the hot page read below.
		state.storeTriggers.put("mainpage", "on");
		store.addGame("g1", "Game One", "A game", "", "http://games.invalid/one");
		CommunityRoutes.Topic t = topic(author, NEWS, "cmtest the hottest topic");
		// A like count of 1000 puts this topic first on the hot page.
		t.likeCount = 1000;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// A 40 by 30 PNG is stored on the server, and its reference becomes the picture of a
		// second topic.
		final String picture = Sdk.server().storeFile(png.toByteArray());
		added.add(store.addTopic(author, NEWS, "cmtest a picture", picture));
		// Started again so the base info picks up the trigger.
		Sdk.start();
		ElmeTia.show();
		Sdk.idleFor(300);
		final View hot = WindowProbe.top().getView();
		final AdapterView<?> topics = (AdapterView<?>) hot.findViewById(ViewIds.topic_gallery);
		final AdapterView<?> games = (AdapterView<?>) hot.findViewById(ViewIds.player_gallery);
		final AdapterView<?> images = (AdapterView<?>) hot.findViewById(ViewIds.image_gallery);
		Sdk.waitFor("the hot page", () -> topics.getAdapter() != null && games.getAdapter() != null);
		assertEquals(t.content, text(topics.getAdapter().getView(0, null, topics), ViewIds.summary_content));
		assertEquals(1, games.getAdapter().getCount());
		// The image tile shows the picture posted with its topic.
		Sdk.waitFor("the topic's picture on its tile", () -> {
			Drawable shown = ((ImageView) images.getAdapter().getView(0, null, images)
					.findViewById(ViewIds.horizontal_image)).getDrawable();
			return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap()
					== ImageLoader.getPictureCache().getCached(DefaultIconImage.buildSizedUrl(picture, 240, 240));
		});

		// Clicks position 0, the hot topic, which opens its details page.
		topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
		Sdk.idle();
		assertEquals(t.content, text(((TopicDetailsPage) WindowProbe.top()).getView(), ViewIds.kt_topic_content));
		WindowProbe.window().onBackPressed();
		Sdk.idle();

		// The view with id 3000 on the hot page opens the more-games list.
		hot.findViewById(3000).performClick();
		ListView list = waitForRows(ViewIds.jd, 1);
		View game = row(list, 0);
		assertEquals("Game One", text(game, ViewIds.promotionTitle));
		game.findViewById(ViewIds.promotionMoreButton).performClick();
		Intent opened = shadowOf(Sdk.activity()).getNextStartedActivity();
		// The game's more button starts an activity with the game's URL as its data.
		assertEquals("http://games.invalid/one", opened.getDataString());
	}
}
