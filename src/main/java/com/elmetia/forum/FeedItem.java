/*
 * Wraps one feed entry, parsing it by its "type" string into a Topic or an AppDetail stored in
 * content.
 */
package com.elmetia.forum;

import org.json.JSONObject;

import com.elmetia.core.ItemModel;

/**
 * 信息流条目，按 type 解析为帖子或推广内容
 */
public class FeedItem implements ItemModel, JSONModel {

	public ItemModel content;

	@Override
	public String getId() {
		return null;
	}

	@Override
	public void fromJSON(JSONObject json, String raw) {
		if (json != null) {
			String type = json.optString("type");
			// Any other type, or a null json, leaves content null; getId always returns null.
			if ("topic".equals(type)) {
				// 是帖子
				content = new Topic();
				((Topic) content).fromJSON(json, raw);
			} else if ("promotion".equals(type)) {
				// 推广内容
				content = new AppDetail();
				((AppDetail) content).fromJSON(json, raw);
			}
		}

	}

}
