package com.elmetia.core;

import android.app.Activity;
import android.content.SharedPreferences;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.Persistence;
import com.elmetia.core.api.ApiClient;
import com.elmetia.forum.TopicStatistics;
import com.elmetia.login.KTLoginManager;

public class UserStatusPuller extends PeriodicTask
{
    @Override
    protected String getLogTag()
    {
        return "UserStatus Puller";
    }

    private static UserStatusPuller instance;

    protected UserStatusPuller()
	{
		
	}
	
    public static final UserStatusPuller getInstance()
    {
        if (instance == null)
        {
            instance = new UserStatusPuller();
        }
        return instance;
    }

    @Override
    protected void onQuery()
    {
        final Activity mActivity = (Activity) ElmeTiaCore.getContext();
        final String key = "kt_query_user_status" + KTLoginManager.getLoginUser().userId;
        SharedPreferences preference = Persistence.getPreferences(mActivity);
        long lastQueryTime = preference.getLong(key, 0);

        ApiClient.queryMessages(lastQueryTime, new KTNetRequestListener()
        {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObject, Object failureObject)
            {
                scheduleQuery();
                if (success)
                {
                    TopicStatistics pagination = (TopicStatistics) successObject;
                    if (pagination != null)
                    {
                        SharedPreferences.Editor prefEditor = Persistence.getEditor(mActivity);
                        prefEditor.putLong(key, pagination.getTime());
                        Persistence.commitAsync(prefEditor);

                        int replyCount = pagination.getTopicReplyCount();
                        if (replyCount > 0)
                        {
                            MessageStatusManager.setStatus(MessageStatusManager.POST_REPLY, true);
                        }
                        int likeCount = pagination.getReplyLikeCount() + pagination.getTopicLikeCount();
                        if (likeCount > 0)
                        {
                            MessageStatusManager.setStatus(MessageStatusManager.LIKE_REPLY, true);
                        }

                    }
                }
            }
        });
    }

    @Override
    protected boolean isActive()
    {
        boolean postNewStatus = KTLoginManager.isLoggedIn();
        return postNewStatus;
    }

    @Override
    protected long getDelay()
    {
        return AppConstants.getPullInterval();
    }

    @Override
    protected int getNotificationType()
    {
        return MessageStatusManager.USERSTATUS;
    }
}
