package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.Persistence;
import com.elmetia.forum.BaseInfo;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.ElmeTia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MessageStatusManager
{
    public static final int NOTIFICATION = 1;
    public static final int FRIEND_REQ = 4;
    public static final int MSG = 32;
    public static final int LIKE = 64;
    public static final int FAN = 128;

    public static final int POST_REPLY = 8;
    public static final int LIKE_REPLY = 16;
    
    public static final int USERSTATUS = 2;

    public static final int MUTIMEDIA = 256;

    private static boolean enabled = true;

    public static final boolean isEnabled()
    {
        boolean receiveNewStatus = true;
        if (KTLoginManager.isLoggedIn())
        {
            receiveNewStatus = KTLoginManager.getLoginUser().receiveNewStatus;
        }
        boolean loadUserProfile = BaseInfo.gameId > 0 && !TextUtils.isEmpty(BaseInfo.sessionServer);
        boolean apiInitialized = BaseInfo.isEnabled();
        return enabled && receiveNewStatus && loadUserProfile && apiInitialized;
    }

    public static final void setEnabled(boolean newEnabled)
    {
        if (enabled != newEnabled)
        {
            enabled = newEnabled;
            if (newEnabled)
            {
                enabled = true;
                startPullers();
            }
            else
            {
                enabled = false;
                stopPullers();
            }
        }
    }

    public static final void startPullers()
    {
        for (PeriodicTask puller : pullers)
        {
            puller.startQuery();
        }
    }

    public static final void stopPullers()
    {
        for (PeriodicTask puller : pullers)
        {
            puller.stopQuery();
        }
    }

    public static final void refreshPullers()
    {
        for (PeriodicTask puller : pullers)
        {
            puller.updateQuery();
        }
    }

    private static HashMap<Integer, ArrayList<Integer>> childTypesMap = new HashMap<Integer, ArrayList<Integer>>();

   public static synchronized void start(Context context)
    {
        pullers.add(NotificationPuller.getInstance());
        if(DefaultFeatureFlags.communityEnabled)
        pullers.add(UserStatusPuller.getInstance());
        if(DefaultFeatureFlags.friendsEnabled)
        pullers.add(FriendPuller.getInstance());

        Observer accountObserver = new Observer()
        {

            @Override
            public void update(Observable observable, Object data)
            {
                if (data != null && data instanceof NotificationData)
                {
                    NotificationData notificationData = (NotificationData) data;
                    if (notificationData.matchesName("elmetia.notification.account.login") || notificationData.matchesName("elmetia.notification.account.logout"))
                    {
                        refreshPullers();
                        loadStatus();
                    }
                    else if (notificationData.matchesName("com.elmetia.notification.newmsgtip.switch.changed"))
                    {
                        refreshPullers();
                        notifyAndSave(true, true);
                    }
                }
            }

        };

        addChildType(MSG, 1);
        addChildType(LIKE, 1);
        addChildType(FAN, 1);

        if(DefaultFeatureFlags.communityEnabled)
        {
        addChildType(POST_REPLY, 2);
        addChildType(LIKE_REPLY, 2);
        }
        
        NotificationCenter.addObserver(accountObserver, "elmetia.notification.account.login");
        NotificationCenter.addObserver(accountObserver, "elmetia.notification.account.logout");
        NotificationCenter.addObserver(accountObserver, "com.elmetia.notification.newmsgtip.switch.changed");

        loadStatus();

    }

    private static ArrayList<PeriodicTask> pullers = new ArrayList<PeriodicTask>();

    private static void loadStatus()
    {

        String key = "kt_query_msg_status";
        if (KTLoginManager.isLoggedIn())
        {
            key += KTLoginManager.getLoginUser().userId;
        }

        SharedPreferences preference = Persistence.getPreferences(ElmeTiaCore.getContext());
        int statusData = preference.getInt(key, 0);
        // the user status bit is kept from memory, not from the stored value
        statusData = (statusData & ~USERSTATUS);
        statusData = (statusData | (USERSTATUS & messageStatus));
        messageStatus = statusData;

        if(BaseInfo.flagSet)
            notifyAndSave(true,false);
    }

    private static void saveStatus()
    {
        String key = "kt_query_msg_status";
        if (KTLoginManager.isLoggedIn())
        {
            key += KTLoginManager.getLoginUser().userId;
        }

        SharedPreferences.Editor prefEditor = Persistence.getEditor(ElmeTiaCore.getContext());
        prefEditor.putInt(key, messageStatus);
        Persistence.commitAsync(prefEditor);
    }

    private static void addChildType(int type, int parent)
    {
        ArrayList<Integer> childTypes = childTypesMap.get(parent);
        if (childTypes == null)
        {
            childTypes = new ArrayList<Integer>();
        }
        if (!childTypes.contains(type))
        {
            childTypes.add(type);
        }
        childTypesMap.put(parent, childTypes);
    }

    private static int findParentType(int child)
    {
        Set<Integer> types = childTypesMap.keySet();
        Iterator<Integer> iter = types.iterator();
        while (iter.hasNext())
        {
            int parent = iter.next();
            ArrayList<Integer> childs = childTypesMap.get(parent);
            if (childs != null && childs.contains(child))
            {
                return parent;
            }
        }
        return -1;
    }

    private static ArrayList<Integer> getChildTypes(int child)
    {
        return childTypesMap.get(child);
    }

    private static int messageStatus = 0;

    public static final void setStatus(int type, boolean hasNew)
    {
        updateType(type, hasNew);
        notifyAndSave(true, true);
    }

    private static void notifyAndSave(boolean notify, boolean save)
    {
        if (notify)
        {
            ElmeTia.OnActivityStatusChangedListener listener = CommunityController.getInstance().getStatusChangedListener();
            if (listener != null)
            {
                // Check whether there'are some new message
                int mask = 1;
                boolean hasNew = false;
                for (int pos = 0; pos < 9; pos++)
                {
                    mask = 1 << pos;
                    hasNew = hasNewMessage(mask);
                    if (hasNew)
                    {
                        break;
                    }
                }
                if (hasNew)
                {
                    listener.onActivityChanged(true);
                }
                else
                {
                    listener.onActivityChanged(false);
                }
            }
        }
        if (save)
        {
            saveStatus();
        }
    }

    private static final void updateType(int type, boolean hasNew)
    {

        if (hasNew)
        {
            messageStatus = messageStatus | type;
        }
        else
        {
            messageStatus = messageStatus & ~type;
        }
        NotificationData data = new NotificationData("com.elmetia.newmsgstatus.changed");
        data.arg1 = type;
        data.arg2 = hasNew ? 1 : 0;
        NotificationCenter.postNotification(data);

        int parent = findParentType(type);
        if (parent != -1)
        {
            if (hasNew)
            {
                updateType(parent, true);
            }
            else
            {
                ArrayList<Integer> childs = childTypesMap.get(parent);
                boolean hasNewInChilds = false;
                for (int child : childs)
                {
                    boolean newMsg = hasNewMessage(child);
                    if (newMsg)
                    {
                        hasNewInChilds = true;
                    }
                }
                if (!hasNewInChilds)
                {
                    updateType(parent, false);
                }
            }
        }

        if (!hasNew)
        {
            ArrayList<Integer> childs = getChildTypes(type);
            if (childs != null)
            {
                for (int child : childs)
                {
                    messageStatus = messageStatus & ~child;
                    if (type == NOTIFICATION)
                    {
                        switch (messageStatus)
                        {
                            case MSG:
                            case LIKE:
                            case FAN:
                                updateType(messageStatus, false);
                                break;
                        }
                    }
                    else if (type == USERSTATUS)
                    {
                        switch (messageStatus)
                        {
                            case POST_REPLY:
                            case LIKE_REPLY:
                                updateType(messageStatus, false);
                                break;
                        }
                    }
                }
            }
        }
    }

    public static final boolean hasNewMessage(int type)
    {
        boolean hasNew = (messageStatus & type) != 0;
        if (KTLoginManager.isLoggedIn())
        {
            hasNew = hasNew && KTLoginManager.getLoginUser().receiveNewStatus;
        }

        hasNew = hasNew && !isTypeDisabled(type);

        return hasNew;
    }

    private static boolean isTypeDisabled(int type)
    {
        switch (type)
        {
        case FRIEND_REQ:
            return ! DefaultFeatureFlags.friendsEnabled;
        case USERSTATUS:
        case POST_REPLY:
        case LIKE_REPLY:
            return  ! DefaultFeatureFlags.communityEnabled;
        case MUTIMEDIA:
            return ! DefaultFeatureFlags.chatEnabled;
        default:
            return false;
        }
    }
}
