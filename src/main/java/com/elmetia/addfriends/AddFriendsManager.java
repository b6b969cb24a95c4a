package com.elmetia.addfriends;

/**
 * The add-friends state of the friends home page.
 */
public class AddFriendsManager {

    /**
     * Leaving the friends home drops a pending friend search.
     */
    public static void pause() {
        SearchState.reset();
    }
}
