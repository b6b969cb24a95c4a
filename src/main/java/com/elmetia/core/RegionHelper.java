package com.elmetia.core;

import android.content.Context;

import com.lanvotec.util.Persistence;
import com.lanvotec.util.SysUtils;
import com.elmetia.res.ids.StringIds;

import java.util.Locale;

public class RegionHelper
{
	public static final int INT_REGION = 2;
	public static final int GLOBAL_REGION = 0;
	public static final int REGION_UNKNOWN = -1;
	public static final int NO_CHINA_REGION = 1;
	public static final int NO_CHINA_REGION_FORCED = 4;
	public static final int FORCE_INT_REGION = 3;
	public static String regionMetaKey = "ELMETIA_REGION";

	private static int regionCode = NO_CHINA_REGION;

	public static final int getRegion()
	{
		loadRegion(ElmeTiaCore.getContext());
		return regionCode;
	}
	public static String getRegionName()
	{
		switch(getRegion())
		{
		case GLOBAL_REGION:
			return "Global";
		case NO_CHINA_REGION:
			return "China";
		case INT_REGION:
			return "International";
		default:		// default region is China
			return "China";
		}
	}
	public static void loadRegion(Context context)
	{

		if (context != null)
		{
			context.getString(StringIds.resourceProbe);
			String metaValue = SysUtils.getMetaData(context, regionMetaKey);
			if (metaValue != null)
			{
				if ("China".equalsIgnoreCase(metaValue))
				{
					regionCode = NO_CHINA_REGION;
				}
				else if ("International".equalsIgnoreCase(metaValue))
				{
					regionCode = INT_REGION;
				}
				else if ("Global".equalsIgnoreCase(metaValue))
				{
					regionCode = GLOBAL_REGION;
				}
			}
		}
		if (regionCode == REGION_UNKNOWN)
		{
			regionCode = NO_CHINA_REGION;
		}

	}

	public static final boolean isTestMode(Context context)
	{
		boolean testMode = false;
		String metaValue = SysUtils.getMetaData(context, "ELMETIA_TESTMODE");
		testMode = Boolean.parseBoolean(metaValue);
		return testMode;
	}

    public static boolean isInternational()
    {
        return getRegionType() == 1 ? true : false;
    }

    public static int getRegionType()
    {
        switch (RegionHelper.getRegion())
        {
            case RegionHelper.NO_CHINA_REGION:
            {
                return 0;
            }
            case RegionHelper.INT_REGION:
            {
                return 1;
            }
        }

        Context context = ElmeTiaCore.getContext();

        String language = Persistence.loadString(context, "rms_community_type_ktinit_info", "rms_community_type_ktinit_info_language");
        if (language == null)
        {
            language = Locale.getDefault().toString();
            Persistence.saveStringLegacy(context, "rms_community_type_ktinit_info", "rms_community_type_ktinit_info_language", language);
        }

        return language.equals(Locale.SIMPLIFIED_CHINESE.toString()) ? 0 : 1;

    }

	public static boolean enabled = true;
}
