package com.elmetia.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.core.api.ApiClient;
import com.elmetia.paging.GameInformPagination;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.LanvotecFeatureManager;

public class NotificationPuller extends PeriodicTask
{
    @Override
    protected String getLogTag()
    {
        return "Notification Puller";
    }

    private static NotificationPuller instance;

    public static final NotificationPuller getInstance()
    {
        if (instance == null)
        {
            instance = new NotificationPuller();
        }
        return instance;
    }

    @Override
    protected void onQuery()
    {
        Context context = ElmeTiaCore.getContext();
        String userToken = null;
        User user = KTLoginManager.getLoginUser();
        if (user != null)
        {
            userToken = user.userToken;
        }

        SharedPreferences preference = Persistence.getPreferences(context);
        String lastMsgId = preference.getString("kt_query_last_msgid", "0");

        ApiClient.getLatestMessages(lastMsgId, new KTNetRequestListener()
        {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failureObject)
            {
                scheduleQuery();
                handleResult(success, successObject, failureObject);
            }
        });
    }

    public void handleResult(boolean success, Object successObject, Object failureObject)
    {
        if (success)
        {
            GameInformPagination pagination = (GameInformPagination) successObject;

            String lastMsgId = ((GameInformPagination) pagination).lastMsgId;
            SharedPreferences.Editor prefEditor = Persistence.getEditor(ElmeTiaCore.getContext());
            if (!"0".equals(lastMsgId))
            {
                prefEditor.putString("kt_query_last_msgid", lastMsgId);
            }
            Persistence.commitAsync(prefEditor);

            int dataCount = pagination.getItems().size();
            if (dataCount > 0)
            {
                NotificationData data = new NotificationData("com.elmetia.newnotification.received");
                data.payload = pagination;
                NotificationCenter.postNotification(data);
            }
        }
        else
        {
            KTError error = (KTError) failureObject;
            KTLog.d(getLogTag(), "postGetGameInform failed, errorCode = " + error.code);
        }
    }

    @Override
    protected boolean isActive()
    {
        return LanvotecFeatureManager.hasFeature(8192L);
    }

    @Override
    protected long getDelay()
    {
        return AppConstants.getPullInterval();
    }

    @Override
    protected int getNotificationType()
    {
        return MessageStatusManager.NOTIFICATION;
    }

    @Override
    public void notifyDataChanged(boolean changeStatus)
    {
        super.notifyDataChanged(changeStatus);
    }

}
