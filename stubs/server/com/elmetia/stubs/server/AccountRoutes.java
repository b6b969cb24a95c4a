/*
 * Part of the stand-in for the game's server (see StandInServer): accounts (register, log in by name,
 * phone, SNS, game user id or platform code, SMS codes, passwords), profiles and the user lists.
 * Failure codes: 150201 no such account, 150202 wrong password, 150203 already registered, 150204
 * wrong SMS code, 150205 unknown platform login code or selection token.
 */
package com.elmetia.stubs.server;

import com.elmetia.stubs.server.StandInServer.Failure;
import com.elmetia.stubs.server.StandInServer.Request;
import com.elmetia.stubs.server.StandInState.Account;
import com.elmetia.stubs.server.StandInState.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {

	private final StandInServer server;
	private final StandInState state;
	/** Selection tokens handed out by login_by_platform_game_query, by platform login code. */
	private final Map<String, String> selectTokens = new ConcurrentHashMap<String, String>();
	private final Random random = new Random();

	private AccountRoutes(StandInServer server, StandInState state) {
		this.server = server;
		this.state = state;
	}

	public static void install(StandInServer server, StandInState state) {
		new AccountRoutes(server, state).install();
	}

	/** The user's JSON with the counts of what they wrote in the community and the likes it got. */
	public static JSONObject userJson(StandInState state, Account account) throws JSONException {
		int topics = 0;
		int replies = 0;
		int liked = 0;
		CommunityRoutes.Store store = state.community;
		synchronized (store) {
			for (CommunityRoutes.Topic topic : store.topics) {
				if (topic.creator.id == account.id) {
					topics++;
					liked += topic.likeCount;
				}
			}
			for (CommunityRoutes.Reply reply : store.replies) {
				if (reply.creator.id == account.id) {
					replies++;
					liked += reply.likeCount;
				}
			}
		}
		long lastLiked = 0;
		synchronized (state.activities) {
			for (Activity a : state.activities) {
				if (a.ownerId == account.id && a.type.startsWith("like_")) {
					lastLiked = a.time / 1000;
				}
			}
		}
		return account.toJson().put("topic_count", topics).put("reply_count", replies)
				.put("topic_follow_count", followedTopics(state, account.id).size()).put("be_liked_count", liked)
				.put("last_like_date", lastLiked);
	}

	/** The topics a user wrote or replied to, last touched first, each with its last reply. */
	static List<JSONObject> followedTopics(StandInState state, long userId) throws JSONException {
		final Map<CommunityRoutes.Topic, Long> touched = new LinkedHashMap<CommunityRoutes.Topic, Long>();
		Map<CommunityRoutes.Topic, CommunityRoutes.Reply> lastReplies = new LinkedHashMap<CommunityRoutes.Topic, CommunityRoutes.Reply>();
		List<CommunityRoutes.Topic> topics = new ArrayList<CommunityRoutes.Topic>();
		List<JSONObject> list = new ArrayList<JSONObject>();
		CommunityRoutes.Store store = state.community;
		synchronized (store) {
			for (CommunityRoutes.Topic topic : store.topics) {
				if (topic.creator.id == userId) {
					touched.put(topic, topic.createTime);
				}
			}
			for (CommunityRoutes.Reply reply : store.replies) {
				lastReplies.put(reply.topic, reply);
				if (reply.creator.id == userId) {
					touched.put(reply.topic, reply.createTime);
				}
			}
			topics.addAll(touched.keySet());
			Collections.sort(topics, (a, b) -> a.equals(b) ? 0 : touched.get(b).equals(touched.get(a))
					? Long.compare(b.id, a.id) : Long.compare(touched.get(b), touched.get(a)));
			for (CommunityRoutes.Topic topic : topics) {
				JSONObject json = topic.toJson();
				if (lastReplies.containsKey(topic)) {
					json.put("last_reply", lastReplies.get(topic).toJson());
				}
				list.add(json);
			}
		}
		return list;
	}

	/**
	 * A login reply: the user with the token; an account that has a platform login code gets it too
	 * (the SDK keeps such accounts in its shared account list).
	 */
	private JSONObject login(Request request, Account account, boolean newRegistered) throws JSONException {
		JSONObject json = userJson(state, account).put("user_token", account.token).put("new_registered", newRegistered ? 1 : 0);
		for (Map.Entry<String, Account> code : state.platformLoginCodes.entrySet()) {
			if (code.getValue() == account) {
				json.put("platform_login_code", code.getKey());
			}
		}
		return json;
	}

	private Account find(String field, String value) {
		synchronized (state) {
			for (Account account : state.accounts.values()) {
				String have = field.equals("username") ? account.username
						: field.equals("email") ? account.email
						: field.equals("login_user_id") ? account.loginUserId
						: account.phoneRegionCode + " " + account.phoneNumber;
				if (value.equals(have)) {
					return account;
				}
			}
		}
		return null;
	}

	private Account findBySns(String snsType, String snsUserId) {
		synchronized (state) {
			for (Account account : state.accounts.values()) {
				if (snsUserId.equals(account.snsIds.get(snsType))) {
					return account;
				}
			}
		}
		return null;
	}

	private Account byPhone(Request request) throws Failure {
		return find("phone", request.require("phone_regioncode") + " " + request.require("phone_number"));
	}

	/** The SMS code issued to the request's phone must be the one sent; it is used up. */
	private void checkVerifyCode(Request request) throws Failure {
		String key = request.require("phone_regioncode") + " " + request.require("phone_number");
		String code = state.smsCodes.get(key);
		if (code == null || !code.equals(request.param("verifycode"))) {
			throw new Failure(150204, "Wrong verification code");
		}
		state.smsCodes.remove(key);
	}

	private static void checkPassword(Account account, String password) throws Failure {
		if (account.password == null || !account.password.equals(password)) {
			throw new Failure(150202, "Wrong password");
		}
	}

	private Account user(String id) throws Failure {
		Account account = null;
		try {
			account = state.accounts.get(Long.parseLong(id));
		} catch (NumberFormatException e) {
		}
		if (account == null) {
			throw new Failure(150201, "No such user");
		}
		return account;
	}

	private List<JSONObject> users(Iterable<Account> accounts) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Account account : accounts) {
			list.add(userJson(state, account));
		}
		return list;
	}

	private List<Account> allAccounts() {
		synchronized (state) {
			return new ArrayList<Account>(state.accounts.values());
		}
	}

	private void install() {
		server.on("user/account/register_by_nickname", request -> {
			String username = request.require("username");
			synchronized (state) {
				if (find("username", username) != null) {
					throw new Failure(150203, "The name is already registered");
				}
				return login(request, state.createAccount(username, username, request.require("password")), true);
			}
		});
		server.on("user/account/login_by_nickname", request -> {
			String username = request.require("username");
			Account account = find("username", username);
			if (account == null) {
				account = find("email", username);
			}
			if (account == null) {
				throw new Failure(150201, "No such account");
			}
			checkPassword(account, request.param("password"));
			return login(request, account, false);
		});

		server.on("user/account/login_by_game", request -> {
			String loginUserId = request.require("login_user_id");
			synchronized (state) {
				Account account = find("login_user_id", loginUserId);
				boolean created = account == null;
				if (created) {
					account = state.createAccount("", "", "");
					account.loginUserId = loginUserId;
				}
				return login(request, account, created);
			}
		});

		server.on("user/account/register_by_sns", request -> {
			String snsType = request.require("snstype");
			String snsUserId = request.require("sns_user_id");
			synchronized (state) {
				if (findBySns(snsType, snsUserId) != null) {
					throw new Failure(150203, "The account is already registered");
				}
				Account account = state.createAccount("", request.param("nickname"), "");
				account.snsIds.put(snsType, snsUserId);
				return login(request, account, true);
			}
		});
		server.on("user/account/login_by_sns", request -> {
			Account account = findBySns(request.require("snstype"), request.require("sns_user_id"));
			if (account == null) {
				throw new Failure(150201, "No such account");
			}
			return login(request, account, false);
		});
		server.on("user/account/login_register_by_sns", request -> {
			String snsType = request.require("snstype");
			String snsUserId = request.require("sns_user_id");
			synchronized (state) {
				Account account = findBySns(snsType, snsUserId);
				boolean created = account == null;
				if (created) {
					account = state.createAccount("", "", "");
					account.snsIds.put(snsType, snsUserId);
				}
				return login(request, account, created);
			}
		});

		server.on("service/sms/verifycode", request -> {
			String code = String.format("%06d", random.nextInt(1000000));
			state.smsCodes.put(request.require("phone_regioncode") + " " + request.require("phone_number"), code);
			return new JSONObject();
		});
		server.on("user/account/register_by_phone", request -> {
			synchronized (state) {
				if (byPhone(request) != null) {
					throw new Failure(150203, "The phone number is already registered");
				}
				checkVerifyCode(request);
				Account account = state.createAccount("", "", request.require("password"));
				account.phoneRegionCode = request.param("phone_regioncode");
				account.phoneNumber = request.param("phone_number");
				return login(request, account, true);
			}
		});
		server.on("user/account/login_by_phone", request -> {
			Account account = byPhone(request);
			if (account == null) {
				throw new Failure(150201, "No such account");
			}
			checkPassword(account, request.param("password"));
			return login(request, account, false);
		});
		server.on("user/account/bind_phone", request -> {
			Account account = state.requireUser(request);
			checkVerifyCode(request);
			account.phoneRegionCode = request.param("phone_regioncode");
			account.phoneNumber = request.param("phone_number");
			String password = request.param("password");
			if ((account.password == null || account.password.isEmpty()) && password != null) {
				account.password = password;
			}
			return userJson(state, account);
		});
		server.on("user/account/resetpwd_by_sms_verifycode", request -> {
			Account account = byPhone(request);
			if (account == null) {
				throw new Failure(150201, "No such account");
			}
			checkVerifyCode(request);
			account.password = request.require("newpassword");
			return new JSONObject();
		});
		server.on("user/account/resetpwd", request -> {
			Account account = state.requireUser(request);
			checkPassword(account, request.param("password"));
			account.password = request.require("newpassword");
			return new JSONObject();
		});
		server.on("user/account/forgetpwd", request -> {
			String email = request.require("email");
			if (find("email", email) == null) {
				throw new Failure(150201, "No account with this email");
			}
			return new JSONObject().put("email", email);
		});

		server.on("user/account/login_by_platform_game_query", request -> {
			String code = request.require("platform_login_code");
			if (!state.platformLoginCodes.containsKey(code)) {
				throw new Failure(150205, "Unknown platform login code");
			}
			String token = UUID.randomUUID().toString();
			selectTokens.put(code, token);
			JSONArray games = new JSONArray().put(new JSONObject().put("id", String.valueOf(state.gameId))
					.put("name", state.gameName));
			return new JSONObject().put("select_token", token).put("games", games);
		});
		server.on("user/account/login_by_platform_game_access", request -> {
			String code = request.require("platform_login_code");
			Account account = state.platformLoginCodes.get(code);
			if (account == null || !request.require("select_token").equals(selectTokens.get(code))
					|| request.intParam("select_index", -1) != 0) {
				throw new Failure(150205, "Unknown platform login code or selection");
			}
			selectTokens.remove(code);
			return login(request, account, false);
		});

		server.on("user/account/profile", request -> userJson(state, user(request.require("user_id"))));
		server.on("user/profile/by_ids", request -> {
			List<Account> accounts = new ArrayList<Account>();
			// An empty ids value (the client's empty session or blocked list) asks for no one.
			String ids = request.params.getOrDefault("ids", "");
			for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
				accounts.add(user(id));
			}
			return Pages.all(state, "users", users(accounts));
		});
		server.on("user/account/modifyprofile", request -> {
			Account account = state.requireUser(request);
			account.city = request.params.getOrDefault("city", account.city);
			account.email = request.params.getOrDefault("email", account.email);
			account.gender = request.intParam("gender", account.gender);
			account.nickname = request.params.getOrDefault("platform_nickname", account.nickname);
			if (request.param("password") != null) {
				account.password = request.param("password");
			}
			byte[] avatar = request.files.get("headdata");
			if (avatar != null && avatar.length > 0) {
				account.headUrl = server.storeFile(avatar);
			}
			return userJson(state, account);
		});
		server.on("game/user/modify_profile", request -> {
			Account account = state.requireUser(request);
			account.nickname = request.require("nickname");
			return userJson(state, account);
		});
		server.on("user/account/privacypolicy", request -> new JSONObject().put("content", state.privacyPolicy));

		// The users who liked what user_id wrote, the last liker first, each with the time of their
		// last like of it as last_like_date.
		server.on("user/liker/list", request -> {
			long userId = user(request.require("user_id")).id;
			List<Account> likers = new ArrayList<Account>();
			Map<Account, Long> liked = new LinkedHashMap<Account, Long>();
			synchronized (state.activities) {
				for (Activity a : state.activities) {
					Account liker = state.accounts.get(a.actorId);
					if (a.ownerId == userId && a.type.startsWith("like_") && liker != null) {
						likers.remove(liker);
						likers.add(0, liker);
						liked.put(liker, a.time / 1000);
					}
				}
			}
			List<JSONObject> list = users(likers);
			for (int i = 0; i < list.size(); i++) {
				list.get(i).put("last_like_date", liked.get(likers.get(i)));
			}
			return Pages.page(state, "users", list, request.intParam("pageindex", 0),
					request.intParam("pagesize", 20));
		});
		server.on("user/topicfollow/list", request -> Pages.page(state, "topics",
				followedTopics(state, user(request.require("user_id")).id), request.intParam("pageindex", 0),
				request.intParam("pagesize", 20)));

		// The game's players, newest first; pagesize 0 (as CommunityUsersPage sends it) is the default page.
		server.on("game/user/list", request -> {
			List<Account> accounts = allAccounts();
			Collections.reverse(accounts);
			int pagesize = request.intParam("pagesize", 20);
			return Pages.page(state, "users", users(accounts), request.intParam("pageindex", 0),
					pagesize > 0 ? pagesize : 20);
		});
		// The players whose writing was liked most, most liked first.
		server.on("game/user/popularlist", request -> {
			List<JSONObject> list = users(allAccounts());
			Collections.sort(list, (a, b) -> b.optInt("be_liked_count") - a.optInt("be_liked_count"));
			return Pages.page(state, "users", list, 0, 20);
		});
		server.on("game/user/randomlist", request -> {
			List<Account> accounts = allAccounts();
			Collections.shuffle(accounts, random);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Account account : accounts.subList(0, Math.min(accounts.size(), request.intParam("count", 20)))) {
				list.add(account.toJson().put("authorized_games",
						new JSONArray().put(new JSONObject().put("game_id", String.valueOf(state.gameId)))));
			}
			return Pages.all(state, "users", list);
		});
	}
}
