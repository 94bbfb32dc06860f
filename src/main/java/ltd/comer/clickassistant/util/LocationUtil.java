/*
 * Finds the device's position and turns it into a province and city by reverse geocoding,
 * reporting the outcome to an OnLocationListener through a numeric code. requestLocation tries the
 * network provider, then GPS, and answers code 3 at once if neither is enabled. A cached last
 * location is geocoded straight away; otherwise one update is awaited on the main looper. geocode
 * runs on a new thread, so codes 1 and 2 arrive on a worker thread, while code 3 comes on the
 * calling thread or the main looper. requestLocation does no permission check itself, so
 * hasLocationPermission must pass first or the platform's location calls throw SecurityException.
 */
package ltd.comer.clickassistant.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位工具：取得设备位置并逆地理编码为省、市
 */
public class LocationUtil
{
    /**
     * code 1: 定位成功，locationInfo 有值；2: 获取位置失败；3: 定位服务已禁用。可在任意线程回调
     */
    public interface OnLocationListener
    {
        void onLocation(int code, LocationInfo locationInfo);
    }

    public static class LocationInfo
    {
        private final String mAdministrativeArea;
        private final String mLocality;

        public LocationInfo(String administrativeArea, String locality)
        {
            mAdministrativeArea = administrativeArea;
            mLocality = locality;
        }

        /* 省，如 "广东省" */
        public String getAdministrativeArea()
        {
            return mAdministrativeArea;
        }

        /* 市，如 "深圳市"，可能为空 */
        public String getLocality()
        {
            return mLocality;
        }
    }

    /**
     * Only the fine-location grant counts, so a coarse-only grant returns false.
     */
    public static boolean hasLocationPermission(Context context)
    {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The lint check is suppressed here; the grant has to be confirmed beforehand with
     * hasLocationPermission.
     */
    @SuppressLint("MissingPermission")
    public static void requestLocation(Context context, OnLocationListener listener)
    {
        // The listener and the geocoding thread capture only the application context, so the
        // context passed in is not held after this call.
        Context appContext = context.getApplicationContext();
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        String provider;
        // Network wins when both providers are enabled; with neither enabled no location request
        // is made at all.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            provider = LocationManager.GPS_PROVIDER;
        } else
        {
            listener.onLocation(3, null);
            return;
        }
        // A cached fix is used however old it is, and no fresh request is made.
        Location lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null)
        {
            geocode(appContext, lastLocation, listener);
            return;
        }
        // Without a known location, waits for one fix from the provider
        locationManager.requestSingleUpdate(provider, new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Called on the main looper, then geocoded on a worker thread exactly like a
                // cached fix.
                geocode(appContext, location, listener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                // Turning the provider off while waiting reports code 3, the same as having no
                // provider at the start.
                listener.onLocation(3, null);
            }
        }, Looper.getMainLooper());
    }

    /* 逆地理编码在子线程进行 */
    private static void geocode(Context context, Location location, OnLocationListener listener)
    {
        // A new thread is started for each call, because Geocoder.getFromLocation blocks on
        // network I/O.
        new Thread(() ->
        {
            try
            {
                // Locale.CHINA asks for the names in Chinese, and maxResults 1 requests only the
                // best match.
                List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty())
                {
                    Address address = addresses.get(0);
                    // The locality can be null while the admin area is set; both are passed
                    // through as returned.
                    listener.onLocation(1, new LocationInfo(address.getAdminArea(), address.getLocality()));
                    return;
                }
            } catch (IOException e)
            {
                // An I/O failure falls through to code 2, the same result as a null or empty
                // address list.
                e.printStackTrace();
            }
            listener.onLocation(2, null);
        }).start();
    }
}
