package com.lanvotec.config;

import android.content.Context;

import com.lanvotec.plugin.KTPluginExecutor;

import java.util.HashMap;

/**
 * The distribution channel, handed to the "analytics" plugin for its log header.
 */
public class ChannelConfig {

    public static void setChannelId(Context context, String channelId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("channel", channelId);
        KTPluginExecutor.execute(context, "analytics", "setChannel", params, null);
    }
}
