/*
 * Page controller whose only job on start is to create a HotPage with the app context and install
 * it as its controller.
 */
package com.elmetia.hot.page;

import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageController;
import com.elmetia.widget.ControllerStack;

public class HotPageController extends PageController {

    public HotPageController(ControllerStack controllerManager) {
        super(controllerManager);
    }

    @Override
    protected void onStart() {
        // A new HotPage is built on each start, so no page state carries over from earlier starts.
        HotPage controller = new HotPage(ElmeTiaCore.getContext());
        this.setController(controller, null, null);
    }

}
