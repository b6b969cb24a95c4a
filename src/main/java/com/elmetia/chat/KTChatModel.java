package com.elmetia.chat;

import com.elmetia.forum.JSONModel;

import org.json.JSONObject;

public class KTChatModel {
    public static class NewFriendshipNotification implements JSONModel {
        public String receiverId;
        public String senderId;

        @Override
        public void fromJSON(JSONObject jsonObj, String jsonStr) {
            if (jsonObj != null) {
                receiverId = jsonObj.optString("receiver_id");
                senderId = jsonObj.optString("sender_id");
            }
        }
    }
}
