package com.elmetia.res.ids;

/**
 * Resource ids looked up by name at run time. Every field is 0 until KTResources.init runs.
 */
public class MenuIds {
	public static int chat_failed_message_menu;
	public static int chat_message_menu;
	public static int chat_session;
	public static int chat_target_menu;
	public static int screenshotMenu;
}
