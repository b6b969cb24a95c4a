/*
 * A JSONModel type that adds no members; TopicDetail implements it.
 */
package com.elmetia.paging;

import com.elmetia.forum.JSONModel;

public interface TopicDetailSource extends JSONModel {
}
