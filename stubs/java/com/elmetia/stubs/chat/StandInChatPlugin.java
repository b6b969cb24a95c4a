/*
 * Stand-in for the chat service plugin (not a real chat service): a KTPlugin of category "chat" that
 * does every action com.elmetia.chat.KTChat executes, in memory, between the players of one run. The
 * store is static, so every instance in the JVM shares it: what one login sends, another login (on
 * this instance after a switch of user, or on another instance) finds in its sessions. Results go back
 * as the KTChatNotification names, posted on the main looper after the call returns, with the
 * payloads KTChatHelper and the chat screens read. Every message the service accepts is recorded in
 * SENT (sender's copy).
 */
package com.elmetia.stubs.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatConfig;
import com.elmetia.chat.KTChatMedia;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatNotification;
import com.elmetia.chat.KTChatStatusCode;
import com.elmetia.chat.KTChatTarget;
import com.elmetia.chat.KTChatUser;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class StandInChatPlugin extends KTPlugin {
	public static final String NAME = "standin_chat";
	/** Messages one requestMessages returns; each "more" request adds another page. */
	static final int PAGE = 20;

	/** One player's conversation with one peer, as that player's client holds it. */
	static final class Conversation {
		final ArrayList<KTChatMessage> messages = new ArrayList<KTChatMessage>();
		boolean listed;
		long topTime;
	}

	/** One player's data on the service. */
	static final class Account {
		final KTChatUser profile = new KTChatUser();
		final LinkedHashMap<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
		final LinkedHashSet<String> blocked = new LinkedHashSet<String>();
	}

	private static final Object LOCK = new Object();
	private static final HashMap<String, Account> ACCOUNTS = new HashMap<String, Account>();
	/** Image bytes by messageId, as sent. */
	private static final HashMap<String, byte[]> MEDIA = new HashMap<String, byte[]>();
	/** Instances with a player logged in. */
	private static final ArrayList<StandInChatPlugin> ONLINE = new ArrayList<StandInChatPlugin>();
	private static long nextId;

	/** The sender's copy of every message the service accepted, oldest first. */
	public static final List<KTChatMessage> SENT = Collections.synchronizedList(new ArrayList<KTChatMessage>());

	/** Forgets every player, message and block (between tests). */
	public static void reset() {
		synchronized (LOCK) {
			ACCOUNTS.clear();
			MEDIA.clear();
			for (StandInChatPlugin p : ONLINE) {
				p.username = null;
			}
			ONLINE.clear();
			SENT.clear();
		}
	}

	private Handler mainHandler;
	private String appKey;
	private volatile String username;
	private final HashMap<String, Integer> windows = new HashMap<String, Integer>();

	@Override
	public void onCreate(Context context) {
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public String getName(Context context) {
		return NAME;
	}

	@Override
	public String getCategory(Context context) {
		return "chat";
	}

	@Override
	public int getPriority(Context context) {
		return 0;
	}

	@Override
	public String getVersion(Context context) {
		return "1.0";
	}

	@Override
	public Object property(Context context, String propertyName) {
		return null;
	}

	@Override
	public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
		return null;
	}

	@Override
	public String localizedName(Context context) {
		return "Stand-in chat";
	}

	// ---- reporting

	/** Posts after the current call returns, on the main looper, as a service's reply arrives. */
	private void report(final String name, final int arg1, final Object payload) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				postNotification(name, arg1, 0, payload);
			}
		});
	}

	// ---- store helpers (callers hold LOCK)

	private static String newId() {
		return Long.toString(++nextId);
	}

	private static Account account(String name) {
		Account a = ACCOUNTS.get(name);
		if (a == null) {
			a = new Account();
			a.profile.username = name;
			a.profile.userId = name;
			ACCOUNTS.put(name, a);
		}
		return a;
	}

	private static Conversation conversation(Account a, String peer) {
		Conversation c = a.conversations.get(peer);
		if (c == null) {
			c = new Conversation();
			a.conversations.put(peer, c);
		}
		return c;
	}

	/** A fresh chat user for the given name, with the profile that player's client last gave. */
	private static KTChatUser chatUser(String name) {
		KTChatUser u = new KTChatUser();
		u.username = name;
		u.userId = name;
		Account a = ACCOUNTS.get(name);
		if (a != null) {
			u.nickname = a.profile.nickname;
			u.avatar = a.profile.avatar;
			u.gender = a.profile.gender;
		}
		return u;
	}

	private static String idOf(KTChatTarget target) {
		return target == null ? null : target.getId();
	}

	private static KTChatMessage copy(KTChatMessage m) {
		KTChatMessage c = new KTChatMessage();
		c.recordId = m.recordId;
		c.messageId = m.messageId;
		c.time = m.time;
		c.type = m.type;
		c.status = m.status;
		c.text = m.text;
		c.userData = m.userData;
		c.sender = m.sender == null ? null : chatUser(idOf(m.sender));
		c.receiver = m.receiver == null ? null : chatUser(idOf(m.receiver));
		if (m.media != null) {
			c.media = new KTChatMedia();
			c.media.path = m.media.path;
			c.media.largeImagePath = m.media.largeImagePath;
			c.media.status = m.media.status;
		}
		c.setExtra(m.getExtra());
		return c;
	}

	private static ArrayList<KTChatMessage> copies(List<KTChatMessage> list) {
		ArrayList<KTChatMessage> out = new ArrayList<KTChatMessage>();
		for (KTChatMessage m : list) {
			out.add(copy(m));
		}
		return out;
	}

	private static boolean isUnread(KTChatMessage m, String owner) {
		return m.status == KTChatMessage.STATUS_ACK_UNREAD && !owner.equals(idOf(m.sender));
	}

	private static int unread(Conversation c, String owner) {
		int n = 0;
		for (KTChatMessage m : c.messages) {
			if (isUnread(m, owner)) {
				n++;
			}
		}
		return n;
	}

	/** The stored message with this recordId in the player's conversations, or null. */
	private static KTChatMessage find(Account a, String recordId) {
		if (recordId == null) {
			return null;
		}
		for (Conversation c : a.conversations.values()) {
			for (KTChatMessage m : c.messages) {
				if (recordId.equals(m.recordId)) {
					return m;
				}
			}
		}
		return null;
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Saves image bytes where this player's client keeps received images. */
	private static String writeMedia(Context context, String recordId, byte[] data) throws IOException {
		File dir = new File(context.getCacheDir(), "standin-chat");
		dir.mkdirs();
		File f = new File(dir, recordId + ".jpg");
		OutputStream out = new FileOutputStream(f);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return f.getPath();
	}

	// ---- actions KTChat executes

	public Object initWithConfig(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatConfig config = params == null ? null : (KTChatConfig) params.get("config");
		if (config == null || TextUtils.isEmpty(config.appKey)) {
			report(KTChatNotification.INIT_FAILED, 0, null);
		} else {
			appKey = config.appKey;
			report(KTChatNotification.INIT_SUCCESS, 0, null);
		}
		return null;
	}

	public Object login(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String name = (String) params.get("username");
		if (appKey == null || TextUtils.isEmpty(name)) {
			report(KTChatNotification.USER_LOGIN_FAILED, 0, null);
			return null;
		}
		ArrayList<KTChatMessage> waiting = new ArrayList<KTChatMessage>();
		KTChatUser profile;
		synchronized (LOCK) {
			if (!name.equals(username)) {
				windows.clear();
			}
			username = name;
			if (!ONLINE.contains(this)) {
				ONLINE.add(this);
			}
			Account a = account(name);
			profile = a.profile;
			for (Conversation c : a.conversations.values()) {
				for (KTChatMessage m : c.messages) {
					if (isUnread(m, name)) {
						waiting.add(copy(m));
					}
				}
			}
		}
		report(KTChatNotification.USER_LOGIN_SUCCESS, 0, profile);
		// Messages that arrived while the player was away come down with the login.
		if (!waiting.isEmpty()) {
			report(KTChatNotification.GET_MESSAGES_SUCCESS, 0, waiting);
		}
		return null;
	}

	public Object logout(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		synchronized (LOCK) {
			if (username == null) {
				report(KTChatNotification.USER_LOGOUT_FAILED, 0, null);
				return null;
			}
			username = null;
			ONLINE.remove(this);
			windows.clear();
		}
		report(KTChatNotification.USER_LOGOUT_SUCCESS, 0, null);
		return null;
	}

	/** The live profile: what the client copies into it is what other players see of this player. */
	public KTChatUser currentLoginUser(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		synchronized (LOCK) {
			return username == null ? null : account(username).profile;
		}
	}

	public Integer loginStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return username == null ? KTChat.LOGIN_STATUS_NOTLOGIN : KTChat.LOGIN_STATUS_ONLINE;
	}

	/**
	 * Gives the caller's message its recordId, messageId and time at once (the screen finds its row by
	 * recordId), stores the sender's copy, delivers the receiver's copy unless the receiver blocked the
	 * sender (then the send fails with KTChatStatusCode.CODE_BLACKLIST), and reports the result.
	 */
	public Object sendMessage(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatMessage message = (KTChatMessage) params.get("message");
		if (message == null) {
			return null;
		}
		ArrayList<StandInChatPlugin> receivers = new ArrayList<StandInChatPlugin>();
		KTChatMessage delivered = null;
		KTChatMessage result;
		int code = 0;
		synchronized (LOCK) {
			String from = username;
			String to = idOf(message.receiver);
			message.recordId = newId();
			message.messageId = newId();
			message.time = System.currentTimeMillis();
			message.status = KTChatMessage.STATUS_SENDING;

			byte[] image = null;
			boolean ok = from != null && !TextUtils.isEmpty(to);
			if (ok && message.type == KTChatMessage.MESSAGETYPE_TEXT) {
				ok = !TextUtils.isEmpty(message.text);
			} else if (ok && message.type == KTChatMessage.MESSAGETYPE_IMAGE) {
				try {
					image = readFile(message.media.path);
				} catch (Exception e) {
					ok = false;
				}
			}
			if (!ok) {
				result = copy(message);
				result.status = KTChatMessage.STATUS_SENDFAILED;
			} else {
				KTChatUser sender = new KTChatUser();
				sender.username = from;
				sender.userId = from;
				KTChatMessage own = copy(message);
				own.sender = sender;
				Account receiverAccount = account(to);
				if (receiverAccount.blocked.contains(from)) {
					own.status = KTChatMessage.STATUS_SENDFAILED;
					code = KTChatStatusCode.CODE_BLACKLIST;
				} else {
					own.status = KTChatMessage.STATUS_SENT;
					if (image != null) {
						MEDIA.put(message.messageId, image);
					}
					KTChatMessage in = copy(own);
					in.recordId = newId();
					in.status = KTChatMessage.STATUS_ACK_UNREAD;
					if (image != null) {
						try {
							in.media.path = writeMedia(context, in.recordId, image);
							in.media.largeImagePath = in.media.path;
							in.media.status = in.media.STATUS_DOWNLOADED;
						} catch (IOException e) {
							in.media.path = null;
							in.media.largeImagePath = null;
							in.media.status = in.media.STATUS_DOWNLOAD_FAILED;
						}
					}
					Conversation theirs = conversation(receiverAccount, from);
					theirs.messages.add(in);
					theirs.listed = true;
					theirs.topTime = in.time;
					delivered = copy(in);
					for (StandInChatPlugin p : ONLINE) {
						if (to.equals(p.username)) {
							receivers.add(p);
						}
					}
					SENT.add(copy(own));
				}
				Conversation mine = conversation(account(from), to);
				mine.messages.add(own);
				mine.listed = true;
				mine.topTime = own.time;
				result = copy(own);
			}
		}
		if (result.status == KTChatMessage.STATUS_SENT) {
			report(KTChatNotification.SEND_MESSAGE_SUCCESS, 0, result);
		} else {
			report(KTChatNotification.SEND_MESSAGE_FAILED, code, result);
		}
		for (StandInChatPlugin p : receivers) {
			p.report(KTChatNotification.RECEIVE_MESSAGE_SUCCESS, 0, copy(delivered));
		}
		return null;
	}

	/** The latest page of the conversation (one page more for each "more" request), oldest first. */
	public Object requestMessages(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String peer = idOf((KTChatTarget) params.get("target"));
		boolean more = Boolean.TRUE.equals(params.get("refresh"));
		ArrayList<KTChatMessage> page;
		synchronized (LOCK) {
			if (username == null || peer == null) {
				report(KTChatNotification.LOAD_MESSAGES_FAILED, 0, null);
				return null;
			}
			Integer w = windows.get(peer);
			int window = (w == null ? PAGE : w) + (more ? PAGE : 0);
			windows.put(peer, window);
			List<KTChatMessage> all = conversation(account(username), peer).messages;
			page = copies(all.subList(Math.max(0, all.size() - window), all.size()));
		}
		report(KTChatNotification.LOAD_MESSAGES_SUCCESS, 0, page);
		return null;
	}

	/** The listed sessions, the most recent first. */
	public Object requestSessionList(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		ArrayList<KTChatTarget> sessions = new ArrayList<KTChatTarget>();
		synchronized (LOCK) {
			if (username == null) {
				report(KTChatNotification.GET_SESSIONLIST_FAILED, 0, null);
				return null;
			}
			final Account a = account(username);
			ArrayList<String> peers = new ArrayList<String>();
			for (Map.Entry<String, Conversation> e : a.conversations.entrySet()) {
				if (e.getValue().listed && !e.getValue().messages.isEmpty()) {
					peers.add(e.getKey());
				}
			}
			Collections.sort(peers, new Comparator<String>() {
				@Override
				public int compare(String p1, String p2) {
					long t1 = a.conversations.get(p1).topTime;
					long t2 = a.conversations.get(p2).topTime;
					return t1 == t2 ? 0 : (t1 > t2 ? -1 : 1);
				}
			});
			for (String peer : peers) {
				KTChatUser u = chatUser(peer);
				u.isBlocked = a.blocked.contains(peer);
				sessions.add(u);
			}
		}
		report(KTChatNotification.GET_SESSIONLIST_SUCCESS, 0, sessions);
		return null;
	}

	public Integer totalUnreadMessageCount(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		synchronized (LOCK) {
			if (username == null) {
				return 0;
			}
			int n = 0;
			for (Conversation c : account(username).conversations.values()) {
				if (c.listed) {
					n += unread(c, username);
				}
			}
			return n;
		}
	}

	public Integer unreadMessageCount(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String peer = idOf((KTChatTarget) params.get("target"));
		synchronized (LOCK) {
			if (username == null || peer == null) {
				return 0;
			}
			Conversation c = account(username).conversations.get(peer);
			return c == null ? 0 : unread(c, username);
		}
	}

	public KTChatMessage lastMessage(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String peer = idOf((KTChatTarget) params.get("target"));
		synchronized (LOCK) {
			if (username == null || peer == null) {
				return null;
			}
			Conversation c = account(username).conversations.get(peer);
			if (c == null || c.messages.isEmpty()) {
				return null;
			}
			return copy(c.messages.get(c.messages.size() - 1));
		}
	}

	public Object markMessageAsRead(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatMessage message = (KTChatMessage) params.get("message");
		KTChatMessage stored = null;
		synchronized (LOCK) {
			if (username != null && message != null) {
				stored = find(account(username), message.recordId);
			}
			if (stored != null && isUnread(stored, username)) {
				stored.status = KTChatMessage.STATUS_ACK_READ;
			}
		}
		if (stored == null) {
			report(KTChatNotification.MARK_MESSAGE_ASREAD_FAILED, 0, message);
		} else {
			message.status = stored.status;
			report(KTChatNotification.MARK_MESSAGE_ASREAD_SUCCESS, 0, message);
		}
		return null;
	}

	public Object markMessagesAsRead(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatTarget target = (KTChatTarget) params.get("target");
		String peer = idOf(target);
		synchronized (LOCK) {
			if (username == null || peer == null) {
				report(KTChatNotification.MARK_MESSAGES_ASREAD_FAILED, 0, target);
				return null;
			}
			Conversation c = account(username).conversations.get(peer);
			if (c != null) {
				for (KTChatMessage m : c.messages) {
					if (isUnread(m, username)) {
						m.status = KTChatMessage.STATUS_ACK_READ;
					}
				}
			}
		}
		report(KTChatNotification.MARK_MESSAGES_ASREAD_SUCCESS, 0, target);
		return null;
	}

	public Object deleteMessage(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatMessage message = (KTChatMessage) params.get("message");
		synchronized (LOCK) {
			KTChatMessage stored = (username == null || message == null) ? null : find(account(username), message.recordId);
			if (stored != null) {
				for (Conversation c : account(username).conversations.values()) {
					c.messages.remove(stored);
				}
			}
		}
		return null;
	}

	public Object deleteMessages(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String peer = idOf((KTChatTarget) params.get("target"));
		synchronized (LOCK) {
			if (username != null && peer != null) {
				Conversation c = account(username).conversations.get(peer);
				if (c != null) {
					c.messages.clear();
				}
			}
		}
		return null;
	}

	/** Takes the session off the list; its messages stay unless removeMessages. */
	public Object deleteSession(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String peer = idOf((KTChatTarget) params.get("target"));
		boolean removeMessages = Boolean.TRUE.equals(params.get("removeMessages"));
		synchronized (LOCK) {
			if (username != null && peer != null) {
				Conversation c = account(username).conversations.get(peer);
				if (c != null) {
					c.listed = false;
					if (removeMessages) {
						c.messages.clear();
					}
				}
			}
		}
		return null;
	}

	public Object moveSessionToTop(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		String peer = idOf((KTChatTarget) params.get("target"));
		synchronized (LOCK) {
			if (username != null && peer != null) {
				Conversation c = account(username).conversations.get(peer);
				if (c != null) {
					c.topTime = System.currentTimeMillis();
				}
			}
		}
		return null;
	}

	public Object blockUser(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatUser user = (KTChatUser) params.get("user");
		synchronized (LOCK) {
			if (username == null || idOf(user) == null) {
				report(KTChatNotification.BLOCK_USER_FAILED, 0, user);
				return null;
			}
			account(username).blocked.add(idOf(user));
		}
		report(KTChatNotification.BLOCK_USER_SUCCESS, 0, user);
		return null;
	}

	public Object unblockUser(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatUser user = (KTChatUser) params.get("user");
		synchronized (LOCK) {
			if (username == null || idOf(user) == null) {
				report(KTChatNotification.UNBLOCK_USER_FAILED, 0, user);
				return null;
			}
			account(username).blocked.remove(idOf(user));
		}
		report(KTChatNotification.UNBLOCK_USER_SUCCESS, 0, user);
		return null;
	}

	/** The blocked players as a List of KTChatTarget. */
	public Object requestBlockedList(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		ArrayList<KTChatTarget> list = new ArrayList<KTChatTarget>();
		synchronized (LOCK) {
			if (username == null) {
				report(KTChatNotification.GET_BLOCKLIST_FAILED, 0, null);
				return null;
			}
			for (String peer : account(username).blocked) {
				KTChatUser u = chatUser(peer);
				u.isBlocked = true;
				list.add(u);
			}
		}
		report(KTChatNotification.GET_BLOCKLIST_SUCCESS, 0, list);
		return null;
	}

	/** The player's profile, with isBlocked telling whether the logged-in player blocked them. */
	public Object requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatUser user = (KTChatUser) params.get("user");
		KTChatUser info;
		synchronized (LOCK) {
			if (username == null || idOf(user) == null) {
				report(KTChatNotification.GET_USERINFO_FAILED, 0, user);
				return null;
			}
			info = chatUser(idOf(user));
			info.isBlocked = account(username).blocked.contains(info.username);
		}
		report(KTChatNotification.GET_USERINFO_SUCCESS, 0, info);
		return null;
	}

	/** Writes a received image's bytes to the player's cache again and points the message at them. */
	public Object downloadMessage(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		KTChatMessage message = (KTChatMessage) params.get("message");
		boolean ok = false;
		synchronized (LOCK) {
			KTChatMessage stored = (username == null || message == null) ? null : find(account(username), message.recordId);
			byte[] data = stored == null ? null : MEDIA.get(stored.messageId);
			if (data != null && stored.media != null) {
				try {
					stored.media.path = writeMedia(context, stored.recordId, data);
					stored.media.largeImagePath = stored.media.path;
					stored.media.status = stored.media.STATUS_DOWNLOADED;
					if (message.media == null) {
						message.media = new KTChatMedia();
					}
					message.media.path = stored.media.path;
					message.media.largeImagePath = stored.media.path;
					message.media.status = stored.media.status;
					ok = true;
				} catch (IOException e) {
					stored.media.status = stored.media.STATUS_DOWNLOAD_FAILED;
				}
			}
		}
		report(ok ? KTChatNotification.DOWNLOAD_MESSAGES_SUCCESS : KTChatNotification.DOWNLOAD_MESSAGES_FAILED, 0, message);
		return null;
	}

	/** The service pushes every message as it arrives, so focusing a session changes nothing here. */
	public Object activateSession(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return null;
	}

	public Object deactivateSession(Context context, HashMap params, KTPluginExecutor.Callback callback) {
		return null;
	}
}
