package com.elmetia.addfriends;

/**
 * Whether a friend search is pending: MyFriendsPage then opens the search page instead of loading
 * its lists.
 */
public class SearchState {

    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    public static void reset() {
        active = false;
    }
}
