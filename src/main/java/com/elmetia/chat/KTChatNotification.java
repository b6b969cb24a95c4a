/*
 * Defines the notification names that chat code posts and observes through NotificationCenter.
 * Most actions come as a success/failed pair, and the controllers register for the names they need
 * with addObserver and then branch on them with matchesName. The payload differs by name, so each
 * observer casts it to the type that the name carries. Always refer to the constants and never
 * retype the strings, because the receive pair ends in "receive_success" and "receive_failed"
 * while every other name ends in ".success" or ".failed".
 */
package com.elmetia.chat;

public class KTChatNotification {
	public static final String	INIT_SUCCESS					= "elmetia.notification.chat.init.success";
	public static final String	INIT_FAILED						= "elmetia.notification.chat.init.failed";
	/**
	 * Login success leads KTChatRouter to run its route again, and leads KTChatIssueController to
	 * push the splash screen.
	 */
	public static final String	USER_LOGIN_SUCCESS				= "elmetia.notification.chat.user.login.success";
	public static final String	USER_LOGIN_FAILED				= "elmetia.notification.chat.user.login.failed";
	/**
	 * KTChatListController handles logout success by pushing the chat login screen.
	 */
	public static final String	USER_LOGOUT_SUCCESS				= "elmetia.notification.chat.user.logout.success";
	public static final String	USER_LOGOUT_FAILED				= "elmetia.notification.chat.user.logout.failed";
	public static final String	BLOCK_USER_SUCCESS				= "elmetia.notification.chat.user.block.success";
	public static final String	BLOCK_USER_FAILED				= "elmetia.notification.chat.user.block.failed";
	public static final String	UNBLOCK_USER_SUCCESS			= "elmetia.notification.chat.user.unblock.success";
	public static final String	UNBLOCK_USER_FAILED				= "elmetia.notification.chat.user.unblock.failed";
	/**
	 * The success payload is cast to List<KTChatTarget> by the blocked-users screen.
	 */
	public static final String	GET_BLOCKLIST_SUCCESS			= "elmetia.notification.chat.blocklist.get.success";
	public static final String	GET_BLOCKLIST_FAILED			= "elmetia.notification.chat.blocklist.get.failed";

	/**
	 * KTChatListController casts the receive payload to KTChatMessage and refreshes the session
	 * row of its sender.
	 */
	public static final String	RECEIVE_MESSAGE_SUCCESS			= "elmetia.notification.chat.message.receive_success";
	public static final String	RECEIVE_MESSAGE_FAILED			= "elmetia.notification.chat.message.receive_failed";

	public static final String	SEND_MESSAGE_SUCCESS			= "elmetia.notification.chat.message.send.success";
	public static final String	SEND_MESSAGE_FAILED				= "elmetia.notification.chat.message.send.failed";
	/**
	 * The session-list success payload is cast to List<KTChatTarget>, one entry per session row.
	 */
	public static final String	GET_SESSIONLIST_SUCCESS			= "elmetia.notification.chat.sessionlist.get.success";
	public static final String	GET_SESSIONLIST_FAILED			= "elmetia.notification.chat.sessionlist.get.failed";
	/**
	 * KTChatListController only sets a reload flag on this name. It does not read the payload.
	 */
	public static final String	GET_MESSAGES_SUCCESS			= "elmetia.notification.chat.messages.get.success";
	public static final String	GET_MESSAGES_FAILED				= "elmetia.notification.chat.messages.get.failed";
	public static final String	LOAD_MESSAGES_SUCCESS			= "elmetia.notification.chat.messages.load.success";
	public static final String	LOAD_MESSAGES_FAILED			= "elmetia.notification.chat.messages.load.failed";
	public static final String	DOWNLOAD_MESSAGES_SUCCESS		= "elmetia.notification.chat.messages.download.success";
	public static final String	DOWNLOAD_MESSAGES_FAILED		= "elmetia.notification.chat.messages.download.failed";

	public static final String	MARK_MESSAGE_ASREAD_SUCCESS		= "elmetia.notification.chat.message.markasread.success";
	public static final String	MARK_MESSAGE_ASREAD_FAILED		= "elmetia.notification.chat.message.markasread.failed";
	public static final String	MARK_MESSAGES_ASREAD_SUCCESS	= "elmetia.notification.chat.messages.markasread.success";
	public static final String	MARK_MESSAGES_ASREAD_FAILED		= "elmetia.notification.chat.messages.markasread.failed";

	public static final String	GET_USERINFO_SUCCESS			= "elmetia.notification.chat.userinfo.get.success";
	public static final String	GET_USERINFO_FAILED				= "elmetia.notification.chat.userinfo.get.failed";

	/**
	 * The payload is the KTChatTarget whose session row must be refreshed.
	 */
	public static final String	SESSION_CONTENT_CHANGED			= "elmetia.notification.chat.session.content.changed";
	
}
