/*
 * Part of the stand-in for the game's server (see StandInServer): leaderboards. A reported score
 * counts when it beats the player's best of the current period; the lists rank the players of the
 * current ("list") or the last period ("last"), everyone (global) or the caller and friends.
 * Setup: state.addLeaderboard(id, name); state.endLeaderboardPeriod(id). Unknown id: 150401.
 */
package com.elmetia.stubs.server;

import com.elmetia.stubs.server.StandInServer.Failure;
import com.elmetia.stubs.server.StandInServer.Request;
import com.elmetia.stubs.server.StandInState.Account;
import com.elmetia.stubs.server.StandInState.Leaderboard;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LeaderboardRoutes {

	public static void install(StandInServer server, final StandInState state) {
		server.on("leaderboard/score/report", request -> {
			Account me = state.requireUser(request);
			long score = Long.parseLong(request.require("score"));
			synchronized (state) {
				Leaderboard board = board(state, request);
				Long best = board.scores.get(me.id);
				if (best == null || score > best) {
					board.scores.put(me.id, score);
				}
			}
			return new JSONObject();
		});
		server.on("leaderboard/global/list", request -> rank(state, request, false, false));
		server.on("leaderboard/global/last", request -> rank(state, request, false, true));
		server.on("leaderboard/friends/list", request -> rank(state, request, true, false));
		server.on("leaderboard/friends/last", request -> rank(state, request, true, true));
	}

	private static Leaderboard board(StandInState state, Request request) throws Failure {
		Leaderboard board = state.leaderboards.get(request.require("leaderboard_id"));
		if (board == null) {
			throw new Failure(150401, "No such leaderboard");
		}
		return board;
	}

	private static JSONObject rank(StandInState state, Request request, boolean friendsOnly, boolean last)
			throws Exception {
		Account me = state.requireUser(request);
		List<Map.Entry<Long, Long>> entries = new ArrayList<Map.Entry<Long, Long>>();
		Leaderboard board;
		synchronized (state) {
			board = board(state, request);
			for (Map.Entry<Long, Long> entry : (last ? board.lastScores : board.scores).entrySet()) {
				if (!friendsOnly || entry.getKey() == me.id || me.friends.contains(entry.getKey())) {
					entries.add(new java.util.AbstractMap.SimpleEntry<Long, Long>(entry));
				}
			}
		}
		Collections.sort(entries, (a, b) -> Long.compare(b.getValue(), a.getValue()));
		List<JSONObject> items = new ArrayList<JSONObject>();
		int myRank = 0;
		String myScore = "";
		for (int i = 0; i < entries.size(); i++) {
			Account user = state.accounts.get(entries.get(i).getKey());
			String score = String.valueOf(entries.get(i).getValue());
			if (user.id == me.id) {
				myRank = i + 1;
				myScore = score;
			}
			items.add(new JSONObject().put(friendsOnly ? "friend_rank" : "rank", String.valueOf(i + 1))
					.put("score", score).put("user_id", String.valueOf(user.id)).put("nick_name", user.nickname)
					.put("head_url", user.headUrl).put("login_user_id", user.loginUserId).put("gender", user.gender)
					.put("is_friend", me.friends.contains(user.id) ? 1 : 0));
		}
		return Pages.page(state, "items", items, request.intParam("pageindex", 0), request.intParam("pagesize", 20))
				.put("leaderboard_id", board.id).put("leaderboard_name", board.name)
				.put("leaderboard_icon", board.icon).put("my_rank", myRank).put("my_score", myScore)
				.put("periodical_summary_id", String.valueOf(last ? board.period - 1 : board.period));
	}
}
