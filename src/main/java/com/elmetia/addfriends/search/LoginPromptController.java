/*
 * Shows a sign-in prompt page whose message depends on the style extra of its intent: 0 for the
 * friends text and 1 for the activities text. Any other value leaves the layout's text unchanged.
 * Tapping the login button opens the login page and marks the prompt as waiting. When the page
 * resumes with the user signed in, it shows its loading state and clears that mark.
 */
package com.elmetia.addfriends.search;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.controller.BaseController;
import com.elmetia.core.page.EventTracker;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

public class LoginPromptController extends BaseController {

    /**
     * Read from the intent's style extra, defaulting to 0 (the friends text) when the extra is
     * absent.
     */
    private int             loginStyle       = 0;

    /**
     * Set by the login button and cleared in onResume once a login is seen, so loading is shown at
     * most once per tap.
     */
    private boolean         awaitingLogin    = false;

    public LoginPromptController(Context context, Intent intent) {
        super(context, intent);
        NotificationCenter.addObserver(this, "elmetia.notification.account.login");
        this.loginStyle = intent.getIntExtra("style", 0);
        this.setNavigationContentManager(EventTracker.getNavigationContentManager());
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.loginPromptPage;
    }

    @Override
    protected void onViewCreated(Context context, View content) {
        super.onViewCreated(context, content);
        TextView loginPrompt = (TextView) content.findViewById(ViewIds.loginPromptText);
        switch (loginStyle) {

            case 0:
                loginPrompt.setText(context.getResources().getString(StringIds.loginPromptFriends));
                break;
            case 1:
                loginPrompt.setText(context.getResources().getString(StringIds.loginPromptActivities));
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);

        if (awaitingLogin) {
            if (KTLoginManager.isLoggedIn()) {
                // Resuming while still signed out keeps the flag set, so a later resume after
                // login still shows loading.
                this.showLoading();
                awaitingLogin = false;
            }
        }

    }

    @Override
    protected void handleNotification(NotificationData noti) {
        if ("elmetia.notification.account.login".equals(noti.name)) {

        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.loginButton) {

            this.awaitingLogin = true;
            PageUtils.showLoginPage(this);
        }
    }

    @Override
    public int[] viewsHasClickEvent() {
        return new int[] {
                ViewIds.loginButton,
        };
    }

}
