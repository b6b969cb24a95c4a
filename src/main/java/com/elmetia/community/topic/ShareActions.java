package com.elmetia.community.topic;

import android.content.Intent;

import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.page.EventTracker;

/**
 * Share requests travel as intents through EventTracker. The publish pages read them back with
 * getLaunchIntent and drop them with clearPending.
 */
public class ShareActions {
    /**
     * Does nothing unless sharing is enabled. The description later becomes the prefilled topic
     * text.
     */
    public static void shareScreenshot(String text) {
        if (DefaultFeatureFlags.communityEnabled) {
            Intent intent = new Intent();
            intent.putExtra("target-module", 1001);
            intent.putExtra("action", "ui-action-share-screenshot");
            intent.putExtra("ui-description", text);
            EventTracker.sendIntent(intent);
        }
    }

    public static void shareImage(String path, String text) {
        if (DefaultFeatureFlags.communityEnabled) {
            Intent intent = new Intent();
            intent.putExtra("target-module", 1001);
            intent.putExtra("action", "ui-action-share-image");
            intent.putExtra("ui-description", text);
            intent.putExtra("ui-path", path);
            EventTracker.sendIntent(intent);
        }
    }

    /**
     * True only when the pending intent is an unhandled image share. Expects EventTracker.getLaunchIntent to return
     * an intent, or this throws.
     */
    public static boolean isImageSharePending() {
        Intent intent = EventTracker.getLaunchIntent();
        return "ui-action-share-image".equals(intent.getStringExtra("action"))
                && !EventTracker.isActionHandled("ui-action-share-image");
    }

    public static boolean isScreenshotSharePending() {
        Intent intent = EventTracker.getLaunchIntent();
        return "ui-action-share-screenshot".equals(intent.getStringExtra("action"))
                && !EventTracker.isActionHandled("ui-action-share-screenshot");
    }

    /**
     * Clears both kinds, so neither a screenshot share nor an image share survives.
     */
    public static void clearShareActions() {
        EventTracker.clearPending("ui-action-share-screenshot");
        EventTracker.clearPending("ui-action-share-image");
    }
}
