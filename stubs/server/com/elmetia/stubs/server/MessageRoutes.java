/*
 * Part of the stand-in for the game's server (see StandInServer): the message box, rewards, redeem codes,
 * deep links and promotions. Messages and redeem codes are given by the test or the example (Store);
 * rewards are signed as GameRewardsPagination checks them, md5hex(md5hex(appSecret) + text), with the app
 * secret the game started with (Store.setAppSecret).
 */
package com.elmetia.stubs.server;

import com.elmetia.stubs.server.StandInServer.Failure;
import com.elmetia.stubs.server.StandInServer.Request;
import com.elmetia.stubs.server.StandInState.Account;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageRoutes {

	/** One reward item (KTRewardItem: type_id, name, value, icon). */
	public static class Reward {
		public final String typeId;
		public final String name;
		public final int value;
		public final String icon;

		public Reward(String typeId, String name, int value, String icon) {
			this.typeId = typeId;
			this.name = name;
			this.value = value;
			this.icon = icon;
		}

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("type_id", typeId).put("name", name).put("value", value).put("icon", icon);
		}
	}

	/**
	 * A message of the box. type: "notification", "reward", "invite" or "deeplink"; alertLevel 0 weak,
	 * 1 medium, 3 interstitial; status "0" unread, "1" read, "2" reward claimed.
	 */
	public static class Message {
		public long id;
		public String type;
		public int alertLevel;
		public String title;
		public String content;
		public String downloadUrl = "";
		public String iconUrl = "";
		public String buttonTitle = "";
		/** The link game/deeplink/request gives (link_schems). */
		public String deepLink = "";
		public String status = "0";
		public int clicked;
		/** Seconds. */
		public long createTime;
		public final List<Reward> rewards = new ArrayList<Reward>();

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("msg_id", String.valueOf(id)).put("type", type).put("create_time", createTime)
					.put("title", title).put("content", content).put("download_url", downloadUrl)
					.put("icon_url", iconUrl).put("alert_level", alertLevel).put("status", status)
					.put("clicked", clicked).put("button_title", buttonTitle);
		}
	}

	/** A redeem code with its rewards; each player can use it once. */
	public static class RedeemCode {
		public String code;
		public final List<Reward> rewards = new ArrayList<Reward>();
		public final Set<Long> usedBy = new LinkedHashSet<Long>();
	}

	/** What the server holds for these paths; tests set it up here. */
	public static class Store {
		/** Oldest first. */
		public final List<Message> messages = new ArrayList<Message>();
		public final Map<String, RedeemCode> redeemCodes = new LinkedHashMap<String, RedeemCode>();
		/** When set, each game/share/shared adds a reward message with these items. */
		public volatile Reward[] shareRewards;
		private volatile String appSecret = "";
		private long nextId = 1;

		/** The app secret the game started with (startWithAppKey); rewards are signed with it. */
		public void setAppSecret(String appSecret) {
			this.appSecret = appSecret;
		}

		public synchronized Message addMessage(String type, int alertLevel, String title, String content,
				Reward... rewards) {
			Message message = new Message();
			message.id = nextId++;
			message.type = type;
			message.alertLevel = alertLevel;
			message.title = title;
			message.content = content;
			message.createTime = System.currentTimeMillis() / 1000;
			message.rewards.addAll(Arrays.asList(rewards));
			messages.add(message);
			return message;
		}

		public synchronized RedeemCode addRedeemCode(String code, Reward... rewards) {
			RedeemCode redeem = new RedeemCode();
			redeem.code = code;
			redeem.rewards.addAll(Arrays.asList(rewards));
			redeemCodes.put(code, redeem);
			return redeem;
		}

		public synchronized Message message(String id) throws Failure {
			for (Message message : messages) {
				if (String.valueOf(message.id).equals(id)) {
					return message;
				}
			}
			throw new Failure(CommunityRoutes.NOT_FOUND, "The message does not exist");
		}

		/** md5hex(md5hex(appSecret) + text), as GameRewardsPagination checks it. */
		String sign(String text) {
			return md5hex(md5hex(appSecret) + text);
		}
	}

	public static void install(StandInServer server, final StandInState state) {
		final Store store = state.messages;

		// Newest first, older than last_msg_id (0: from the newest); last_msg_id is the next page's cursor.
		server.on("game/msgbox/list", request -> {
			long last = number(request.param("last_msg_id"));
			int pagesize = request.intParam("pagesize", 15);
			List<JSONObject> page = new ArrayList<JSONObject>();
			int total;
			synchronized (store) {
				total = store.messages.size();
				for (int i = store.messages.size() - 1; i >= 0 && page.size() < pagesize; i--) {
					Message message = store.messages.get(i);
					if (last == 0 || message.id < last) {
						page.add(message.toJson());
						last = message.id;
					}
				}
			}
			return Pages.all(state, "contents", page).put("total", total).put("last_msg_id", String.valueOf(last));
		});

		// The messages newer than last_msg_id, newest first; last_msg_id is the newest the server holds.
		server.on("game/msgbox/latest", request -> {
			long last = number(request.param("last_msg_id"));
			long newest = last;
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (int i = store.messages.size() - 1; i >= 0; i--) {
					Message message = store.messages.get(i);
					if (message.id > last) {
						list.add(message.toJson());
						newest = Math.max(newest, message.id);
					}
				}
			}
			return Pages.all(state, "contents", list).put("last_msg_id", String.valueOf(newest));
		});

		server.on("game/msgbox/read", request -> {
			for (String id : request.require("msg_ids").split(",")) {
				synchronized (store) {
					for (Message message : store.messages) {
						if (String.valueOf(message.id).equals(id) && message.status.equals("0")) {
							message.status = "1";
						}
					}
				}
			}
			return new JSONObject();
		});

		server.on("game/msgbox/delete", request -> {
			state.requireUser(request);
			Message message = store.message(request.require("msg_id"));
			synchronized (store) {
				store.messages.remove(message);
			}
			return new JSONObject();
		});

		server.on("game/msgbox/empty", request -> {
			state.requireUser(request);
			synchronized (store) {
				store.messages.clear();
			}
			return new JSONObject();
		});

		// The ids of msg_ids that the server still holds.
		server.on("game/msgbox/validate", request -> {
			StringBuilder valid = new StringBuilder();
			synchronized (store) {
				for (String id : request.require("msg_ids").split(",")) {
					for (Message message : store.messages) {
						if (String.valueOf(message.id).equals(id)) {
							valid.append(valid.length() == 0 ? "" : ",").append(id);
						}
					}
				}
			}
			return new JSONObject().put("msg_ids", valid.toString());
		});

		server.on("game/rewards/request", request -> {
			state.requireUser(request);
			String msgId = request.require("msg_id");
			Message message = store.message(msgId);
			synchronized (store) {
				if (message.rewards.isEmpty()) {
					throw new Failure(CommunityRoutes.NOT_FOUND, "This message has no reward");
				}
				if (message.status.equals("2")) {
					throw new Failure(CommunityRoutes.ALREADY_DONE, "The reward has already been claimed");
				}
				message.status = "2";
			}
			return rewards(state, message.rewards).put("msg_id", msgId)
					.put("signature", store.sign(msgId + pairs(message.rewards)));
		});

		server.on("game/redeem/check", request -> {
			RedeemCode redeem = redeemCode(store, request);
			return rewards(state, redeem.rewards).put("redeem_code", redeem.code);
		});

		server.on("game/redeem/usage", request -> {
			Account user = state.requireUser(request);
			RedeemCode redeem = redeemCode(store, request);
			String time = request.require("time");
			synchronized (store) {
				if (!redeem.usedBy.add(user.id)) {
					throw new Failure(CommunityRoutes.ALREADY_DONE, "This redeem code has already been used");
				}
			}
			return rewards(state, redeem.rewards).put("redeem_code", redeem.code)
					.put("signature", store.sign(time + redeem.code + pairs(redeem.rewards)));
		});

		server.on("game/deeplink/request", request -> {
			Message message = store.message(request.require("msg_id"));
			if (message.deepLink.isEmpty()) {
				throw new Failure(CommunityRoutes.NOT_FOUND, "This message has no link");
			}
			message.clicked = 1;
			return new JSONObject().put("contents",
					new JSONObject().put("msg_id", message.id).put("link_schems", message.deepLink));
		});

		server.on("game/message/promotion", request -> {
			store.message(request.require("msg_id")).clicked = 1;
			return new JSONObject();
		});
	}

	private static RedeemCode redeemCode(Store store, Request request) throws Failure {
		RedeemCode redeem;
		synchronized (store) {
			redeem = store.redeemCodes.get(request.require("redeem_code"));
		}
		if (redeem == null) {
			throw new Failure(CommunityRoutes.NOT_FOUND, "This redeem code is not valid");
		}
		return redeem;
	}

	private static JSONObject rewards(StandInState state, List<Reward> rewards) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Reward reward : rewards) {
			list.add(reward.toJson());
		}
		return Pages.all(state, "contents", list);
	}

	/** The signed text of the items, "type_id%3Dvalue" joined by "%26", in order. */
	private static String pairs(List<Reward> rewards) {
		StringBuilder text = new StringBuilder();
		for (Reward reward : rewards) {
			text.append(text.length() == 0 ? "" : "%26").append(reward.typeId).append("%3D").append(reward.value);
		}
		return text.toString();
	}

	/** The number a parameter holds; missing or not a number ("null") is 0. */
	private static long number(String text) {
		try {
			return Long.parseLong(text);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String md5hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
