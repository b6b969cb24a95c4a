package com.elmetia.chat;

import android.content.Context;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.PluginCenter;

import java.util.ArrayList;
import java.util.HashMap;

public class KTChat {
    public static final int LOGIN_STATUS_OFFLINE = -1;
    public static final int LOGIN_STATUS_NOTLOGIN = 0;
    public static final int LOGIN_STATUS_ONLINE = 1;

    private static KTPlugin plugin;
    private static boolean chatAvailable;

    private static boolean configured;

    private static void loadPlugin(Context context) {
        plugin = findPlugin(context);
        chatAvailable = (plugin != null);
    }

    private static KTPlugin findPlugin(Context context) {
        ArrayList<KTPlugin> plugins = PluginCenter.getPluginsByCategory(context, "chat");
        if (plugins != null && !plugins.isEmpty()) {
            return plugins.get(0);
        } else {
            return null;
        }
    }

    private static Object executeAction(Context context, String action, HashMap<String, Object> params) {
        if (chatAvailable) {
            return KTPluginExecutor.execute(context, plugin.getName(context), action, params, null);
        } else {
            return null;
        }
    }

    public static boolean isAvailable(Context context) {
        if (!configured) {
            loadPlugin(context);
        }

        return chatAvailable;
    }

    public static void initWithConfig(Context context, KTChatConfig config) {
        if (!chatAvailable) {
            loadPlugin(context);
        }
        if (!chatAvailable) {
            return;
        }
        HashMap<String, Object> params = null;
        if (config != null) {
            params = new HashMap<String, Object>();
            params.put("config", config);
        }
        KTPluginExecutor.execute(context, plugin.getName(context), "initWithConfig", params, null);
        configured = true;
    }

    public static void login(Context context, String username, String password) {
        if (chatAvailable) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("username", username);
            if (password != null) {
                params.put("password", password);
            }
            KTPluginExecutor.execute(context, plugin.getName(context), "login", params, null);
        }
    }

    public static void logout(Context context) {
        executeAction(context, "logout", null);
    }

    public static KTChatUser currentLoginUser(Context context) {
        return (KTChatUser) executeAction(context, "currentLoginUser", null);
    }

    public static void sendMessage(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        executeAction(context, "sendMessage", params);
    }

    public static void deleteMessages(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        executeAction(context, "deleteMessages", params);
    }

    public static void deleteMessage(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        executeAction(context, "deleteMessage", params);
    }

    public static void deleteSession(Context context, KTChatTarget target, boolean removeMessages) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        params.put("removeMessages", removeMessages);
        executeAction(context, "deleteSession", params);
    }

    public static void requestMessages(Context context, KTChatTarget target, boolean more) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        params.put("refresh", more);
        executeAction(context, "requestMessages", params);
    }

    public static int totalUnreadMessageCount(Context context) {
        Integer v = (Integer) executeAction(context, "totalUnreadMessageCount", null);
        if (v != null) {
            return v.intValue();
        } else {
            return 0;
        }
    }

    public static int unreadMessageCount(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        Integer v = (Integer) executeAction(context, "unreadMessageCount", params);
        if (v != null) {
            return v.intValue();
        } else {
            return 0;
        }
    }

    public static KTChatMessage lastMessage(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);

        return (KTChatMessage) executeAction(context, "lastMessage", params);
    }

    public static void requestSessionList(Context context) {
        executeAction(context, "requestSessionList", null);
    }

    public static void markMessageAsRead(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        executeAction(context, "markMessageAsRead", params);
    }

    public static void markMessagesAsRead(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        executeAction(context, "markMessagesAsRead", params);
    }

    public static void moveSessionToTop(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        executeAction(context, "moveSessionToTop", params);
    }

    public static void unblockUser(Context context, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        executeAction(context, "unblockUser", params);
    }

    public static void blockUser(Context context, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        executeAction(context, "blockUser", params);
    }

    public static void requestBlockedList(Context context) {
        executeAction(context, "requestBlockedList", null);
    }

    public static void downloadMessage(Context context, KTChatMessage message) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", message);
        executeAction(context, "downloadMessage", params);
    }

    public static void requestUserInfo(Context context, KTChatUser user) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        executeAction(context, "requestUserInfo", params);
    }

    public static final int loginStatus(Context context) {
        Integer status = (Integer) executeAction(context, "loginStatus", null);
        if (status != null) {
            return status.intValue();
        } else {
            return LOGIN_STATUS_NOTLOGIN;
        }
    }

    public static final void activateSession(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        executeAction(context, "activateSession", params);
    }

    public static final void deactivateSession(Context context, KTChatTarget target) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("target", target);
        executeAction(context, "deactivateSession", params);
    }
}
