package com.elmetia.res.ids;

/**
 * Resource ids looked up by name at run time. Every field is 0 until KTResources.init runs.
 */
public class ColorIds {
	public static int friend_request_add_button_text;
	public static int friend_request_button_text;
	public static int separatorColor;
	public static int text_black;
	public static int text_gray;
}
