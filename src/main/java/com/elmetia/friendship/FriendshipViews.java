package com.elmetia.friendship;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elmetia.addfriends.search.FriendRequestListPage;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;

/**
 * The friend screens behind KTFriendship.
 */
public class FriendshipViews {

    /**
     * Opens the window on the friends tab, then pushes the friend request list over it. The window
     * is built on the main looper, so the push is posted after it.
     */
    public static void showFriendRequests() {
        Intent intent = new Intent();
        intent.putExtra("target-module", EventTracker.MODULE_FRIENDS);
        EventTracker.sendIntent(intent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = ElmeTiaCore.getContext();
                EventTracker.getNavigationContentManager().push(context, new FriendRequestListPage(context, new Intent()), null, null);
            }
        });
    }
}
