package com.elmetia.core;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

import com.lanvotec.util.SysUtils;

public class LocationHelper
{

    private static LocationManager locationManager;

    public static void init(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isLocationEnabled()
    {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            return false;
        }

        return true;
    }

    public static String getBestProvider()
    {
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationCriteria.setAltitudeRequired(false);
        locationCriteria.setBearingRequired(false);
        locationCriteria.setCostAllowed(false);
        locationCriteria.setPowerRequirement(Criteria.POWER_LOW);

        String providerName = locationManager.getBestProvider(locationCriteria, true);
        locationManager.getAllProviders();

        if (LocationManager.GPS_PROVIDER.equals(providerName) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            providerName = LocationManager.NETWORK_PROVIDER;
        }

        if (LocationManager.NETWORK_PROVIDER.equals(providerName) && !SysUtils.isNetworkAvailable(ElmeTiaCore.getContext()))
        {
            return null;
        }

        return providerName;
    }

    public static void requestLocationUpdates(String providerName, LocationListener listener)
    {
        locationManager.requestLocationUpdates(providerName, 1000, 10, listener);
    }

    public static void removeLocationUpdates(LocationListener listener)
    {
        locationManager.removeUpdates(listener);
    }

}
