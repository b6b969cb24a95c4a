package com.elmetia.addfriends;

/**
 * Set when the community window closes, so the friends pages load afresh next time.
 */
public class FriendsPageState {

    private static boolean needsReload;

    public static void setNeedsReload(boolean reload) {
        needsReload = reload;
    }
}
