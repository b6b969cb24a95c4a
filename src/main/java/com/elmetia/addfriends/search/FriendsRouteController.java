/*
 * Routes a user entering the friends area to the right page. Signed-out users get the login prompt
 * in its friends style. On the first visit only, it fetches the friend list and opens
 * MyFriendsPage when there is any friend, pending friend request or new message of type 4;
 * otherwise it pushes FriendRecommendPage. Every later visit opens MyFriendsPage at once, without
 * a request.
 */
package com.elmetia.addfriends.search;

import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.addfriends.FriendsSettings;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageController;
import com.elmetia.forum.Paginator;
import com.elmetia.login.KTLoginManager;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ControllerStack;

import java.util.HashMap;

public class FriendsRouteController extends PageController {

    public FriendsRouteController(ControllerStack mainControllerManager, ControllerStack secondaryControllerManager) {
        super(mainControllerManager, secondaryControllerManager);
    }

    @Override
    protected void onStart() {
        if (KTLoginManager.isLoggedIn()) {
            if (FriendsSettings.isFirstFriendsVisit()) {

                // The first-visit flag is cleared before the request is sent, so even a failed or
                // abandoned request is not repeated. The next start goes straight to
                // MyFriendsPage.
                FriendsSettings.setFirstFriendsVisit(false);

                EventTracker.showGlobalLoading();

                int requestId = NearbyApi.requestFriends(new KTNetRequestListener() {

                    public void onNetRequestComplete(KTNetRequest request, boolean successful, Object successResult, Object failedResult) {
                        EventTracker.hideGlobalLoading();
                        boolean gotoMyFriends = false;
                        Paginator paginator = null;
                        if (successful) {
                            paginator = (Paginator) successResult;
                            gotoMyFriends = paginator.getTotal() > 0;
                            // The checks run in order and stop at the first one that holds: friend
                            // total, then the pending request count from Tools, then the
                            // new-message flag. For example, a total of 0 with 2 pending requests
                            // opens MyFriendsPage without consulting the message flag.
                            if (!gotoMyFriends) {
                                // check if we have pending friend request
                                int friendRequestNum = Tools.getFriendRequestNum(ElmeTiaCore.getContext());
                                gotoMyFriends = friendRequestNum > 0;
                            }
                            if (!gotoMyFriends) {
                                gotoMyFriends = MessageStatusManager.hasNewMessage(4);
                            }

                            if (gotoMyFriends) {

                                HashMap<String, Object> paramObjects = new HashMap<String, Object>();
                                // Hands the fetched paginator to MyFriendsPage under the key
                                // pagination; the failure and later-visit paths pass no
                                // parameters.
                                paramObjects.put("pagination",  paginator);
                                MyFriendsPage myfriendsPage = new MyFriendsPage(ElmeTiaCore.getContext(), new Intent(), paramObjects);

                                FriendsRouteController.this.setController(myfriendsPage,
                                         null,
                                         null, 1);

                            } else {

                                FriendRecommendPage invitePrompt = new FriendRecommendPage(ElmeTiaCore.getContext(), null);
                                // Unlike the other branches, this pushes the recommend page on top
                                // of the current one instead of replacing it.
                                FriendsRouteController.this.pushController(invitePrompt, null, null);
                            }
                        } else {

                            MyFriendsPage myfriendsPage = new MyFriendsPage(ElmeTiaCore.getContext(), new Intent(), null);

                            FriendsRouteController.this.setController(myfriendsPage,
                                    null,
                                    null, 1);
                        }
                    }
                });
                addTag(requestId);
            } else {

                MyFriendsPage myfriendsPage = new MyFriendsPage(ElmeTiaCore.getContext(), new Intent(), null);
                setController(myfriendsPage,
                        null,
                        null, 1);
            }
        } else {

            Intent intent = new Intent();
            // Style 0 selects the friends prompt text in LoginPromptController.
            intent.putExtra("style", 0);
            LoginPromptController loginPrompt = new LoginPromptController(ElmeTiaCore.getContext(), intent);
            setController(loginPrompt, null, null, 1);
        }

    }

}
