package com.elmetia.core;

/**
 * Model returned by ListItem.getModel(), identified by its id.
 */
public interface ItemModel {

    String getId();

}
