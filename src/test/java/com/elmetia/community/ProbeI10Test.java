package com.elmetia.community;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.WindowProbe;
import com.elmetia.open.ElmeTia;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.stubs.server.CommunityRoutes;
import com.elmetia.stubs.server.StandInState;
import com.elmetia.testing.Sdk;
import com.lanvotec.foundation.resources.ResourceIds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProbeI10Test {
	@After
	public void stop() {
		ElmeTia.dismiss();
		Sdk.idleFor(300);
		Sdk.logout();
	}

	@Test
	public void hotAndMoreGames() throws Exception {
		ShadowLog.stream = System.out;
		StandInState state = Sdk.state();
		state.storeTriggers.put("mainpage", "on");
		state.storeTriggers.put("discussion", "on");
		StandInState.Account a = state.createAccount("p_a" + System.nanoTime(), "PA", "x");
		state.community.addTopic(a, 1, "hot topic one", "http://127.0.0.1:1/none.png");
		state.community.addGame("g1", "Game One", "desc", "", "http://example.invalid/g1");
		Sdk.start();
		ElmeTia.show();
		Sdk.idleFor(1000);
		View root = WindowProbe.top().getView();
		AdapterView<?> topics = (AdapterView<?>) root.findViewById(ViewIds.topic_gallery);
		AdapterView<?> images = (AdapterView<?>) root.findViewById(ViewIds.image_gallery);
		AdapterView<?> players = (AdapterView<?>) root.findViewById(ViewIds.player_gallery);
		System.out.println("PROBE topics=" + count(topics) + " images=" + count(images) + " players=" + count(players)
				+ " title=" + ((TextView) root.findViewById(ViewIds.player_gallery_title)).getText());
		View mg = root.findViewById(3000);
		System.out.println("PROBE moregame=" + mg);
		if (mg != null) {
			mg.performClick();
			Sdk.idleFor(1000);
			System.out.println("PROBE top=" + WindowProbe.describe());
			ListView l = (ListView) WindowProbe.top().getView().findViewById(ViewIds.jd);
			System.out.println("PROBE games=" + count(l));
		}
		ElmeTia.dismiss(); Sdk.idle(); ElmeTia.show(); Sdk.idleFor(1000);
		root = WindowProbe.top().getView();
		topics = (AdapterView<?>) root.findViewById(ViewIds.topic_gallery);
		topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
		Sdk.idleFor(500);
		System.out.println("PROBE after topic click " + WindowProbe.describe());
		WindowProbe.window().onBackPressed();
		Sdk.idleFor(500);
		images = (AdapterView<?>) WindowProbe.top().getView().findViewById(ViewIds.image_gallery);
		images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
		Sdk.idleFor(500);
		System.out.println("PROBE after image click " + WindowProbe.describe());
		ElmeTia.dismiss();
		Sdk.idle();
	}

	@Test
	public void replies() throws Exception {
		ShadowLog.stream = System.out;
		StandInState state = Sdk.state();
		StandInState.Account a = state.createAccount("p_b" + System.nanoTime(), "PB", "x");
		state.reportTypes.put("spam", "Spam");
		Sdk.start();
		StandInState.Account me = Sdk.login("p_me" + System.nanoTime());
		CommunityRoutes.Topic t = state.community.addTopic(a, 1, "reply topic");
		CommunityRoutes.Reply r1 = state.community.addReply(t, a, "their reply");
		CommunityRoutes.Reply r2 = state.community.addReply(t, me, "my reply");
		ElmeTia.show();
		Sdk.idleFor(300);
		WindowProbe.tab(EventTracker.MODULE_COMMUNITY).performClick();
		Sdk.idleFor(1000);
		ListView list = (ListView) EventTracker.getNavigationContentManager().getView().findViewById(ViewIds.topicListView);
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		Sdk.idleFor(1000);
		System.out.println("PROBE " + WindowProbe.describe());
		ListView rl = (ListView) WindowProbe.top().getView().findViewById(ViewIds.reply_list);
		System.out.println("PROBE replies=" + count(rl) + " h=" + rl.getHeaderViewsCount() + " f=" + rl.getFooterViewsCount());
		View row0 = rl.getAdapter().getView(1, null, rl);
		View row1 = rl.getAdapter().getView(2, null, rl);
		for (int id : new int[] {ViewIds.feedShareIcon, ViewIds.feedReportIcon, ViewIds.feedReportText, ViewIds.feedDeleteIcon, ViewIds.feedEditText}) {
			System.out.println("PROBE row0 " + id + " vis=" + row0.findViewById(id).getVisibility() + " row1 vis=" + row1.findViewById(id).getVisibility());
		}
		System.out.println("PROBE counttext=" + ((TextView) row0.findViewById(ViewIds.feedCountText)).getText());
		row0.findViewById(ViewIds.feedShareIcon).performClick();
		Sdk.idleFor(500);
		System.out.println("PROBE r1 likes=" + r1.likeCount + " counttext=" + ((TextView) rl.getAdapter().getView(1, null, rl).findViewById(ViewIds.feedCountText)).getText());
		row1.findViewById(ViewIds.feedDeleteIcon).performClick();
		Sdk.idle();
		ShadowDialog.getLatestDialog().findViewById(ResourceIds.ViewIds.dialogPositiveButton).performClick();
		Sdk.idleFor(500);
		System.out.println("PROBE replies=" + state.community.replies.contains(r2) + " shown=" + count(rl));
		View share = WindowProbe.top().getView().findViewById(1000).findViewById(com.elmetia.res.ids.ViewIds.rightStub);
		System.out.println("PROBE share=" + share);
		if (share != null) { share.performClick(); Sdk.idle();
			android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			System.out.println("PROBE popup=" + pw + " showing=" + pw.isShowing());
			android.widget.GridView gv = (android.widget.GridView) pw.getContentView().findViewById(ResourceIds.ViewIds.shareTargetGrid);
			System.out.println("PROBE grid=" + count(gv));
			gv.getAdapter().getView(0, null, gv).findViewById(ResourceIds.ViewIds.shareTargetIcon).performClick();
			Sdk.idleFor(1000);
			System.out.println("PROBE posted=" + com.elmetia.stubs.sns.StandInSnsPlugin.POSTED + " shares=" + state.community.shares);
		}
		row0.findViewById(ViewIds.feedReportIcon).performClick();
		Sdk.idleFor(300);
		System.out.println("PROBE " + WindowProbe.describe());
	}

	@Test
	public void paging() throws Exception {
		ShadowLog.stream = System.out;
		StandInState state = Sdk.state();
		StandInState.Account a = state.createAccount("p_c" + System.nanoTime(), "PC", "x");
		Sdk.start();
		int before = state.community.topics.size();
		for (int i = 0; i < 17; i++) state.community.addTopic(a, 1, "paging topic " + i);
		CommunityRoutes.Topic t = state.community.topics.get(state.community.topics.size() - 1);
		for (int i = 0; i < 12; i++) state.community.addReply(t, a, "paging reply " + i);
		ElmeTia.show();
		Sdk.idleFor(300);
		WindowProbe.tab(EventTracker.MODULE_COMMUNITY).performClick();
		Sdk.idleFor(1000);
		ListView list = (ListView) EventTracker.getNavigationContentManager().getView().findViewById(ViewIds.topicListView);
		System.out.println("PROBE total=" + state.community.topics.size() + " count=" + count(list) + " h=" + list.getHeaderViewsCount() + " f=" + list.getFooterViewsCount());
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		System.out.println("PROBE footer=" + footer);
		Sdk.idleFor(1100);
		footer.performClick();
		Sdk.idleFor(1000);
		System.out.println("PROBE after more count=" + count(list) + " f=" + list.getFooterViewsCount());
		com.elmetia.widget.PullRefreshView prv = (com.elmetia.widget.PullRefreshView) EventTracker.getNavigationContentManager().getView().findViewById(ViewIds.pullRefreshView);
		state.community.addTopic(a, 1, "paging topic new");
		WindowProbe.top();
		java.lang.reflect.Field f = null;
		for (Class<?> c = prv.getClass(); c != null && f == null; c = c.getSuperclass()) { for (java.lang.reflect.Field ff : c.getDeclaredFields()) if (ff.getType().getSimpleName().contains("Listener")) { f = ff; } }
		System.out.println("PROBE listener field=" + f);
		f.setAccessible(true);
		Object l = f.get(prv);
		System.out.println("PROBE listener=" + l);
		l.getClass().getMethod("onRefresh").invoke(l);
		Sdk.idleFor(1000);
		System.out.println("PROBE after refresh count=" + count(list) + " first=" + ((TextView) list.getAdapter().getView(1, null, list).findViewById(ViewIds.topicSubtitle)).getText());
		list.getAdapter().getView(2, null, list).performClick();
		Sdk.idleFor(1000);
		ListView rl = (ListView) WindowProbe.top().getView().findViewById(ViewIds.reply_list);
		System.out.println("PROBE replies count=" + count(rl) + " f=" + rl.getFooterViewsCount());
		Sdk.idleFor(1100);
		rl.getAdapter().getView(rl.getAdapter().getCount() - 1, null, rl).performClick();
		Sdk.idleFor(1000);
		System.out.println("PROBE replies after more count=" + count(rl) + " f=" + rl.getFooterViewsCount());
	}

	private static int count(AdapterView<?> v) {
		Adapter a = v == null ? null : v.getAdapter();
		return a == null ? -1 : a.getCount();
	}
}
