/*
 * Part of the stand-in for the game's server (see StandInServer): friends. Friend requests are kept
 * until their target accepts (both become friends), rejects or clears them; locations, SNS ids and
 * phone numbers find users; the activity feed is the friends' part of StandInState.activities.
 */
package com.elmetia.stubs.server;

import com.elmetia.stubs.server.StandInServer.Failure;
import com.elmetia.stubs.server.StandInState.Account;
import com.elmetia.stubs.server.StandInState.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FriendRoutes {

	/** A friend request from one user to another. */
	static class FriendRequest {
		long id;
		long from;
		long to;
		/** Milliseconds. */
		long time;
	}

	private final StandInServer server;
	private final StandInState state;
	private final List<FriendRequest> requests = new ArrayList<FriendRequest>();

	private FriendRoutes(StandInServer server, StandInState state) {
		this.server = server;
		this.state = state;
	}

	public static void install(StandInServer server, StandInState state) {
		new FriendRoutes(server, state).install();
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

	private List<Account> allAccounts() {
		synchronized (state) {
			return new ArrayList<Account>(state.accounts.values());
		}
	}

	private List<JSONObject> users(Iterable<Account> accounts) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Account account : accounts) {
			list.add(AccountRoutes.userJson(state, account));
		}
		return list;
	}

	private List<Account> friendsOf(Account account) {
		List<Account> friends = new ArrayList<Account>();
		synchronized (account.friends) {
			for (long id : account.friends) {
				friends.add(state.accounts.get(id));
			}
		}
		return friends;
	}

	/** The requests to the user still pending, newest first. */
	private List<FriendRequest> pendingTo(long userId) {
		List<FriendRequest> list = new ArrayList<FriendRequest>();
		synchronized (requests) {
			for (FriendRequest r : requests) {
				if (r.to == userId) {
					list.add(0, r);
				}
			}
		}
		return list;
	}

	private FriendRequest pendingFor(String requestId, long userId) throws Failure {
		synchronized (requests) {
			for (FriendRequest r : requests) {
				if (String.valueOf(r.id).equals(requestId) && r.to == userId) {
					requests.remove(r);
					return r;
				}
			}
		}
		throw new Failure(150301, "No such friend request");
	}

	private boolean isPending(long from, long to) {
		synchronized (requests) {
			for (FriendRequest r : requests) {
				if (r.from == from && r.to == to) {
					return true;
				}
			}
		}
		return false;
	}

	/** Metres between two points given in degrees. */
	private static long distance(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	private void install() {
		server.on("user/location/upload", request -> {
			Account me = state.requireUser(request);
			me.longitude = Double.valueOf(request.require("longitude"));
			me.latitude = Double.valueOf(request.require("latitude"));
			return new JSONObject();
		});
		// The other users with a known location, nearest first.
		server.on("user/nearby/list", request -> {
			final Account me = state.requireUser(request);
			final double lon = Double.parseDouble(request.require("longitude"));
			final double lat = Double.parseDouble(request.require("latitude"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Account other : allAccounts()) {
				if (other.id != me.id && other.longitude != null) {
					list.add(AccountRoutes.userJson(state, other)
							.put("distance", distance(lon, lat, other.longitude, other.latitude))
							.put("is_friend", me.friends.contains(other.id) ? 1 : 0));
				}
			}
			Collections.sort(list, (a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
			return Pages.page(state, "users", list, 0, request.intParam("count", 20));
		});
		// Users with a known location.
		server.on("user/nearby/users", request -> {
			List<Account> located = new ArrayList<Account>();
			for (Account other : allAccounts()) {
				if (other.longitude != null) {
					located.add(other);
				}
			}
			return Pages.page(state, "users", users(located), 0, request.intParam("count", 20));
		});

		server.on("user/friendrequest/send", request -> {
			Account me = state.requireUser(request);
			int sent = 0;
			for (String id : request.require("user_ids").split(",")) {
				Account target = user(id.trim());
				if (target.id == me.id || me.friends.contains(target.id) || isPending(me.id, target.id)) {
					continue;
				}
				FriendRequest r = new FriendRequest();
				r.id = state.nextId();
				r.from = me.id;
				r.to = target.id;
				r.time = System.currentTimeMillis();
				synchronized (requests) {
					requests.add(r);
				}
				sent++;
			}
			return new JSONObject().put("success_count", sent);
		});
		// The poll: how many requests arrived since time (the last reply's time, in ms).
		server.on("user/friendrequest/state", request -> {
			Account me = state.requireUser(request);
			long since = Long.parseLong(request.params.getOrDefault("time", "0"));
			long now = System.currentTimeMillis();
			int count = 0;
			for (FriendRequest r : pendingTo(me.id)) {
				if (r.time > since && r.time <= now) {
					count++;
				}
			}
			return new JSONObject().put("request_count", count).put("time", now);
		});
		server.on("user/friendrequest/list", request -> {
			Account me = state.requireUser(request);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (FriendRequest r : pendingTo(me.id)) {
				list.add(new JSONObject().put("request_id", String.valueOf(r.id)).put("create_at", r.time / 1000)
						.put("user", AccountRoutes.userJson(state, state.accounts.get(r.from))));
			}
			return Pages.page(state, "requests", list, request.intParam("pageindex", 0),
					request.intParam("pagesize", 20));
		});
		server.on("user/friendrequest/accept", request -> {
			Account me = state.requireUser(request);
			FriendRequest r = pendingFor(request.require("request_id"), me.id);
			Account from = state.accounts.get(r.from);
			state.makeFriends(me, from);
			return new JSONObject().put("request_id", String.valueOf(r.id)).put("target_user_id", String.valueOf(from.id))
					.put("target_chat_active", from.chatActive ? 1 : 0);
		});
		server.on("user/friendrequest/reject", request -> {
			pendingFor(request.require("request_id"), state.requireUser(request).id);
			return new JSONObject();
		});
		server.on("user/friendrequest/clear", request -> {
			Account me = state.requireUser(request);
			synchronized (requests) {
				requests.removeAll(pendingTo(me.id));
			}
			return new JSONObject();
		});

		server.on("user/friend/delete", request -> {
			Account me = state.requireUser(request);
			Account other = user(request.require("user_id"));
			me.friends.remove(other.id);
			other.friends.remove(me.id);
			return new JSONObject();
		});
		server.on("user/friend/list", request -> Pages.all(state, "users", users(friendsOf(state.requireUser(request)))));
		server.on("social/friend/list", request -> Pages.all(state, "users", users(friendsOf(user(request.require("user_id"))))));
		// 1: friends, 2: a request from user_id to target_user_id is pending, 0: neither.
		server.on("user/friend/status", request -> {
			Account a = user(request.require("user_id"));
			Account b = user(request.require("target_user_id"));
			int status = a.friends.contains(b.id) ? 1 : isPending(a.id, b.id) ? 2 : 0;
			return new JSONObject().put("status", status);
		});
		server.on("user/game/list", request -> {
			user(request.require("user_id"));
			List<JSONObject> games = new ArrayList<JSONObject>();
			games.add(new JSONObject().put("id", String.valueOf(state.gameId)).put("name", state.gameName));
			return Pages.all(state, "games", games);
		});

		// Users whose nickname holds the keyword.
		server.on("game/user/search", request -> {
			String keyword = request.require("keyword").toLowerCase(Locale.ROOT);
			List<Account> found = new ArrayList<Account>();
			for (Account account : allAccounts()) {
				if (account.nickname != null && account.nickname.toLowerCase(Locale.ROOT).contains(keyword)) {
					found.add(account);
				}
			}
			return Pages.page(state, "users", users(found), request.intParam("pageindex", 0),
					request.intParam("pagesize", 20));
		});
		// Users who are not yet the caller's friends, friends of friends first.
		server.on("user/friend/recommend", request -> {
			Account me = state.requireUser(request);
			List<Account> near = new ArrayList<Account>();
			List<Account> others = new ArrayList<Account>();
			for (Account account : allAccounts()) {
				if (account.id == me.id || me.friends.contains(account.id)) {
					continue;
				}
				boolean common = false;
				for (Account friend : friendsOf(me)) {
					common |= friend.friends.contains(account.id);
				}
				(common ? near : others).add(account);
			}
			near.addAll(others);
			return Pages.page(state, "users", users(near), 0, request.intParam("count", 20));
		});
		// The caller's SNS friends who have an account here.
		server.on("user/friend/by_sns", request -> {
			Account me = state.requireUser(request);
			String snsType = request.require("snstype");
			List<String> ids = java.util.Arrays.asList(request.params.getOrDefault("sns_user_ids", "").split(","));
			List<Account> found = new ArrayList<Account>();
			for (Account account : allAccounts()) {
				if (account.id != me.id && ids.contains(account.snsIds.get(snsType))) {
					found.add(account);
				}
			}
			return Pages.all(state, "users", users(found));
		});
		// The uploaded numbers that belong to users.
		server.on("user/friend/by_contacts", request -> {
			Account me = state.requireUser(request);
			JSONArray contacts = new JSONArray(request.require("contacts"));
			List<JSONObject> found = new ArrayList<JSONObject>();
			List<Account> accounts = allAccounts();
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject contact = contacts.getJSONObject(i);
				for (Account account : accounts) {
					if (account.id != me.id && !account.phoneNumber.isEmpty()
							&& account.phoneNumber.equals(contact.optString("phone_number"))
							&& account.phoneRegionCode.equals(contact.optString("phone_regioncode"))) {
						found.add(new JSONObject().put("phone_number", account.phoneNumber)
								.put("phone_regioncode", account.phoneRegionCode).put("user_id", String.valueOf(account.id))
								.put("nickname", account.nickname).put("is_friend", me.friends.contains(account.id) ? 1 : 0));
					}
				}
			}
			return Pages.all(state, "contacts", found);
		});
		// What the caller's friends did in the community, newest first, count entries from start.
		server.on("user/friend/activities", request -> {
			Account me = state.requireUser(request);
			// Topics and replies as they are now; what was deleted drops out of the feed.
			Map<Long, JSONObject> topics = new HashMap<Long, JSONObject>();
			Map<Long, JSONObject> replies = new HashMap<Long, JSONObject>();
			synchronized (state.community) {
				for (CommunityRoutes.Topic topic : state.community.topics) {
					topics.put(topic.id, topic.toJson());
				}
				for (CommunityRoutes.Reply reply : state.community.replies) {
					replies.put(reply.id, reply.toJson());
				}
			}
			List<Activity> activities = new ArrayList<Activity>();
			synchronized (state.activities) {
				for (Activity a : state.activities) {
					if (me.friends.contains(a.actorId)) {
						activities.add(0, a);
					}
				}
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Activity a : activities) {
				JSONObject topic = topics.get(a.topic.optLong("topic_id"));
				JSONObject reply = a.reply == null ? null : replies.get(a.reply.optLong("reply_id"));
				if (topic != null && (a.reply == null || reply != null)) {
					list.add(new JSONObject().put("type", a.type).put("create_time", a.time / 1000)
							.put("actor", AccountRoutes.userJson(state, state.accounts.get(a.actorId)))
							.put("topic", topic).put("reply", reply));
				}
			}
			int start = Math.min(list.size(), Math.max(0, request.intParam("start", 0)));
			int count = request.intParam("count", 20);
			JSONArray items = new JSONArray();
			int end = Math.min(list.size(), start + count);
			for (JSONObject item : list.subList(start, end)) {
				items.put(item);
			}
			// FriendsActionPagination reads require_count (the count asked) and next_cursor (the
			// next offset, 0 at the end).
			return new JSONObject().put("total", list.size()).put("time", System.currentTimeMillis())
					.put("require_count", count).put("next_cursor", end < list.size() ? end : 0)
					.put("game_id", String.valueOf(state.gameId)).put("activities", items);
		});

		server.on("user/chat/activate", request -> {
			state.requireUser(request).chatActive = true;
			return new JSONObject();
		});
	}
}
