package com.elmetia.core;

import android.content.Context;

import com.elmetia.res.ids.StringIds;

public class AppConstants
{

	public static long shortInterval = 30 * 1000; // ms
	public static long longInterval = 5 * 60 * 1000; // ms
	public static long testInterval = 20 * 1000; // ms

	public static final long getPullInterval()
	{
        return RegionHelper.isTestMode(ElmeTiaCore.getContext()) ? testInterval : longInterval;
    }

	public static final int getVersionCode()
	{
		switch(0)
		{
		case 0:
			return 10601;
		case 1:
			return 10601;
		default:
			return 10000;
		}
	}

	public static final String getVersionName(Context context)
	{
		switch(0)
		{
		case 0:
			return context.getString(StringIds.versionName);
		case 1:
			return context.getString(StringIds.versionName) + "L";
		default:
			return "1.0.0";
		}
	}

	public static final String[] pullPaths = {"game/mainpage/content_v_1_3_4"};
}
