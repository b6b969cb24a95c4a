/*
 * Keeps the app's pending notifications in memory, sorted into weak, medium and interstitial lists
 * by alert level, behind one lazily created shared instance. addNotifications files each incoming
 * Notification under its level, trims the medium and interstitial lists to one entry each, writes
 * the interstitial list to preferences and sets a status bit for each level that received
 * something. restore reads the stored interstitial entries back at startup, and removeNotification
 * drops an entry and then rewrites or clears the stored data. The getters hand out the live lists,
 * so callers see and can change this state directly.
 */
package com.elmetia.notice2;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.forum.JSONModel;
import com.elmetia.forum.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeArrayStack {
    /**
     * addNotifications trims this to a single entry, but restore appends every stored entry to
     * whatever the list already holds.
     */
    ArrayList<JSONModel> interstitialList = new ArrayList<JSONModel>();
    ArrayList<JSONModel> mediumList = new ArrayList<JSONModel>();
    ArrayList<JSONModel> weakList = new ArrayList<JSONModel>();
    /**
     * Gets one id for every model passed to addNotifications, whatever its level, including levels
     * that go into no list. Duplicates are not checked, and removeNotification removes only the
     * first equal id.
     */
    ArrayList<String> notificationIds = new ArrayList<String>();
    public boolean pending = false;
    static NoticeArrayStack instance;

    public static NoticeArrayStack getInstance() {
        if (instance == null) {
            instance = new NoticeArrayStack();
        }
        return instance;
    }

    /**
     * Every element is cast to Notification, so any other JSONModel throws ClassCastException.
     * Level 0 goes to weakList, level 1 to a batch for mediumList, and level 3 to a batch for
     * interstitialList only while DefaultFeatureFlags.noticeEnabled is set. Any other level is
     * only recorded in notificationIds.
     */
    public void addNotifications(final ArrayList<JSONModel> models) {
        if (models == null) {
            return;
        }
        ArrayList<JSONModel> mediumNotifications = new ArrayList<JSONModel>();
        ArrayList<JSONModel> interstitialNotifications = new ArrayList<JSONModel>();
        boolean hasNewWeakNotification = false;
        boolean hasNewMediumNotification = false;
        boolean hasNewInterstitalNotification = false;
        for (JSONModel model : models) {
            Notification myModel = (Notification) model;
            notificationIds.add(myModel.msgId);
            switch (myModel.alertLevel) {
                case 0: // weak
                    weakList.add(model);
                    hasNewWeakNotification = true;
                    break;
                case 1: // medium
                    mediumNotifications.add(model);
                    hasNewMediumNotification = true;
                    break;
                case 3: // interstitial
                    if (DefaultFeatureFlags.noticeEnabled) {
                        interstitialNotifications.add(model);
                        hasNewInterstitalNotification = true;
                    }
                    break;
                default:
                    break;

            }
        }
        // Only the newest medium notification is kept
        if (!mediumNotifications.isEmpty()) {
            // The batch is put in front, and then everything after index 0 is removed. Example:
            // mediumList [A] plus batch [B, C] gives [B, C, A], deleteNum 2, two removals from the
            // end, leaving [B]. The batch's first element wins.
            mediumList.addAll(0, mediumNotifications);
            int deleteNum = mediumList.size() - 1;
            for (int i = 0; i < deleteNum; i++) {
                mediumList.remove(mediumList.size() - 1);
            }
        }

        // Only the newest interstitial notification is kept
        if (DefaultFeatureFlags.noticeEnabled && !interstitialNotifications.isEmpty()) {
            // Same trimming as the medium list. For example, [X] plus batch [Y] becomes [Y, X],
            // and then [Y].
            interstitialList.addAll(0, interstitialNotifications);
            int deleteNum = interstitialList.size() - 1;
            for (int i = 0; i < deleteNum; i++) {
                interstitialList.remove(interstitialList.size() - 1);
            }
        }
        // Runs on every call, even when no interstitial entry changed, so the stored copy always
        // matches interstitialList.
        persist();
        // The status flags are set only after persisting. Each level passes its own value (128
        // weak, 64 medium, 32 interstitial) and sets it only when this batch added something at
        // that level.
        if (hasNewWeakNotification) {
            MessageStatusManager.setStatus(128, true);
        }
        if (hasNewMediumNotification) {
            MessageStatusManager.setStatus(64, true);
        }
        if (hasNewInterstitalNotification) {
            MessageStatusManager.setStatus(32, true);
        }
    }

    /**
     * A null argument is ignored. Medium and interstitial entries are removed by identity, and
     * weak entries stay. Stored interstitial data is cleared when the list is empty, else rewritten.
     */
    public void removeNotification(Notification gameInform) {
        if (gameInform == null) {
            return;
        }
        // Ids are compared by equals, while the list removals below compare Notification objects
        // with their own equals.
        notificationIds.remove(gameInform.msgId);
        switch (gameInform.alertLevel) {
            case 0:
                break;
            case 1:
                mediumList.remove(gameInform);
                break;
            case 3:
                interstitialList.remove(gameInform);
                break;
            default:
                break;

        }
        if (interstitialList.isEmpty()) {
            clearStored();
        } else {
            persist();
        }
        if (!pending) {
            pending = false;
        }
    }

    /**
     * Does nothing unless the feature flag is on. It stores the interstitial list as a JSON object
     * whose "interstitial_notifications" array holds each entry's toJSON, under one preference
     * key, or removes the key when the list is empty. If building the JSON throws, the error is
     * logged and the editor is still committed without the new value.
     */
    private void persist() {
        if (DefaultFeatureFlags.noticeEnabled) {
            Context context = ElmeTiaCore.getContext();
            SharedPreferences.Editor editor = Persistence.getEditor(context);
            if (interstitialList.isEmpty()) {
                editor.remove("kt_strong_notice_info");
            } else {
                try {
                    JSONObject obj = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (JSONModel model : interstitialList) {
                        Notification myModel = (Notification) model;
                        array.put(myModel.toJSON());
                    }
                    obj.put("interstitial_notifications", array);
                    editor.putString("kt_strong_notice_info", obj.toString());
                } catch (Exception e) {
                    KTLog.d("KTNoticeArrayStack", "", e);
                }
            }
            Persistence.commitAsync(editor);
        }
    }

    /**
     * Only with the feature flag on, parses the stored JSON and appends one new Notification per
     * array element to interstitialList without clearing it first. A missing array makes
     * optJSONArray return null, and the resulting exception is caught and logged, so nothing is
     * restored.
     */
    public void restore() {
        if (DefaultFeatureFlags.noticeEnabled) {
            Context context = ElmeTiaCore.getContext();
            String str = Persistence.getPreferences(context).getString("kt_strong_notice_info", null);
            if (str != null) {
                try {
                    Notification model;
                    JSONObject obj = new JSONObject(str);
                    JSONArray array = obj.optJSONArray("interstitial_notifications");
                    int len = array.length();
                    for (int i = 0; i < len; i++) {
                        model = new Notification();
                        model.fromJSON(array.optJSONObject(i), null);
                        interstitialList.add(model);
                    }
                } catch (Exception e) {
                    KTLog.d("KTNoticeArrayStack", "", e);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<JSONModel> getInterstitialNotifications() {
        return interstitialList;
    }

    /**
     * Returns the live list, so a caller's changes affect what addNotifications trims next.
     */
    public ArrayList<JSONModel> getMediumNotifications() {
        return mediumList;
    }

    /**
     * Writes null under the interstitial key through Persistence.saveString, whether or not the
     * feature flag is set.
     */
    public void clearStored() {
        Persistence.saveString(ElmeTiaCore.getContext(), "kt_strong_notice_info", null);
    }
}
