package com.elmetia.open;

import com.elmetia.forum.JSONModel;

import org.json.JSONObject;

/**
 * One reward of a message or a redeem code, from the JSON keys type_id, name, value and icon.
 */
public class KTRewardItem implements JSONModel {
    private String typeId;
    private String name;
    private int value;
    private String icon;

    public KTRewardItem() {
    }

    @Override
    public void fromJSON(JSONObject obj, String fullJson) {
        typeId = obj.optString("type_id");
        name = obj.optString("name");
        value = obj.optInt("value");
        icon = obj.optString("icon");
    }

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getIcon() {
        return icon;
    }
}
