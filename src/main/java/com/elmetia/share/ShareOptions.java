/*
 * Mutable holder of share settings; SnsShareUtils.share reads its status text, event ids and
 * reward flag.
 */
package com.elmetia.share;

public class ShareOptions {

	public String successEventId;

	public String startEventId;

	public String actionName;

	public String statusText;

	/** Represents whether reward user or not * */
	public boolean rewardOnSuccess;

	public boolean successFlag;

	public boolean showProgress;

	public boolean inviteFriends;

}
