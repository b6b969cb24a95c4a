package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.util.SysUtils;

import java.util.Locale;

public class ServerConfig
{
    private static int region;
    private static boolean testMode;
    private static boolean testModeLoaded;
    private static String testModeMetaKey = "ELMETIA_TESTMODE";
    private static String serverUrlMetaKey = "ELMETIA_SERVER_URL";
    private static int apiVariant;

    public static void setRegion(int region)
    {
        ServerConfig.region = region;
    }

    public static void setLanguage(String language)
    {
        switch (RegionHelper.getRegion())
        {
        case RegionHelper.GLOBAL_REGION:
            if (language.equals(Locale.SIMPLIFIED_CHINESE.toString()))
            {
                setRegion(0);
            }
            else
            {
                setRegion(1);
            }
            break;

        case RegionHelper.NO_CHINA_REGION:
        case RegionHelper.FORCE_INT_REGION:
        case RegionHelper.NO_CHINA_REGION_FORCED:
            setRegion(0);
            break;

        case RegionHelper.INT_REGION:
            setRegion(1);
            break;

		default:
			break;
        }

    }

    private static void loadTestMode()
    {
        if (testModeLoaded)
        {
            return;
        }
        Context context = ElmeTiaCore.getContext();
        if (context != null)
        {
            String testModeStr = SysUtils.getMetaData(context, testModeMetaKey);
            testMode = Boolean.parseBoolean(testModeStr);
            testModeLoaded = true;
        }
    }

    /**
     * The manifest meta-data ELMETIA_SERVER_URL (ending in "/") wins over the built-in addresses.
     */
    public static String getBaseUrl()
    {
        Context context = ElmeTiaCore.getContext();
        if (context != null)
        {
            String serverUrl = SysUtils.getMetaData(context, serverUrlMetaKey);
            if (!TextUtils.isEmpty(serverUrl))
            {
                return serverUrl;
            }
        }

        loadTestMode();

        if (testMode)
        {
            switch (region)
            {
            case 0:
                return "http://203.0.113.10:3000/2/";
            case 1:
                return "http://203.0.113.10:4000/2/";
            }
        }
        else
        {
            switch (region)
            {
            case 0:
                switch (apiVariant)
                {
                case 0:
                	return "http://api-cn.service.example/2/";
                case 1:
                	return "http://api-cn.service.example/2/";
                }
                break;
            case 1:
            	switch (apiVariant)
                {
                case 0:
                    return "http://api-intl.service.example/2/";
                case 1:
                	return "http://api-intl.service.example/2/";
                }
                break;
            }
        }
        return null;
    }

    public static String buildUrl(String path)
    {
        if (!TextUtils.isEmpty(path))
        {
            return getBaseUrl() + path;
        }
        return null;
    }

}
