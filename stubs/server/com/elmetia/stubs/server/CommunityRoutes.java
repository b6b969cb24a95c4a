/*
 * Part of the stand-in for the game's server (see StandInServer): the community's paths. Topics and
 * replies are stored as they are created (their images kept by the server and served back by URL) and
 * listed back, topics newest first, replies in the order written; likes, deletions (of one's own topic or
 * reply) and reports change what is held. Category 0 lists every category.
 */
package com.elmetia.stubs.server;

import com.elmetia.stubs.server.StandInServer.Failure;
import com.elmetia.stubs.server.StandInServer.Request;
import com.elmetia.stubs.server.StandInState.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CommunityRoutes {

	public static final int NOT_FOUND = 10002;
	public static final int ALREADY_DONE = 10003;
	public static final int NOT_ALLOWED = 10004;

	/** A topic as the server holds it. */
	public static class Topic {
		public long id;
		public int category;
		public Account creator;
		public String content;
		/** The URLs the server serves the images at. */
		public final List<String> images = new ArrayList<String>();
		public int likeCount;
		public final Set<Long> likers = new LinkedHashSet<Long>();
		public int replyCount;
		/** Seconds. */
		public long createTime;

		/** The topic as Topic and FeedItem ("type":"topic") read it; url is its first image (the hot page's tiles). */
		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("type", "topic").put("topic_id", id).put("creator", creator.toJson())
					.put("content", content).put("like_count", likeCount).put("reply_count", replyCount)
					.put("create_time", createTime).put("modify_time", createTime).put("topped", 0).put("locked", 0)
					.put("images", urls(images)).put("url", images.isEmpty() ? null : images.get(0));
		}
	}

	/** A reply to a topic. */
	public static class Reply {
		public long id;
		public Topic topic;
		public Account creator;
		public String content;
		public final List<String> images = new ArrayList<String>();
		public int likeCount;
		public final Set<Long> likers = new LinkedHashSet<Long>();
		/** Seconds. */
		public long createTime;

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("reply_id", id).put("topic_id", topic.id).put("content", content)
					.put("creator", creator.toJson()).put("create_time", createTime).put("like_count", likeCount)
					.put("dislike_count", 0).put("images", urls(images));
		}
	}

	/** A report as message/report/create sends it: type 1 a topic, 3 a reply; rtype the reason. */
	public static class Report {
		public long reporterId;
		public int type;
		public long typeId;
		public String rtype;
	}

	/** A game of the more-games list and the hot page. */
	public static class Game {
		public String id;
		public String name;
		public String description;
		public String iconUrl;
		public String downloadUrl;

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("id", id).put("name", name).put("description", description)
					.put("icon_url", iconUrl).put("download_url", downloadUrl);
		}
	}

	/** What the community holds; tests add topics, replies and games here too. */
	public static class Store {
		private final StandInState state;
		/** Oldest first. */
		public final List<Topic> topics = new ArrayList<Topic>();
		public final List<Reply> replies = new ArrayList<Reply>();
		public final List<Report> reports = new ArrayList<Report>();
		public final List<Game> games = new ArrayList<Game>();
		/** Times game/share/shared was called. */
		public int shares;
		private long nextId = 1;

		public Store(StandInState state) {
			this.state = state;
		}

		/** A new topic by creator; imageUrls are where its images are served. */
		public synchronized Topic addTopic(Account creator, int category, String content, String... imageUrls)
				throws JSONException {
			Topic topic = new Topic();
			topic.id = nextId++;
			topic.category = category;
			topic.creator = creator;
			topic.content = content;
			topic.images.addAll(Arrays.asList(imageUrls));
			topic.createTime = System.currentTimeMillis() / 1000;
			topics.add(topic);
			state.addActivity("topic", creator.id, creator.id, topic.toJson(), null);
			return topic;
		}

		public synchronized Reply addReply(Topic topic, Account creator, String content, String... imageUrls)
				throws JSONException {
			Reply reply = new Reply();
			reply.id = nextId++;
			reply.topic = topic;
			reply.creator = creator;
			reply.content = content;
			reply.images.addAll(Arrays.asList(imageUrls));
			reply.createTime = System.currentTimeMillis() / 1000;
			replies.add(reply);
			topic.replyCount++;
			state.addActivity("reply", creator.id, topic.creator.id, topic.toJson(), reply.toJson());
			return reply;
		}

		public synchronized Game addGame(String id, String name, String description, String iconUrl,
				String downloadUrl) {
			Game game = new Game();
			game.id = id;
			game.name = name;
			game.description = description;
			game.iconUrl = iconUrl;
			game.downloadUrl = downloadUrl;
			games.add(game);
			return game;
		}

		public synchronized Topic topic(long id) throws Failure {
			for (Topic topic : topics) {
				if (topic.id == id) {
					return topic;
				}
			}
			throw new Failure(NOT_FOUND, "The topic does not exist");
		}

		public synchronized Reply reply(long id) throws Failure {
			for (Reply reply : replies) {
				if (reply.id == id) {
					return reply;
				}
			}
			throw new Failure(NOT_FOUND, "The reply does not exist");
		}

		/** Newest first, in category (0: all) and, when keyword is not null, containing it. */
		synchronized List<JSONObject> topicsJson(int category, String keyword) throws JSONException {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = topics.size() - 1; i >= 0; i--) {
				Topic topic = topics.get(i);
				if ((category == 0 || topic.category == category)
						&& (keyword == null || topic.content.toLowerCase().contains(keyword.toLowerCase()))) {
					list.add(topic.toJson());
				}
			}
			return list;
		}
	}

	public static void install(final StandInServer server, final StandInState state) {
		final Store store = state.community;

		server.on("game/topic/list", request -> Pages.page(state, "topics",
				store.topicsJson(request.intParam("category", 0), null),
				request.intParam("pageindex", 0), request.intParam("pagesize", 15)));

		server.on("game/topic/search", request -> Pages.page(state, "topics",
				store.topicsJson(request.intParam("category", 0), request.require("keyword")),
				request.intParam("pageindex", 0), request.intParam("pagesize", 20)));

		server.on("topic/reply/list", request -> {
			Topic topic = store.topic(longParam(request, "topic_id"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (Reply reply : store.replies) {
					if (reply.topic == topic) {
						list.add(reply.toJson());
					}
				}
			}
			return Pages.page(state, "replies", list, request.intParam("pageindex", 0),
					request.intParam("pagesize", 10)).put("topic_id", topic.id);
		});

		server.on("game/topic/create", request -> {
			Account user = state.requireUser(request);
			String content = request.require("content");
			return store.addTopic(user, request.intParam("category", 0), content, images(server, request)).toJson();
		});

		server.on("topic/reply/create", request -> {
			Account user = state.requireUser(request);
			Topic topic = store.topic(longParam(request, "topic_id"));
			String content = request.require("content");
			Reply reply = store.addReply(topic, user, content, images(server, request));
			return Pages.all(state, "replies", Collections.singletonList(reply.toJson())).put("topic_id", topic.id);
		});

		server.on("game/topic/like", request -> {
			Account user = state.requireUser(request);
			Topic topic = store.topic(longParam(request, "topic_id"));
			synchronized (store) {
				if (!topic.likers.add(user.id)) {
					throw new Failure(ALREADY_DONE, "You already like this topic");
				}
				topic.likeCount++;
			}
			state.addActivity("like_topic", user.id, topic.creator.id, topic.toJson(), null);
			return Pages.all(state, "topics", Collections.singletonList(topic.toJson()));
		});

		server.on("game/topic/delete", request -> {
			Account user = state.requireUser(request);
			Topic topic = store.topic(longParam(request, "topic_id"));
			if (topic.creator.id != user.id) {
				throw new Failure(NOT_ALLOWED, "You can only delete your own topic");
			}
			synchronized (store) {
				store.topics.remove(topic);
				for (int i = store.replies.size() - 1; i >= 0; i--) {
					if (store.replies.get(i).topic == topic) {
						store.replies.remove(i);
					}
				}
			}
			return Pages.all(state, "topics", new ArrayList<JSONObject>());
		});

		server.on("topic/reply/like", request -> {
			Account user = state.requireUser(request);
			Reply reply = replyOf(store, request);
			synchronized (store) {
				if (!reply.likers.add(user.id)) {
					throw new Failure(ALREADY_DONE, "You already like this reply");
				}
				reply.likeCount++;
			}
			state.addActivity("like_reply", user.id, reply.creator.id, reply.topic.toJson(), reply.toJson());
			return new JSONObject();
		});

		server.on("topic/reply/delete", request -> {
			Account user = state.requireUser(request);
			Reply reply = replyOf(store, request);
			if (reply.creator.id != user.id) {
				throw new Failure(NOT_ALLOWED, "You can only delete your own reply");
			}
			synchronized (store) {
				store.replies.remove(reply);
				reply.topic.replyCount--;
			}
			return new JSONObject();
		});

		server.on("message/report/create", request -> {
			Report report = new Report();
			report.reporterId = state.requireUser(request).id;
			report.type = request.intParam("type", 0);
			report.typeId = longParam(request, "type_id");
			report.rtype = request.require("rtype");
			if (report.type == 1) {
				store.topic(report.typeId);
			} else if (report.type == 3) {
				store.reply(report.typeId);
			} else {
				throw new Failure(NOT_FOUND, "Unknown report type " + report.type);
			}
			synchronized (store) {
				store.reports.add(report);
			}
			return new JSONObject();
		});

		server.on("game/mainpage/content_v_1_3_4", request -> {
			JSONArray topics = new JSONArray();
			JSONArray topicImages = new JSONArray();
			JSONArray games = new JSONArray();
			synchronized (store) {
				// Most liked first, newest first among equals.
				List<Topic> hot = new ArrayList<Topic>(store.topics);
				Collections.reverse(hot);
				Collections.sort(hot, new Comparator<Topic>() {
					@Override
					public int compare(Topic a, Topic b) {
						return b.likeCount - a.likeCount;
					}
				});
				for (Topic topic : hot) {
					topics.put(topic.toJson());
				}
				for (int i = store.topics.size() - 1; i >= 0; i--) {
					if (!store.topics.get(i).images.isEmpty()) {
						topicImages.put(store.topics.get(i).toJson());
					}
				}
				for (Game game : store.games) {
					games.put(game.toJson());
				}
			}
			return new JSONObject().put("topics", topics).put("topic_images", topicImages).put("games", games);
		});

		server.on("game/store/content", request -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			synchronized (store) {
				for (Game game : store.games) {
					list.add(game.toJson());
				}
			}
			return Pages.all(state, "games", list);
		});

		// A share earns the share reward (a reward message in the box) when a test has set one.
		server.on("game/share/shared", request -> {
			synchronized (store) {
				store.shares++;
			}
			MessageRoutes.Reward[] rewards = state.messages.shareRewards;
			if (rewards != null) {
				state.messages.addMessage("reward", 0, "Share reward", "Thanks for sharing", rewards);
			}
			return new JSONObject().put("game_id", state.gameId).put("has_reward", rewards != null ? 1 : 0);
		});
	}

	/** Keeps the uploaded parts images0, images1, ... in order and returns their URLs. */
	private static String[] images(StandInServer server, Request request) {
		List<String> urls = new ArrayList<String>();
		for (int i = 0; request.files.containsKey("images" + i); i++) {
			urls.add(server.storeFile(request.files.get("images" + i)));
		}
		return urls.toArray(new String[0]);
	}

	private static Reply replyOf(Store store, Request request) throws Failure {
		Reply reply = store.reply(longParam(request, "reply_id"));
		if (reply.topic.id != longParam(request, "topic_id")) {
			throw new Failure(NOT_FOUND, "The reply does not exist");
		}
		return reply;
	}

	private static long longParam(Request request, String name) throws Failure {
		try {
			return Long.parseLong(request.require(name));
		} catch (NumberFormatException e) {
			throw new Failure(NOT_FOUND, "Bad " + name);
		}
	}

	private static JSONArray urls(List<String> images) throws JSONException {
		JSONArray array = new JSONArray();
		for (String url : images) {
			array.put(new JSONObject().put("url", url));
		}
		return array;
	}
}
