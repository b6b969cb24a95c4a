/*
 * Page controller that hosts a TopicMainController when it starts, and clears pending share
 * actions on pause so the publish page cannot pick that share up again later.
 */
package com.elmetia.community.topic;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageController;
import com.elmetia.widget.ControllerStack;

public class SharePage extends PageController {
    public SharePage(ControllerStack controllerManager) {
        super(controllerManager);
    }

    @Override
    protected void onStart() {
        TopicMainController topicMainController = new TopicMainController(ElmeTiaCore.getContext(), null, null);
        setController(topicMainController, null, null);
    }

    @Override
    public void onPause() {
        ShareActions.clearShareActions();
        super.onPause();
    }
}
