package com.elmetia.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.ChatRequestStatus;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.SoundPlayer;
import com.elmetia.tools.ToolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class KTChatHelper {
    public static final boolean VERBOSE = true;

    public static final int MESSAGE_UPDATEPROFILE_SUCCESS = 1;
    public static final int MESSAGE_UPDATEPROFILE_FAILED = 2;

    public static final int MESSAGE_BATCH_UPDATEPROFILE_SUCCESS = 3;
    public static final int MESSAGE_BATCH_UPDATEPROFILE_FAILED = 4;

    public static final String TAG = "KTChatHelper";

    public static void init(final Context context) {
        Observer notificationObserver = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (data != null && data instanceof NotificationData) {
                    NotificationData notification = (NotificationData) data;
                    if (notification.matchesName("com.elmetia.notification.baseinfo.updated")) {
                        if (initializing) return;
                        if (DefaultFeatureFlags.chatEnabled) {
                            if (TextUtils.isEmpty(BaseInfo.chatAppKey)) {
                                initializing = false;
                                DefaultFeatureFlags.chatEnabled = false;
                                if (chatInitialized) {
                                    KTChat.logout(context);
                                }
                            } else {
                                initOrLogin(context);
                            }
                        } else {
                            if (!TextUtils.isEmpty(BaseInfo.chatAppKey)) {
                                // 131072L is the chat feature bit; chat depends on friends, as in applyFeatureFlags
                                DefaultFeatureFlags.chatEnabled = DefaultFeatureFlags.friendsEnabled
                                        && LanvotecFeatureManager.hasFeature(131072L);
                                initOrLogin(context);
                            }
                        }
                    }
                }
            }

        };
        NotificationCenter.addObserver(notificationObserver, "com.elmetia.notification.baseinfo.updated");
    }

    private static void initOrLogin(final Context context) {
        if (!chatInitialized) {
            initializing = true;
            if (!chatNotificationsRegistered) {
                chatNotificationsRegistered = true;
                registerChatNotifications(context);
            }
            KTChatConfig config = new KTChatConfig();
            config.appKey = BaseInfo.chatAppKey;
            KTChat.initWithConfig(context, config);
            DefaultFeatureFlags.chatEnabled = DefaultFeatureFlags.chatEnabled && KTChat.isAvailable(context);
        } else {
            if (KTLoginManager.isLoggedIn()) {
                if (DefaultFeatureFlags.chatEnabled) {
                    User user = KTLoginManager.getLoginUser();
                    KTChat.login(context, user.userId, null);
                }
            }
        }
    }

    private static void registerChatNotifications(final Context context) {
        Observer observer = new Observer() {
            public void update(java.util.Observable observable, Object data) {
                if (data != null && data instanceof NotificationData) {
                    NotificationData notification = (NotificationData) data;
                    handleChatNotification(context, notification);
                }
            }
        };

        NotificationCenter.addObserver(observer, "elmetia.notification.chat.init.success");
        NotificationCenter.addObserver(observer, "elmetia.notification.chat.init.failed");

        NotificationCenter.addObserver(observer, "elmetia.notification.account.login");
        NotificationCenter.addObserver(observer, "elmetia.notification.account.logout");

        NotificationCenter.addObserver(observer, "elmetia.notification.chat.user.login.success");
        NotificationCenter.addObserver(observer, "elmetia.notification.chat.user.login.failed");

        NotificationCenter.addObserver(observer, "elmetia.notification.chat.user.logout.success");
        NotificationCenter.addObserver(observer, "elmetia.notification.chat.user.logout.failed");

        NotificationCenter.addObserver(observer, "elmetia.notification.chat.message.receive_success");
        NotificationCenter.addObserver(observer, "elmetia.notification.chat.message.markasread.success");
        NotificationCenter.addObserver(observer, "elmetia.notification.chat.messages.markasread.success");

        NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.request.accepted");

        NotificationCenter.addObserver(observer, "elmetia.notification.chat.messages.get.success");
    }

    private static void handleChatNotification(Context context, NotificationData notification) {
        if (notification.matchesName("elmetia.notification.chat.init.failed")) {
            initializing = false;
            DefaultFeatureFlags.chatEnabled = false;
        } else if (notification.matchesName("elmetia.notification.chat.init.success")) {
            chatInitialized = true;
            initializing = false;
            if (KTLoginManager.isLoggedIn() && DefaultFeatureFlags.chatEnabled) {
                User user = KTLoginManager.getLoginUser();
                KTChat.login(context, user.userId, null);
            }
        } else if (notification.matchesName("elmetia.notification.account.login")) {
            if (DefaultFeatureFlags.chatEnabled) {
                User user = KTLoginManager.getLoginUser();
                KTChat.login(context, user.userId, null);
            }
        } else if (notification.matchesName("elmetia.notification.account.logout")) {
            KTChat.logout(context);
        } else if (notification.matchesName("elmetia.notification.chat.user.login.success")) {
            KTLog.d(TAG, "[chat]login success");
            KTChat.requestBlockedList(context);
            if (KTLoginManager.isLoggedIn()) {
                updateNewStatus(context);
                KTChatUser curChatUser = KTChat.currentLoginUser(context);
                copyProfileToChatUser(KTLoginManager.getLoginUser(), curChatUser);
            }

            if (DefaultFeatureFlags.chatEnabled) {
                NearbyApi.activateChatUser(new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest req, boolean succeeded, Object result, Object userData) {
                        if (!succeeded) {
                            KTLog.w(TAG, "activeChatUser failed");
                        }
                    }
                });
            }
        } else if (notification.matchesName("elmetia.notification.chat.user.login.failed")) {
            KTLog.d(TAG, "[chat]login failed");
        } else if (notification.matchesName("elmetia.notification.chat.user.logout.success")) {
            KTLog.d(TAG, "[chat]loguot success");
            if (KTLoginManager.isLoggedIn() && DefaultFeatureFlags.chatEnabled) {
                KTLoginManager.logout();
                if (notification.arg1 == 600) {
                    ToolUtils.showToast(StringIds.chatLoggedOutNotice);
                }
            }
        } else if (notification.matchesName("elmetia.notification.chat.user.logout.failed")) {
            KTLog.d(TAG, "[chat]loguot failed");
        } else if (notification.matchesName("elmetia.notification.chat.message.receive_success")) {
            updateNewStatus(context);
            KTChatMessage message = (KTChatMessage) notification.payload;
            // play the sound unless the message belongs to the conversation being viewed
            if (targetId == null) {
                SoundPlayer.playSound(2);
            } else {
                if (!message.sender.getId().equals(targetId)) {
                    SoundPlayer.playSound(2);
                }
            }
        } else if (notification.matchesName("elmetia.notification.chat.message.markasread.success")
                || notification.matchesName("elmetia.notification.chat.messages.markasread.success")) {
            updateNewStatus(context);
        } else if (notification.matchesName("com.elmetia.notification.friend.request.accepted")) {
            ChatRequestStatus model = (ChatRequestStatus) notification.payload;
            if (model.targetChatActive) {
                notifyFriendshipCreated(context, KTLoginManager.getLoginUser().userId,
                        model.requestId);
            }
        } else if (notification.matchesName("elmetia.notification.chat.messages.get.success")) {
            updateNewStatus(context);
        }
    }

    public static void updateNewStatus(Context context) {
        // 256 is the chat tab's status flag
        if (KTLoginManager.isLoggedIn() && DefaultFeatureFlags.chatEnabled) {
            int unreadCount = KTChat.totalUnreadMessageCount(context);
            MessageStatusManager.setStatus(256, unreadCount > 0 ? true
                    : false);
        } else {
            MessageStatusManager.setStatus(256, false);
        }
    }

    private static boolean initializing;
    private static boolean chatInitialized;
    private static boolean chatNotificationsRegistered;

    private static String targetId;

    public static void setTargetId(String targetid) {
        targetId = targetid;
    }

    public static void copyProfileToChatUser(User src, KTChatUser dest) {
        if (src != null && dest != null) {
            dest.avatar = src.headUrl;
            dest.nickname = src.nickname;
            dest.userId = src.userId;
            dest.gender = src.gender;
            dest.username = src.userId;
        }
    }

    public static void updateUserProfile(final KTChatUser user, final Handler handler) {
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(user.userId);
        AccountApi.getProfilesByIds(ids, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeeded, Object result,
                    Object userData) {
                if (succeeded) {
                    Paginator paginator = (Paginator) result;
                    ArrayList<JSONModel> list = paginator.items;
                    if (list != null && !list.isEmpty()) {
                        User model = (User) list.get(0);
                        KTChatHelper.copyProfileToChatUser(model, user);
                    }
                }
                if (handler != null) {
                    handler.obtainMessage(
                            succeeded ? MESSAGE_UPDATEPROFILE_SUCCESS : MESSAGE_UPDATEPROFILE_FAILED,
                            succeeded ? user : userData).sendToTarget();
                }
            }
        });
    }

    public static int updateUserProfile(final List<KTChatTarget> users, final Handler handler) {
        ArrayList<String> ids = new ArrayList<String>();
        for (KTChatTarget target : users) {
            if (target instanceof KTChatUser) {
                KTChatUser user = (KTChatUser) target;
                ids.add(user.userId);
            }
        }
        int tag = AccountApi.getProfilesByIds(ids, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean succeeded, Object result,
                    Object userData) {
                if (succeeded) {
                    Paginator paginator = (Paginator) result;
                    ArrayList<JSONModel> list = paginator.items;
                    if (list != null && !list.isEmpty()) {
                        for (JSONModel p : list) {
                            User model = (User) p;
                            for (KTChatTarget target : users) {
                                if (target instanceof KTChatUser) {
                                    KTChatUser user = (KTChatUser) target;
                                    if (model.userId.equals(user.userId)) {
                                        copyProfileToChatUser(model, user);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (handler != null) {
                    handler.obtainMessage(
                            succeeded ? MESSAGE_BATCH_UPDATEPROFILE_SUCCESS
                                    : MESSAGE_BATCH_UPDATEPROFILE_FAILED,
                            succeeded ? null : userData).sendToTarget();
                }
            }
        });

        return tag;
    }

    public static String preprocessImagePath(ContentResolver resolver, Object src) {

        Bitmap img = null;
        if (src instanceof String) {
            File f = new File((String) src);
            if (f.exists()) {
                img = BitmapUtil.optimizeBitmap((String) src, 1024, 1024);
            }
        } else if (src instanceof Uri) {
            img = BitmapUtil.optimizeBitmap(resolver, (Uri) src, 1024, 1024);
        }

        if (img != null) {
            String dir = Environment.getExternalStorageDirectory() + "/elmetia/tmp/chat/";
            File fDir = new File(dir);
            if (!fDir.exists()) {
                boolean createdDir = fDir.mkdirs();
                if (createdDir) {
                    try {
                        OutputStream os = new FileOutputStream(new File(fDir, ".nomedia"));
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                String finalPath = dir + System.currentTimeMillis() + ".jpg";
                FileOutputStream fos = new FileOutputStream(finalPath);
                try {
                    img.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                } finally {
                    fos.close();
                }
                return finalPath;
            } catch (Exception e) {
                KTLog.d(TAG, "", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static final String USERDATA_TYPE_FRIENDSHIP_CREATED = "kt_friendship_created";

    public static final void notifyFriendshipCreated(Context context, String receiverId,
            String senderId) {
        if (TextUtils.isEmpty(receiverId) || TextUtils.isEmpty(senderId)) {
            return;
        }
        KTChatMessage message = new KTChatMessage();
        message.type = KTChatMessage.MESSAGETYPE_USERDATA;
        message.putStringExtra("mime", "json");
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", USERDATA_TYPE_FRIENDSHIP_CREATED);
            obj.put("receiver_id", receiverId);
            obj.put("sender_id", senderId);
            KTLog.d(TAG, "userData=" + obj.toString());
            message.userData = obj.toString().getBytes("utf-8");
        } catch (Exception e) {
            KTLog.d(TAG, "", e);
        }

        KTChatUser chatSender = new KTChatUser();
        chatSender.userId = receiverId;
        chatSender.username = receiverId;

        KTChatUser chatReceiver = new KTChatUser();
        chatReceiver.userId = senderId;
        chatReceiver.username = senderId;

        message.sender = chatSender;
        message.receiver = chatReceiver;

        KTChat.sendMessage(context, message);
    }

    public static final Object parseChatUserData(KTChatMessage message) {
        if (message == null || message.type != KTChatMessage.MESSAGETYPE_USERDATA
                || message.userData == null) {
            return null;
        }

        String mime = message.getStringExtra("mime", null);
        if ("json".equals(mime)) {
            JSONObject obj;
            try {
                obj = new JSONObject(new String(message.userData));
                String type = obj.optString("type");
                if (USERDATA_TYPE_FRIENDSHIP_CREATED.equals(type)) {
                    KTChatModel.NewFriendshipNotification model = new KTChatModel.NewFriendshipNotification();
                    model.fromJSON(obj, null);
                    return model;
                }
            } catch (JSONException e) {
                KTLog.d(TAG, "", e);
            }
        }
        return null;
    }

    public static boolean isMessageSendFromMe(KTChatMessage message) {
        boolean isSendFromMe = false;
        if (message != null && message.sender != null && (message.sender instanceof KTChatUser)) {
            User user = KTLoginManager.getLoginUser();
            String userId = user.userId;
            isSendFromMe = userId.equals(((KTChatUser) message.sender).userId);
        }
        return isSendFromMe;
    }
}
