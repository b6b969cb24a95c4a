package com.elmetia.forum;

/**
 * 
 * any identifiable data model should be extends this interface.
 */
public interface Identifiable{
	/**
	 * Returns this model's identifier as a string.
	 */
	String getId();
}
