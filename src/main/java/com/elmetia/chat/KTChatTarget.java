/*
 * Abstract chat peer that exposes an id, a display name and an avatar.
 */
package com.elmetia.chat;

/**
 * 聊天中的会话对象
 */
public abstract class KTChatTarget {
	public abstract String getId();
	public abstract String displayName();
	public abstract String avatar();
}
