package com.solnedex.gudakpro.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.solnedex.gudakpro.billing.BillingHelper;
import com.solnedex.gudakpro.media.GrantedAction;
import com.solnedex.gudakpro.media.MediaUtils;

/**
 * Base of both activities: sets up the settings, the shared repository and the store helper, and
 * keeps the last known location while the location permission is granted and the settings allow
 * it.
 */
public class LocationActivity extends AppCompatActivity {

    /**
     * Updates come at most once a minute or after 10 metres of movement.
     */
    private static final long LOCATION_INTERVAL_MILLIS = 60000L;
    private static final float LOCATION_DISTANCE_METERS = 10f;

    private LocationManager locationManager;
    private Location lastLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings are static, so only the first activity of the process initializes them.
        if (AppPreferences.getHelper() == null) {
            AppPreferences.initialize(getApplicationContext());
        }
        if (AppPreferences.manager == null) {
            AppPreferences.manager = new BillingHelper(getApplicationContext());
            AppPreferences.manager.refresh();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        // Stopped here because onResume registers the listener again.
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    /**
     * Starts listening on every enabled provider and takes the newest last known fix; does nothing
     * without the permission or when the settings deny location.
     */
    protected void startLocationUpdates() {
        // The setting is checked before the permission, so a user who turned location off is never
        // tracked.
        if (AppPreferences.isLocationDenied()
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        for (String provider : locationManager.getProviders(true)) {
            Location known = locationManager.getLastKnownLocation(provider);
            // Across providers the fix with the latest time wins; an older fix never replaces a
            // newer one.
            if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                lastLocation = known;
            }
            locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MILLIS, LOCATION_DISTANCE_METERS, locationListener);
        }
    }

    /**
     * The last known location, or null when none is known or the settings deny location.
     */
    public Location getLastLocation() {
        // Read at call time, so turning location off also hides a fix already kept.
        return AppPreferences.isLocationDenied() ? null : lastLocation;
    }

    /**
     * Store listener for purchases started from this activity: a paid express licence is stored
     * and TaskService restarts under it.
     */
    public BillingHelper.CameraController getController() {
        // A new listener is built on each call.
        return MediaUtils.createPurchaseListener(this, new GrantedAction() {
            @Override
            public void run() {
                MediaUtils.startTaskService(LocationActivity.this);
            }
        });
    }
}
