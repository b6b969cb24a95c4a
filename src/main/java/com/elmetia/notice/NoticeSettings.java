package com.elmetia.notice;

/**
 * Options handed to a NoticeView. dialog is the dialog hosting the notice; the deep-link button
 * closes it when set.
 */
public class NoticeSettings {
	public NoticeDialog dialog;
}
