package com.elmetia.core;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.Persistence;
import com.elmetia.forum.FriendRequest;
import com.elmetia.login.KTLoginManager;
import com.elmetia.addfriends.api.NearbyApi;

public class FriendPuller extends PeriodicTask
{
    @Override
    protected String getLogTag()
    {
        return "Friend Status Puller";
    }

    private static FriendPuller instance;

    public static final FriendPuller getInstance()
    {
        if (instance == null)
        {
            instance = new FriendPuller();
        }
        return instance;
    }

    @Override
    protected void onQuery()
    {
        final Activity activity = (Activity) ElmeTiaCore.getContext();
        final String key = "kt_query_last_fr_time_" + KTLoginManager.getLoginUser().userId;
        SharedPreferences preference = Persistence.getPreferences(activity);
        long lastQueryTime = preference.getLong(key, 0);

        NearbyApi.getFriendRequests(lastQueryTime, new KTNetRequestListener()
        {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failureObject)
            {
                scheduleQuery();

                if (success)
                {
                    final FriendRequest pagination = (FriendRequest) successObject;
                    if (pagination != null)
                    {
                        SharedPreferences.Editor prefEditor = Persistence.getEditor(activity);
                        prefEditor.putLong(key, pagination.time);
                        Persistence.commitAsync(prefEditor);

                        if (pagination.requestCount > 0)
                        {
                            notifyDataChanged(true);
                        }
                    }
                }

            }
        });
    }

    @Override
    protected boolean isActive()
    {
        if (!DefaultFeatureFlags.friendsEnabled)
            return false;
        return KTLoginManager.isLoggedIn();
    }

    @Override
    protected long getDelay()
    {
        return AppConstants.getPullInterval();
    }

    @Override
    protected int getNotificationType()
    {
        return MessageStatusManager.FRIEND_REQ;
    }

}
