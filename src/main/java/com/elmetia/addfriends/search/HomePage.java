/*
 * Hosts the friends tab as this page's controller, built on start with an empty Intent and the app
 * context. On pause it pauses AddFriendsManager and only then runs the base pause.
 */
package com.elmetia.addfriends.search;

import android.content.Intent;

import com.elmetia.addfriends.AddFriendsManager;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageController;
import com.elmetia.widget.ControllerStack;

public class HomePage extends PageController {

    public HomePage(ControllerStack controllerManager) {
        super(controllerManager);
    }

    @Override
    protected void onStart() {
        // The tab is created fresh on every start with an empty Intent and no extra configuration,
        // so it starts without launch arguments.
        Intent intent = new Intent();
        FriendsTabController controller = new FriendsTabController(ElmeTiaCore.getContext(), intent, null);
        setController(controller, null, null);
    }

    @Override
    public void onPause() {
        // Pausing the friends manager comes before the base pause, so it runs while the page is
        // still active.
        AddFriendsManager.pause();
        super.onPause();
    }
}
