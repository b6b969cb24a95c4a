package com.lanvotec.lang;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The SDK's display language: 0 is Chinese, 1 is every other language (English).
 */
public class LanguageConfig {
    private static int language = 1;

    public static void setLanguage(int lang) {
        language = lang;
    }

    /**
     * With updateResources, the context's resources switch to the chosen language's locale.
     */
    @SuppressWarnings("deprecation")
    public static void configure(Context context, boolean updateResources) {
        if (!updateResources || context == null) {
            return;
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = language == 0 ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
