/*
 * Keeps the latest GPS fix for the screen that started it and gives its coordinates as text.
 * writeSignalGPS registers this object with the LocationManager and seeds the fix from the last
 * known position. onLocationChanged then replaces the fix as the platform reports moves, and
 * finish unregisters. The getters may be called at any point, before or after a fix exists.
 */
package com.beltara.mpos;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Follows the device's GPS position while a screen runs. Latitude and longitude are the last fix
 * as text, "0.0" until there is one.
 */
public class GPSLocator implements LocationListener {

    private static final String TAG = GPSLocator.class.getSimpleName();
    private static final String NO_FIX = "0.0";
    private static final long MIN_TIME_MILLIS = 30000;
    private static final float MIN_DISTANCE_METERS = 10;

    private LocationManager locationManager;
    /**
     * Written by the platform callback and read by the getters, possibly on other threads, hence
     * volatile; null until the first fix arrives.
     */
    private volatile Location lastLocation;

    /**
     * Starts location updates; without the location permission the position stays unknown.
     */
    public void writeSignalGPS(Activity activity) {
        // Assigned before the request, so finish can still unregister when the request below
        // throws.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
            Location known = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (known != null) {
                lastLocation = known;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Sin acceso al GPS: " + e.getMessage());
        }
    }

    public void finish() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    public String getLatitud() {
        // Read once into a local so the null test and the coordinate come from the same fix, even
        // if a callback replaces it in between.
        Location location = lastLocation;
        return location == null ? NO_FIX : String.valueOf(location.getLatitude());
    }

    public String getLongitud() {
        Location location = lastLocation;
        return location == null ? NO_FIX : String.valueOf(location.getLongitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }
}
