package com.elmetia.addfriends;

import com.lanvotec.util.Persistence;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.login.KTLoginManager;

/**
 * Friends-tab flags kept per user in the preferences, like Tools' friend request count.
 */
public class FriendsSettings {

    /**
     * True when the friends tab, rather than the community users tab, opens first.
     */
    public static boolean isFriendsTabDefault() {
        return Persistence.getPreferences(ElmeTiaCore.getContext()).getBoolean(key("kt_friends_tab_default"), false);
    }

    public static boolean isFirstFriendsVisit() {
        return Persistence.getPreferences(ElmeTiaCore.getContext()).getBoolean(key("kt_first_friends_visit"), true);
    }

    public static void setFirstFriendsVisit(boolean first) {
        Persistence.saveBoolean(ElmeTiaCore.getContext(), key("kt_first_friends_visit"), first);
    }

    private static String key(String prefix) {
        return KTLoginManager.isLoggedIn() ? prefix + KTLoginManager.getLoginUser().userId : prefix;
    }
}
