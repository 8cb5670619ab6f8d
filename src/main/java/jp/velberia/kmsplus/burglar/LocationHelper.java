package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds where the phone is: the newest known fix of any provider, else one fresh fix waited for
 * up to 30 s. Runs off the main thread. Empty coordinates mean no fix.
 */
public class LocationHelper {
    private Context context;

    public static class Coordinates {
        public String latitude = "";
        public String longitude = "";
    }

    public LocationHelper(Context context) {
        this.context = context;
    }

    public Coordinates getLocation() {
        Coordinates coordinates = new Coordinates();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best == null) {
                best = requestFix(manager);
            }
            if (best != null) {
                coordinates.latitude = String.valueOf(best.getLatitude());
                coordinates.longitude = String.valueOf(best.getLongitude());
            }
        } catch (SecurityException e) {
            Log.d("LocationHelper", "no location permission", e);
        }
        return coordinates;
    }

    private Location requestFix(LocationManager manager) {
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.isProviderEnabled(provider)) {
            return null;
        }
        final Location[] fix = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                fix[0] = location;
                latch.countDown();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        try {
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.d("LocationHelper", "interrupted");
        }
        manager.removeUpdates(listener);
        return fix[0];
    }
}
