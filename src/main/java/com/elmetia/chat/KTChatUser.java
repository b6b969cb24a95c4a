/*
 * Chat peer whose id is the username and whose display name is the nickname.
 */
package com.elmetia.chat;

public class KTChatUser extends KTChatTarget { 
	public String	username;
	public String	nickname;
	public String	avatar;
	public int		gender;
	public String	userId;
	public boolean isBlocked;
	@Override
	public String avatar() {
		return avatar;
	}

	@Override
	public String displayName() {
		return nickname;
	}

	@Override
	public String getId() {
		return username;
	}
}
