/*
 * Keeps one process-wide bitmask of disabled SDK features and answers whether a feature is still
 * on. fromConfig fills a name-to-bit map, reads a comma-separated list of names from the app's
 * metadata entry under KEY_DISABLED_FEATURES, and ORs the bit of each known name into the mask.
 * After that it calls DefaultFeatureFlags.applyFeatureFlags. Bits are only ever added by the code
 * shown here; no method clears them.
 */
package com.elmetia.open;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.DefaultFeatureFlags;

import java.util.HashMap;
import java.util.StringTokenizer;

public class LanvotecFeatureManager {

    //features
    public static final long FEATURE_FRIENDS = 1;
    /**
     * Each feature is one distinct bit, for example 1 << 11 = 2048 for screenshot, so several
     * features can be disabled together in one mask.
     */
    public static final long FEATURE_CROSS_PROMOTION = 1 << 1;
    public static final long FEATURE_SCREENSHOT = 1 << 11;
    public static final long FEATURE_SCREENSHOTALBUMS = 1 << 12;
    public static final long FEATURE_NOTIFICATION_AND_REWARD = 1 << 13;
    public static final long FEATURE_INTEGRATION_WARNING = 1 << 14;
    public static final long FEATURE_MODIFY_NICKNAME = 1 << 16;
    public static final long FEATURE_COMMUNITY = 1 << 15;
    public static final long FEATURE_CHAT = 1 << 17;


    //config
    public static final String KEY_FEATURE_SCREENSHOT = "screenshot";
    //-- album
    public static final String KEY_FEATURE_ALBUM = "album";

    public static final String KEY_FEATURE_INTEGRATIONWARNING = "integration_warning";
    //-- modify nickname
    public static final String KEY_FEATURE_MODIFY_NICKNAME = "modify_nickname";
    public static final String KEY_FEATURE_FRIENDS = "friends";

    public static final String KEY_FEATURE_NOTIFICATION = "notification";
    public static final String KEY_FEATURE_COMMUNITY = "community";
    public static final String KEY_FEATURE_CROSS_PROMOTION = "cross_promotion";
    public static final String KEY_FEATURE_CHAT = "chat";




    private final static String TAG = "LanvotecFeatureManager";
    public static final String KEY_DISABLED_FEATURES = "ELMETIA_DISABLE_FEATURES";
    private static long sDisabledFeatures = 0;
    /**
     * Maps the metadata names to feature bits; fromConfig fills it on each call, and putting the
     * same keys again just overwrites them with the same values.
     */
    private static HashMap<String, Long> sFeaturesMap = new HashMap<String, Long>();

    public static final boolean hasFeature(long feature) {
        // True only if none of the given bits is in the mask. With screenshot (2048) disabled,
        // hasFeature(FEATURE_SCREENSHOT) is false, and so is hasFeature(FEATURE_SCREENSHOT |
        // FEATURE_CHAT), because the check fails if any bit of the argument is disabled.
        return (sDisabledFeatures & feature) == 0;
    }

    static final void disableFeatures(long disabledFeatures) {
        // OR only adds bits, so calling this again or with a bit already set changes nothing.
        sDisabledFeatures |= disabledFeatures;
        KTLog.d(TAG, "feature = " + disabledFeatures + "; sDisabledFeatures = " + sDisabledFeatures);
        disableFeaturesLog();

    }

    public static long getSDisabledFeatures() {
        return sDisabledFeatures;
    }

    private static void disableFeaturesLog() {
        if (!hasFeature(FEATURE_NOTIFICATION_AND_REWARD))
            KTLog.v("LanvotecNotification", "you have closed : notification and reward");
    }

    public final static void fromConfig(Context context) {
        sFeaturesMap.put(KEY_FEATURE_SCREENSHOT, FEATURE_SCREENSHOT);
        sFeaturesMap.put(KEY_FEATURE_ALBUM, FEATURE_SCREENSHOTALBUMS);

        sFeaturesMap.put(KEY_FEATURE_FRIENDS, FEATURE_FRIENDS);
        sFeaturesMap.put(KEY_FEATURE_INTEGRATIONWARNING, FEATURE_INTEGRATION_WARNING);

        sFeaturesMap.put(KEY_FEATURE_MODIFY_NICKNAME, FEATURE_MODIFY_NICKNAME);
        sFeaturesMap.put(KEY_FEATURE_NOTIFICATION, FEATURE_NOTIFICATION_AND_REWARD);
        sFeaturesMap.put(KEY_FEATURE_COMMUNITY, FEATURE_COMMUNITY);
        sFeaturesMap.put(KEY_FEATURE_CROSS_PROMOTION, FEATURE_CROSS_PROMOTION);
        sFeaturesMap.put(KEY_FEATURE_CHAT, FEATURE_CHAT);
        // With metadata "screenshot,chat" the tokens give 1 << 11 and 1 << 17, and the mask
        // becomes 133120. Tokens are not trimmed, so " chat" after a space does not match a key
        // and is ignored, as is any unknown name.
        String featuresConfig = SysUtils.getMetaData(context, KEY_DISABLED_FEATURES);
        // An absent or empty metadata value disables nothing and skips straight to the default
        // flags.
        if (!TextUtils.isEmpty(featuresConfig)) {
            StringTokenizer tokenizer = new StringTokenizer(featuresConfig, ",");
            while (tokenizer.hasMoreTokens()) {
                String featureKey = tokenizer.nextToken();

                if (sFeaturesMap.containsKey(featureKey)) {
                    disableFeatures(sFeaturesMap.get(featureKey));
                }
            }

        }

        // This runs after the metadata bits are already in the mask, and it runs even when no
        // metadata was found.
        DefaultFeatureFlags.applyFeatureFlags();


    }

}
