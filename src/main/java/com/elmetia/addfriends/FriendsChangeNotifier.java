package com.elmetia.addfriends;

import android.os.Handler;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;

import java.util.Observable;
import java.util.Observer;

/**
 * Tells the game's handler, with an empty message 0, when the friend list changes: a friend
 * request accepted or a friend deleted.
 */
public class FriendsChangeNotifier {

    private static Handler handler;
    private static Observer observer;

    public static void setHandler(Handler h) {
        handler = h;
        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data instanceof NotificationData && handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
            };
            NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.request.accepted");
            NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.delete");
        }
    }
}
