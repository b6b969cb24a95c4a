/*
 * Holds an integer chat status code constant named for the blacklist.
 */
package com.elmetia.chat;

public class KTChatStatusCode {
	public static final int		CODE_BLACKLIST					= 805;	
}
