package com.elmetia.core;

/**
 * Model returned by ListItem.getModel(), identified by its type name.
 */
public interface ItemModel {

    String getTypeName();

}
