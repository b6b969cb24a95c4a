/*
 * Callback receiving a list item, an integer action type and its new value.
 */
package com.elmetia.core.page;

import com.elmetia.core.ListItem;

public interface ViewActionListener {
	public void onAction(ListItem item, int type, Object newValue);
}
