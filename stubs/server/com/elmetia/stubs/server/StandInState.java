/*
 * Part of the stand-in for the game's server (see StandInServer): what the server holds, in memory,
 * shared by the route classes of every area. Tests and the start set it up and read it.
 */
package com.elmetia.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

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

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("user_id", id).put("nickname", nickname).put("username", username)
					.put("head_url", headUrl).put("gender", gender).put("city", city);
		}
	}

	/** Base info: the game is enabled unless a test turns it off. */
	public volatile boolean enabled = true;
	public volatile long gameId = 1;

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
