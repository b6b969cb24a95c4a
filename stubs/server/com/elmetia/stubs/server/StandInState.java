/*
 * Part of the stand-in for the game's server (see StandInServer): what the server holds, in memory,
 * shared by the route classes of every area. Tests and the start set it up and read it.
 */
package com.elmetia.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInState {

	/** A player's account. */
	public static class Account {
		public long id;
		public String username;
		public String nickname;
		/** As the client sends it (PasswordUtil.encode). */
		public String password;
		public String token;
		public String headUrl = "";
		public int gender;
		public String city = "";
		public String email = "";
		public String phoneRegionCode = "";
		public String phoneNumber = "";
		/** The game's own user id (login_by_game). */
		public String loginUserId = "";
		/** SNS type -> the user's id there. */
		public final Map<String, String> snsIds = new LinkedHashMap<String, String>();
		public boolean chatActive;
		public final Set<Long> friends = Collections.synchronizedSet(new LinkedHashSet<Long>());
		/** The last uploaded location (user/location/upload), null before any. */
		public Double longitude;
		public Double latitude;

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("user_id", id).put("nickname", nickname).put("username", username)
					.put("head_url", headUrl).put("gender", gender).put("city", city).put("email", email)
					.put("phone_regioncode", phoneRegionCode).put("phone_number", phoneNumber)
					.put("login_user_id", loginUserId).put("password", password == null || password.isEmpty() ? 0 : 1)
					.put("require_nickname", nickname == null || nickname.isEmpty() ? 1 : 0)
					.put("chat_active", chatActive ? 1 : 0).put("friends", new JSONObject().put("count", friends.size()))
					.put("sns_list", new JSONObject(snsIds));
		}
	}

	/**
	 * One thing a player did in the community: type "topic", "reply", "like_topic" or "like_reply",
	 * by actorId, on what ownerId wrote (the topic's author for a reply or a topic like, the reply's
	 * author for a reply like). CommunityRoutes records them; the friend activity feed, the likers
	 * list and the user-status poll read them.
	 */
	public static class Activity {
		public String type;
		/** Milliseconds. */
		public long time;
		public long actorId;
		public long ownerId;
		public JSONObject topic;
		public JSONObject reply;
	}

	public final List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());

	/** Topics, replies, reports and games (CommunityRoutes). */
	public final CommunityRoutes.Store community = new CommunityRoutes.Store(this);
	/** The message box, rewards and redeem codes (MessageRoutes). */
	public final MessageRoutes.Store messages = new MessageRoutes.Store();

	public void addActivity(String type, long actorId, long ownerId, JSONObject topic, JSONObject reply) {
		Activity activity = new Activity();
		activity.type = type;
		activity.time = System.currentTimeMillis();
		activity.actorId = actorId;
		activity.ownerId = ownerId;
		activity.topic = topic;
		activity.reply = reply;
		activities.add(activity);
	}

	/** A leaderboard: the best score per user id in the current period and in the last one. */
	public static class Leaderboard {
		public String id;
		public String name;
		public String icon = "";
		public int period = 1;
		public final Map<Long, Long> scores = new LinkedHashMap<Long, Long>();
		public final Map<Long, Long> lastScores = new LinkedHashMap<Long, Long>();
	}

	public final Map<String, Leaderboard> leaderboards = new LinkedHashMap<String, Leaderboard>();

	public synchronized Leaderboard addLeaderboard(String id, String name) {
		Leaderboard board = new Leaderboard();
		board.id = id;
		board.name = name;
		leaderboards.put(id, board);
		return board;
	}

	/** Closes the current period: its scores become the last period's, the new one starts empty. */
	public synchronized void endLeaderboardPeriod(String id) {
		Leaderboard board = leaderboards.get(id);
		board.lastScores.clear();
		board.lastScores.putAll(board.scores);
		board.scores.clear();
		board.period++;
	}

	public void makeFriends(Account a, Account b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	/** The SMS codes the server issued (service/sms/verifycode), by "regioncode phone_number". */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();

	public String smsCode(String phoneRegionCode, String phoneNumber) {
		return smsCodes.get(phoneRegionCode + " " + phoneNumber);
	}

	/** Platform login codes a test hands out (login_by_platform_game_*), each for one account. */
	public final Map<String, Account> platformLoginCodes = new ConcurrentHashMap<String, Account>();

	/** Base info: the game is enabled unless a test turns it off. */
	public volatile boolean enabled = true;
	public volatile long gameId = 1;
	public volatile String gameName = "Game";
	/** The session server (s_s); the pullers run only when it is set. StandIns sets it to the base URL. */
	public volatile String sessionServer = "";
	/** Sent in the base info only when a test sets them. */
	public volatile String chatAppKey;
	public volatile String analyticsElmetiaKey;
	public volatile String analyticsGameKey;
	/** Topic categories (id, name) and report types (rtype, name) a test can set. */
	public final Map<Integer, String> topicCategories = new LinkedHashMap<Integer, String>();
	public final Map<String, String> reportTypes = new LinkedHashMap<String, String>();
	/** Where the more-games button shows ("mainpage", "discussion", "userpage", "profile" -> "on"). */
	public final Map<String, String> storeTriggers = new LinkedHashMap<String, String>();
	public volatile String privacyPolicy = "The privacy policy of the game.";

	public final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private long nextId = 1000;

	public synchronized Account createAccount(String username, String nickname, String password) {
		Account account = new Account();
		account.id = nextId++;
		account.username = username;
		account.nickname = nickname;
		account.password = password;
		account.token = UUID.randomUUID().toString();
		accounts.put(account.id, account);
		return account;
	}

	public synchronized Account byToken(String token) {
		for (Account account : accounts.values()) {
			if (account.token.equals(token)) {
				return account;
			}
		}
		return null;
	}

	/** The account behind the request's user_token; an unknown token is the token-expired failure. */
	public Account requireUser(StandInServer.Request request) throws StandInServer.Failure {
		Account account = byToken(request.require("user_token"));
		if (account == null) {
			throw new StandInServer.Failure(150101, "The login has expired");
		}
		return account;
	}

	public synchronized long nextId() {
		return nextId++;
	}
}
