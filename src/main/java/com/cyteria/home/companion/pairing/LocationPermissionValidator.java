/*
 * Checks whether the fine-location permission has to be requested and whether location services
 * have to be switched on, both only on API 23 and later. It also exposes a LiveData that tracks
 * provider enable and disable events. GPS updates are requested while that LiveData has an active
 * observer and removed once it has none, and the listener posts true or false as a provider is
 * switched. Nothing is posted until a provider changes state, and nothing is registered while the
 * permission is missing.
 */
package com.cyteria.home.companion.pairing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class LocationPermissionValidator {

    private Context _context;

    /**
     * onActive registers after super and onInactive unregisters before super, so updates run only
     * while someone observes.
     */
    private MutableLiveData<Boolean> _locationStatusLiveData =
            new MutableLiveData<Boolean>() {
                @Override
                protected void onActive() {
                    super.onActive();
                    registerLocation(true);
                }

                @Override
                protected void onInactive() {
                    registerLocation(false);
                    super.onInactive();
                }
            };

    /**
     * Only provider on/off events matter here; postValue can be called from any thread.
     */
    private LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            _locationStatusLiveData.postValue(true);
        }

        @Override
        public void onProviderDisabled(String provider) {
            _locationStatusLiveData.postValue(false);
        }
    };

    public LocationPermissionValidator(Context _context) {
        this._context = _context;
    }

    public boolean shouldRequestLocationPermission() {
        // Runtime permissions begin at API 23; below it this always returns false.
        return needsRuntimePermissions() &&
                ContextCompat.checkSelfPermission(_context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("NewApi")
    public boolean shouldEnableLocation() {
        if (needsRuntimePermissions()) {
            LocationManager locationManager = ((LocationManager) _context
                    .getSystemService(Context.LOCATION_SERVICE));
            // A missing LocationManager counts as location being off, so the caller is told to
            // enable it.
            return locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager);
        }
        return false;
    }

    private boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public LiveData<Boolean> getLocationStatusLiveData() {
        return _locationStatusLiveData;
    }

    /**
     * Without the fine-location permission this returns early in both directions, so registration
     * waits for the next activation after a grant.
     */
    @SuppressLint("MissingPermission")
    public void registerLocation(boolean register) {

        LocationManager locationManager =
                (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);


        if (ActivityCompat.checkSelfPermission(_context,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (register) {
            // Requests GPS updates at least 3000 ms apart with no minimum distance; only the
            // provider callbacks are acted on.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    3000, 0, _locationListener);
        } else {
            locationManager.removeUpdates(_locationListener);
        }
    }

}
