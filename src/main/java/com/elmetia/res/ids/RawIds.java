package com.elmetia.res.ids;

/**
 * Resource ids looked up by name at run time. Every field is 0 until KTResources.init runs.
 */
public class RawIds {
	public static int effectOne;
	public static int effectTwo;
}
