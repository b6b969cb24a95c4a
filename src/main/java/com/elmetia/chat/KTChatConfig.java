package com.elmetia.chat;

public class KTChatConfig {
    public String appKey;
}
