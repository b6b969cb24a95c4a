package com.elmetia.res.ids;

/**
 * Resource ids looked up by name at run time. Every field is 0 until KTResources.init runs.
 */
public class ArrayIds {
	public static int country_abbreviations;
	public static int country_codes;
	public static int country_names;
	public static int plugin_classes;
	public static int plugin_recommended;
	public static int plugin_required;
}
