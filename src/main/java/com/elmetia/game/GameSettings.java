package com.elmetia.game;

import android.content.Context;

import com.lanvotec.util.SysUtils;

/**
 * The game's own settings for the SDK, read from the manifest meta-data at start.
 * ELMETIA_CONFIGURE_LANGUAGE=true lets the SDK switch the app's resources to its language.
 */
public class GameSettings {

    private static boolean enabled = false;

    public static void load(Context context) {
        enabled = Boolean.parseBoolean(SysUtils.getMetaData(context, "ELMETIA_CONFIGURE_LANGUAGE"));
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
