/*
 * Page controller for the message box: on start it installs a fresh MessageBoxListPage as its
 * content.
 */
package com.elmetia.msgbox;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageController;
import com.elmetia.widget.ControllerStack;

public class MessageBoxController extends PageController {

    public MessageBoxController(ControllerStack controllerManager) {
        super(controllerManager);
    }

    @Override
    protected void onStart() {
        MessageBoxListPage listPage = new MessageBoxListPage(ElmeTiaCore.getContext(), null);
        setController(listPage, null, null);
    }

    @Override
    public void onPause() {
        // Drops any pending "action-open-msgbox" event on leaving; this is the same event the list
        // page clears when its view is built.
        EventTracker.clearPending("action-open-msgbox");
        super.onPause();
    }
}
