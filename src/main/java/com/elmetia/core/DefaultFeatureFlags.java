/*
 * Adds nothing to FeatureFlags, so its static flags are the very same fields.
 */
package com.elmetia.core;

public class DefaultFeatureFlags extends FeatureFlags {
}
