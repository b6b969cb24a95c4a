/*
 * Picks the first page of the friend-activities area. A signed-out user gets the login prompt in
 * its activities style. A signed-in user triggers a friends request while the global loading
 * indicator shows, and the reply decides between the activity topic list and the no-friends page.
 * Each choice replaces the current page through setController rather than pushing onto it.
 */
package com.elmetia.addfriends.search;

import android.content.Intent;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageController;
import com.elmetia.forum.Paginator;
import com.elmetia.login.KTLoginManager;
import com.elmetia.widget.ControllerStack;

public class FriendsEntryController extends PageController {

    public FriendsEntryController(ControllerStack mainControllerManager, ControllerStack secondaryControllerManager) {
        super(mainControllerManager, secondaryControllerManager);
    }

    @Override
    protected void onStart() {
        if (KTLoginManager.isLoggedIn()) {
            EventTracker.showGlobalLoading();
            int requestId = NearbyApi.requestFriends(new KTNetRequestListener() {

                public void onNetRequestComplete(KTNetRequest request, boolean successful, Object successResult, Object failedResult) {
                    // Hides the indicator before branching, so it is cleared on both success and
                    // failure.
                    EventTracker.hideGlobalLoading();
                    boolean gotoNoFriends = false;
                    Paginator paginator = null;
                    if (successful) {
                        paginator = (Paginator) successResult;
                        // gotoNoFriends is true when the total is above zero, and true leads to
                        // the topic list. For example, a total of 3 opens TopicListController and
                        // a total of 0 opens NoFriendsPage.
                        gotoNoFriends = paginator.getTotal() > 0;
                        if (gotoNoFriends) {
                            TopicListController topicListPage = new TopicListController(ElmeTiaCore.getContext(), null, null);
                            FriendsEntryController.this.setController(topicListPage, null, null, 1);
                        } else {
                            NoFriendsPage noFriendsPage = new NoFriendsPage(ElmeTiaCore.getContext(), null);
                            FriendsEntryController.this.setController(noFriendsPage, null, null, 1);
                        }
                    } else {
                        // A failed request falls back to the topic list, the same page that a
                        // non-empty friend list opens.
                        TopicListController topicListPage = new TopicListController(ElmeTiaCore.getContext(), null, null);
                        FriendsEntryController.this.setController(topicListPage, null, null, 1);
                    }

                }
            });
            addTag(requestId);
        } else {
            Intent intent = new Intent();
            // Style 1 makes LoginPromptController show its activities prompt text instead of the
            // friends one.
            intent.putExtra("style", 1);
            LoginPromptController loginPrompt = new LoginPromptController(ElmeTiaCore.getContext(), intent);
            setController(loginPrompt, null, null, 1);
        }

    }

}
