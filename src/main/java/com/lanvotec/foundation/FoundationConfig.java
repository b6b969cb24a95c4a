/*
 * Holds the maximum image height and width for the library. init first resolves resource ids by
 * name, then reads both integers through those ids. Any limit that is missing or not positive
 * falls back to 1024.
 */
package com.lanvotec.foundation;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lanvotec.foundation.resources.ResourceIds;

public class FoundationConfig {
    public static int maxImageHeight;
    public static int maxImageWidth;

    public final static void init(Context context) {
        // Must run first, because loadImageLimits reads the integer ids this call fills in.
        ResourceIds.loadResourceIds(context);
        loadImageLimits(context);
    }

    private static void loadImageLimits(Context context) {
        try {
            Resources res = context.getResources();
            maxImageHeight = res.getInteger(ResourceIds.IntegerIds.maxImageHeight);
            maxImageWidth = res.getInteger(ResourceIds.IntegerIds.maxImageWidth);
        } catch (Exception e) {
            Log.e("KTFoundation", "", e);
        }
        // Runs after the catch as well, so a failed lookup still leaves a usable limit of 1024.
        applyDefaultLimits();
    }

    private static void applyDefaultLimits() {
        if (maxImageHeight <= 0) {
            maxImageHeight = 1024;
        }
        if (maxImageWidth <= 0) {
            maxImageWidth = 1024;
        }
    }
}
