package com.elmetia.activity;

/**
 * Holds the listener that receives a picked image.
 *
 */
public class ImagePickerHolder {
	/**
	 * A single static slot: setting it replaces any earlier listener for the whole process.
	 */
	public static ImagePickListener listener;
}
