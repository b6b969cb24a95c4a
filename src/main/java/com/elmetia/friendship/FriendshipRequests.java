/*
 * Turns the friend calls into NearbyApi requests and converts each reply into the plain values
 * that KTFriendship listeners take. Each method passes an anonymous KTNetRequestListener that does
 * nothing when the caller's listener is null, so a null listener still lets the request go out.
 */
package com.elmetia.friendship;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.addfriends.api.NearbyApi;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.OperationResult;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.User;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;

import java.util.ArrayList;

/**
 * The friend calls behind KTFriendship, over NearbyApi.
 */
public class FriendshipRequests {

    /**
     * One request for all the ids; the listener gets the number of friend requests sent.
     */
    public static void sendFriendRequests(ArrayList<String> userIds, final KTFriendship.OnAddFriendsListener listener) {
        // The ids are joined with commas, so ["a","b"] becomes "a,b". An empty list becomes an
        // empty string, which is passed on as it is.
        NearbyApi.addFriends(TextUtils.join(",", userIds), new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener != null) {
                    // successObj is read only on success, so a failure reports a count of 0 with
                    // failureObj as the error. On success, failureObj is passed through as given.
                    int count = success ? ((OperationResult) successObj).successCount : 0;
                    listener.onAddFriendResult(success, count, (KTError) failureObj);
                }
            }
        });
    }

    public static void loadFriendList(final KTFriendship.OnGetFriendsListener listener) {
        NearbyApi.requestFriends(new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
                if (listener == null) {
                    return;
                }
                if (success) {
                    Paginator pagination = (Paginator) successObj;
                    ArrayList<KTUser> users = new ArrayList<KTUser>();
                    // Each item of this reply's page is cast to User and converted, while the
                    // total comes from the paginator and is not counted from this list.
                    for (JSONModel model : pagination.getItems()) {
                        users.add(((User) model).toKTUser());
                    }
                    listener.onGetFriendsResult(true, users, pagination.getTotal(), null);
                } else {
                    listener.onGetFriendsResult(false, null, 0, (KTError) failureObj);
                }
            }
        });
    }
}
