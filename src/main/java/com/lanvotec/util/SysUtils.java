/*
 * Static helpers that read device, network and package facts from Android system services and the
 * package manager, plus orientation, locale and dp/px conversions. generateDeviceId ties three of
 * them together. It takes the telephony device id, replaces it with the Wi-Fi MAC address when
 * isValidDeviceId rejects it, and passes the result to DeviceIdHasher. The package-manager helpers
 * catch lookup failures and return a fallback such as null, false, -1 or "unknown", while the
 * other helpers call their services directly and assume a non-null context unless they check for
 * one.
 */
package com.lanvotec.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.lanvotec.foundation.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SysUtils {

    public static String getMobileDeviceId(Context context) {
        String mid = null;
        // A null context yields null; otherwise the result is whatever the telephony service
        // reports, which can itself be null.
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mid = tm.getDeviceId();
        }
        return mid;
    }

    public static String getMac(Context context) {
        String mac = null;
        if (context != null) {
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                mac = wi.getMacAddress();
            }
        }
        return mac;
    }

    /**
     * Cached after the first load from resources and shared by every later call; a null load is
     * retried next time, while an empty array is kept.
     */
    private static String[] invalidDeviceIds = null;

    // Rejects ids shorter than 5 characters, made of one repeated character, or listed as invalid
    private static boolean isValidDeviceId(Context context, String id) {
        if (TextUtils.isEmpty(id) || id.length() < 5) {
            return false;
        }
        // Rejects an id whose characters are all the same: the loop stops at the first change and
        // returns false only when it reaches the last pair. For "aaaaa" every pair matches and i
        // reaches 3, the length minus 2, so the id fails; for "aaaab" the loop breaks at i = 3 and
        // checking continues.
        char lastChar = id.charAt(0);
        for (int i = 0; i < (id.length() - 1); i++) {
            if (lastChar == id.charAt(i + 1)) {
                if (i == (id.length() - 2)) {
                    return false;
                }
            } else {
                break;
            }
        }
        if (null == invalidDeviceIds) {
            // Resource ids have to be loaded before ArrayIds.invalidDeviceIds holds a usable id.
            ResourceIds.loadResourceIds(context);
            invalidDeviceIds = context.getResources().getStringArray(
                    ResourceIds.ArrayIds.invalidDeviceIds);
            if (null == invalidDeviceIds || invalidDeviceIds.length == 0) {
                // With no list configured, an id that passed the length and repeat checks is
                // accepted.
                return true;
            }
        }
        for (int i = 0; i < invalidDeviceIds.length; i++) {
            // Matching is exact and case-sensitive.
            if (invalidDeviceIds[i].equals(id)) {
                return false;
            }
        }
        return true;
    }

    public final static String generateDeviceId(Context context) {
        String deviceId = getMobileDeviceId(context);
        // The MAC replaces the device id without a check of its own, so a null MAC reaches
        // DeviceIdHasher as null.
        if (!isValidDeviceId(context, deviceId)) {
            deviceId = getMac(context);
        }
        return DeviceIdHasher.getDeviceId(context, deviceId);
    }

    public final static boolean isTablet(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no phone radio counts as a tablet at once.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        // The size bucket test covers both large (3) and xlarge (4) screens.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3);
        if (xlarge) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Large screens count as tablets only at 160 dpi or higher.
            if (metrics.densityDpi >= 160) {
                return true;
            }
        }
        return false;
    }

    /**
     * detect network connect status
     */
    public static final boolean isNetworkAvailable(Context context) {
        // A null context is reported as available. Otherwise any active network info counts,
        // without checking that it is connected.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo() != null;
        }
        return true;
    }

    /**
     * detect it is wifi network
     */
    @SuppressLint("DefaultLocale")
    public static final boolean isWifiNet(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWrokInfo = connectMgr.getActiveNetworkInfo();
        // Needs an active network that reports itself available, and its uppercased type name must
        // contain WIFI.
        if ((netWrokInfo != null) && (netWrokInfo.isAvailable())) {
            String netType = netWrokInfo.getTypeName().toUpperCase();
            if (netType.contains("WIFI")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Get network type, such as 3g, 2g...
     */
    @SuppressLint("DefaultLocale")
    public static final String getNetWorkType(Context context) {
        ConnectivityManager ctx = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWrokInfo = ctx.getActiveNetworkInfo();
        // Maps the active network to a label. It returns "wifi", or "3g" for a mobile network
        // whose extra info contains 3G in any case, so "3gnet" qualifies. Any other mobile
        // network, including one with no extra info, gives "2g", other types give "unknown", and
        // "not" means there is no available network.
        if ((netWrokInfo != null) && (netWrokInfo.isAvailable())) {
            String netType = netWrokInfo.getTypeName().toUpperCase();
            if (netType.contains("WIFI")) {
                return "wifi";
            }
            if (netType.contains("MOBILE")) {
                String extraInfo = netWrokInfo.getExtraInfo();
                if ((extraInfo != null) && (extraInfo.toUpperCase().contains("3G"))) {
                    return "3g";
                } else {
                    return "2g";
                }
            }
            return "unknown";
        } else {
            return "not";
        }
    }

    /**
     * Get the network is wifi
     */
    public static final boolean isNetworkTypeWifi(Context context) {
        String connectMgr = getNetWorkType(context);
        if ((connectMgr != null) && ("wifi".equals(connectMgr))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the verstion code of the app
     */
    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup throws.
        int versionCode = -1;
        try {
            PackageInfo pinfo = context
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            context.getApplicationContext().getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (Exception e) {
            KTLog.e("SysUtils", "getVersionCode failed", e);
        }
        return versionCode;
    }

    /**
     * Get the verstion name of the app
     */
    public static String getVersionName(Context context) {
        // Stays "unknown" when the lookup throws; a package with no version name returns null
        // instead.
        String versionName = "unknown";
        try {
            PackageInfo pinfo = context
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(
                            context.getApplicationContext().getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
            KTLog.e("SysUtils", "getVersionName failed", e);
        }
        return versionName;
    }

    /**
     * Get the channel ID
     */
    public static String getChannelID(Context context, String value) {
        String tmpchannelID = null;
        try {
            // value is the meta-data key. Only a missing package and a null pointer are caught,
            // and both leave the result null.
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle == null) {
                return null;
            }
            // String.valueOf also takes a numeric channel ID; a missing key stays null, as in
            // getMetaData.
            Object channel = bundle.get(value);
            tmpchannelID = channel == null ? null : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("SysUtils", "getChannelID failed", e);
        } catch (NullPointerException e) {
            KTLog.e("SysUtils", "getChannelID failed", e);
        }
        return tmpchannelID;
    }

    /**
     * Read the meta data with the meta data key
     */
    public static String getMetaData(Context context, String key) {
        // A null key returns null without a lookup. An exception, a missing bundle or a missing
        // entry also gives null, and any other value comes back through toString.
        if (key != null) {
            try {
                ApplicationInfo appi = context
                        .getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle bundle = appi.metaData;
                if (bundle == null) {
                    return null;
                }
                Object obj = bundle.get(key);
                if (obj == null) {
                    return null;
                }
                return obj.toString();
            } catch (Exception localException) {
                KTLog.e("SysUtils", "getMetaData failed", localException);
                return null;
            }
        }
        return null;
    }

    /**
     * Check Activity
     *
     * @param activityName the activity name to look for
     */
    public static boolean checkActivity(Context context, String activityName) {
        String packName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packName, PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activitys = packageInfo.activities;
            // Compares the given name for exact equality with each declared activity's name. A
            // null name never matches, and a missing package gives false.
            for (ActivityInfo info : activitys) {
                if (activityName != null && info.name.equals(activityName)) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("SysUtils", "checkActivity NameNotFoundException: " + packName, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check Permission
     *
     * @param permissions the permissions that are needed
     * @return the needed permissions the app does not request
     */
    public static List<String> checkPerssion(Context context, String[] permissions) {
        String packName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packName, PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions is treated as an empty list, so every needed
            // permission comes back as missing.
            String[] allPermissions = packageInfo.requestedPermissions != null
                    ? packageInfo.requestedPermissions : new String[0];
            return findMissingPermissions(allPermissions, permissions);
        } catch (PackageManager.NameNotFoundException e) {
            KTLog.e("SysUtils", "checkPerssion NameNotFoundException: " + packName, e);
            e.printStackTrace();
        }
        // A package lookup failure returns null, which callers must tell apart from an empty list
        // meaning nothing is missing.
        return null;
    }

    /**
     * Find Missing Permissions
     *
     * @param strings requested permissions
     * @param strs2 needed permissions
     */
    private static List<String> findMissingPermissions(String[] strings, String[] strs2) {
        // Keeps the order of the needed list and any duplicates in it: requested {INTERNET} with
        // needed {INTERNET, CAMERA} returns [CAMERA].
        List<String> strs = new ArrayList<String>();
        for (int i = 0; i < strs2.length; i++) {
            boolean exists = Arrays.asList(strings).contains(strs2[i]);
            if (!exists) {
                strs.add(strs2[i]);
            }
        }
        return strs;
    }

    /**
     * Load the application icon in the bitmap formation
     */
    public final static Bitmap loadAppIcon(Context context) {
        Drawable draw = loadAppIconDrawable(context);
        // Returns null when the icon cannot be loaded or is some other Drawable type.
        if ((draw != null) && (draw instanceof BitmapDrawable)) {
            return ((BitmapDrawable) draw).getBitmap();
        }
        return null;
    }

    /**
     * Load the application icon in the drawable formation
     */
    public final static Drawable loadAppIconDrawable(Context context) {
        Drawable draw = null;
        try {
            draw = context.getPackageManager().getApplicationIcon(
                    context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return draw;
    }

    /**
     * get current orientation.
     */
    static public int currentScreenOrientation(Activity _activity) {
        Display display = _activity.getWindowManager().getDefaultDisplay();

        int rotation = display.getRotation();

        int orientation = _activity.getResources().getConfiguration().orientation;

        // Combines the configuration orientation with the display rotation. Portrait at rotation 0
        // or 270 is plain portrait, and at 90 or 180 it is reverse portrait. Landscape at 0 or 90
        // is plain landscape, and at 180 or 270 it is reverse landscape. Any other configuration
        // orientation gives unspecified.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }

    }
    
    public static String iOSStyleLanguage(Context context) {
        Locale l = context.getResources().getConfiguration().locale;
        String language = l.getLanguage();
        // Only Chinese is rewritten: country CN gives "zh-Hans", and any other country, including
        // none, gives "zh-Hant". Every other language is returned as its bare code, such as "en".
        if (language.equals("zh")) {
            if("CN".equalsIgnoreCase(l.getCountry())){
                language = "zh-Hans";
            }else{
                language = "zh-Hant";
            }
        }
        return language;
    }

    /**
     * get the application name
     *
     * @return the application name, exception will return null
     */
    public final static String getAppName(Context context) {
        // Any exception during lookup, label loading or the String cast leaves the result null.
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo applicationInfo = pm.getApplicationInfo(
                    context.getPackageName(), 0);
            appName = (String) applicationInfo.loadLabel(pm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * get the application package name
     */
    public final static String getPacakgeName(Context context) {
        return context.getPackageName();
    }

    /**
     * get the device phone number
     *
     * @return the device number, if read failed, will return null
     */
    public final static String getPhoneNumber(Context context) {
        TelephonyManager phoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            // Returns null when the service gives no number or the number is fifteen zeros;
            // otherwise it returns the line number as reported.
            return phoneManager.getLine1Number() != null ? phoneManager
                    .getLine1Number().equals("000000000000000") ? null
                    : phoneManager.getLine1Number() : null;
        } else {
            return null;
        }
    }

    /**
     * The unit of conversion-dp into px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The unit of conversion-px into dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding the other way: 25 px at density 2.0 gives 12.5 + 0.5 = 13.0, so 13 dp.
        return (int) (pxValue / scale + 0.5f);
    }

}
