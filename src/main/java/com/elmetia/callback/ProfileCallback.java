package com.elmetia.callback;

/**
 * Handed from the profile page to the pages it opens; tells it to reload when the user's topics or
 * replies change.
 */
public interface ProfileCallback {
	void onRepliesChanged();
}
