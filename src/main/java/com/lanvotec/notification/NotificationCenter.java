/*
 * Keeps a static map from notification name to its observers and delivers each posted
 * NotificationData to the observers of its name on the main thread. The map is guarded by its own
 * monitor; deliver copies the list under that lock and calls update outside it. Posting on the
 * main thread delivers before postNotification returns; from any other thread, delivery is queued
 * on a main-looper Handler made on first use and reads the observer list only when it runs.
 */
package com.lanvotec.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

/**
 * Static name-keyed publish/subscribe. Observers get update(null, NotificationData) on the main
 * thread: at once when posted there, otherwise queued to the main looper.
 */
public class NotificationCenter {
    private static final HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

    private static Handler mainHandler;

    public static void addObserver(Observer observer, String name) {
        if (observer == null || name == null) {
            return;
        }
        synchronized (observers) {
            List<Observer> list = observers.get(name);
            if (list == null) {
                list = new ArrayList<Observer>();
                observers.put(name, list);
            }
            // Adding the same observer twice under one name keeps a single entry, so it gets one
            // update per post.
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    /** Removes the observer from every name. */
    public static void removeObserver(Observer observer) {
        synchronized (observers) {
            Iterator<List<Observer>> it = observers.values().iterator();
            while (it.hasNext()) {
                List<Observer> list = it.next();
                list.remove(observer);
                // A name left with no observers is dropped, so deliver finds no list for it and
                // returns.
                if (list.isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    public static void postNotification(String name) {
        postNotification(new NotificationData(name));
    }

    public static void postNotification(final NotificationData data) {
        if (data == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(data);
        } else {
            synchronized (NotificationCenter.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(data);
                }
            });
        }
    }

    private static void deliver(NotificationData data) {
        Observer[] targets;
        synchronized (observers) {
            List<Observer> list = observers.get(data.name);
            if (list == null) {
                return;
            }
            // Copying before the loop lets an observer add or remove observers from update without
            // changing the array being walked and without holding the lock.
            targets = list.toArray(new Observer[list.size()]);
        }
        for (Observer observer : targets) {
            observer.update(null, data);
        }
    }
}
