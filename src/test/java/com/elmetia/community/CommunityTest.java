package com.elmetia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elmetia.community.topic.ReportReasonController;
import com.elmetia.community.topic.ReportSuccessController;
import com.elmetia.community.topic.TopicDetailsPage;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.WindowProbe;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.CommunityRoutes;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.testing.Sdk;
import com.lanvotec.foundation.resources.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The community tab through ElmeTia.show(): topic list, categories, search, details, like, delete, report. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	private StandInState state;
	private CommunityRoutes.Store store;
	private final List<CommunityRoutes.Topic> added = new ArrayList<CommunityRoutes.Topic>();

	@Before
	public void start() {
		state = Sdk.state();
		store = state.community;
		state.topicCategories.put(1, "News");
		state.topicCategories.put(2, "Help");
		state.reportTypes.put("spam", "Spam");
		state.reportTypes.put("abuse", "Abuse");
		Sdk.start();
	}

	@After
	public void stop() {
		ElmeTia.dismiss();
		Sdk.idleFor(300);
		Sdk.logout();
		synchronized (store) {
			store.topics.removeAll(added);
		}
		state.topicCategories.clear();
		state.reportTypes.clear();
	}

	private CommunityRoutes.Topic topic(StandInState.Account creator, int category, String content) throws Exception {
		CommunityRoutes.Topic topic = store.addTopic(creator, category, content);
		added.add(topic);
		return topic;
	}

	/** Opens the window on the community tab and waits for the topic list to show count topics. */
	private ListView openCommunity(int count) {
		ElmeTia.show();
		Sdk.idleFor(300);
		WindowProbe.tab(EventTracker.MODULE_COMMUNITY).performClick();
		return waitForRows(ViewIds.topicListView, count);
	}

	private static ListView list(int id) {
		View root = EventTracker.getNavigationContentManager().getView();
		return (ListView) root.findViewById(id);
	}

	private static ListView waitForRows(final int id, final int count) {
		Sdk.waitFor(count + " rows", () -> list(id) != null && list(id).getAdapter() != null && rows(list(id)) == count);
		return list(id);
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the first topic of the list and waits for its replies. */
	private static TopicDetailsPage openTopic(ListView topics, int replies) {
		row(topics, 0).performClick();
		Sdk.idle();
		waitForRows(ViewIds.reply_list, replies);
		return (TopicDetailsPage) WindowProbe.top();
	}

	private static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIds.dialogPositiveButton).performClick();
		Sdk.idle();
	}

	@Test
	public void listShowsTheTopicsOfTheCategoryChosenAndSearchShowsMatches() throws Exception {
		StandInState.Account author = state.createAccount("cm_author" + System.nanoTime(), "Author", "x");
		topic(author, 1, "cmtest news about apples");
		topic(author, 2, "cmtest help with pears");
		topic(author, 1, "cmtest news about pears");
		ListView list = openCommunity(store.topics.size());
		assertEquals("cmtest news about pears", text(row(list, 0), ViewIds.topicSubtitle));

		// The category menu opens on the community tab reselected.
		View tab = ((View) WindowProbe.top().getView().findViewById(ViewIds.tabTitle).getParent());
		((View) tab.getParent()).performClick();
		Sdk.idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(ResourceIds.ViewIds.menuDialogItemList);
		assertEquals(3, items.getAdapter().getCount());
		items.getAdapter().getView(1, null, items).performClick();
		list = waitForRows(ViewIds.topicListView, 2);
		assertEquals("cmtest news about pears", text(row(list, 0), ViewIds.topicSubtitle));
		assertEquals("cmtest news about apples", text(row(list, 1), ViewIds.topicSubtitle));
		assertEquals("News", ((TextView) WindowProbe.top().getView().findViewById(ViewIds.tabTitle)).getText().toString());

		// Search within the category.
		EditText input = (EditText) list.findViewById(ViewIds.searchInput);
		input.setText("pears");
		View search = list.findViewById(ViewIds.searchButton);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.performClick();
		list = waitForRows(ViewIds.topicListView, 1);
		assertEquals("cmtest news about pears", text(row(list, 0), ViewIds.topicSubtitle));

		// Clearing the search shows the category's list again.
		list.findViewById(ViewIds.searchClearButton).performClick();
		waitForRows(ViewIds.topicListView, 2);
	}

	@Test
	public void topicShowsRepliesAndLikeRaisesItsCount() throws Exception {
		StandInState.Account author = state.createAccount("cm_author" + System.nanoTime(), "Author", "x");
		CommunityRoutes.Topic t = topic(author, 1, "cmtest a topic with replies");
		store.addReply(t, author, "first reply");
		store.addReply(t, author, "second reply");
		Sdk.login("cm_liker" + System.nanoTime());
		ListView list = openCommunity(store.topics.size());
		TopicDetailsPage page = openTopic(list, 2);
		ListView replies = list(ViewIds.reply_list);
		assertEquals("first reply", text(row(replies, 0), ViewIds.feedContent));
		assertEquals("second reply", text(row(replies, 1), ViewIds.feedContent));

		page.getView().findViewById(ViewIds.kt_topic_share).performClick();
		Sdk.waitFor("the like", () -> t.likeCount == 1);
		Sdk.idle();
		assertTrue(text(page.getView(), ViewIds.kt_topic_count).contains("1"));
	}

	@Test
	public void deletingOnesOwnTopicRemovesItFromTheList() throws Exception {
		StandInState.Account me = Sdk.login("cm_owner" + System.nanoTime());
		CommunityRoutes.Topic mine = topic(me, 1, "cmtest my own topic");
		int before = store.topics.size();
		ListView list = openCommunity(before);
		TopicDetailsPage page = openTopic(list, 0);
		assertEquals(View.VISIBLE, page.getView().findViewById(ViewIds.kt_topic_delete).getVisibility());
		page.getView().findViewById(ViewIds.kt_topic_delete).performClick();
		Sdk.idle();
		confirmDialog();
		Sdk.waitFor("the deletion", () -> !store.topics.contains(mine));
		list = waitForRows(ViewIds.topicListView, before - 1);
		assertFalse(WindowProbe.top() instanceof TopicDetailsPage);
	}

	@Test
	public void reportIsSentWithTheReasonChosenAndRefusedWithNone() throws Exception {
		StandInState.Account author = state.createAccount("cm_author" + System.nanoTime(), "Author", "x");
		CommunityRoutes.Topic t = topic(author, 2, "cmtest a topic to report");
		Sdk.login("cm_reporter" + System.nanoTime());
		ListView list = openCommunity(store.topics.size());
		TopicDetailsPage page = openTopic(list, 0);
		page.getView().findViewById(ViewIds.kt_topic_edit).performClick();
		Sdk.idle();
		assertTrue(WindowProbe.top() instanceof ReportReasonController);
		View view = WindowProbe.top().getView();
		View submit = view.findViewById(ViewIds.btn_submit);
		int reports = store.reports.size();

		// No reason chosen: submit is disabled and a click sends nothing.
		assertFalse(submit.isEnabled());
		submit.performClick();
		Sdk.idleFor(300);
		assertEquals(reports, store.reports.size());
		assertTrue(WindowProbe.top() instanceof ReportReasonController);

		ListView reasons = (ListView) view.findViewById(ViewIds.lv_report_list);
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
}
