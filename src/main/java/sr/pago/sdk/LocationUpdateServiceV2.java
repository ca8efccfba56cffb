/*
 * Keeps the static lastLocation filled with the device's latest position while the service lives.
 * onCreate picks one of two paths. With Google Play services it reads the fused last location,
 * builds a high-accuracy request, checks device location settings, and starts fused updates only
 * once that check succeeds. Without them it takes a last known fix from LocationManager and at
 * once starts network and GPS updates, with the service itself as listener. hasPlayServices
 * records the path so onDestroy undoes the matching registration, and bound clients reach the
 * instance through LocalBinder.
 */
package sr.pago.sdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import sr.pago.sdk.utils.Logger;

public class LocationUpdateServiceV2 extends Service implements LocationListener {
    private static final String TAG = "LocationUpdateServiceV2";

    /**
     * Read by createLocationRequest when the request is built; the last-location listener
     * overwrites it later at runtime.
     */
    public long UPDATE_INTERVAL_IN_MILLISECONDS = 30000L;
    /**
     * Computed once, during field initialization, from the starting 30000 ms; later changes to the
     * update interval never flow into it.
     */
    public long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Static, so the most recent fix outlives the service instance and is shared with any code
     * reading it. It is written from last-known lookups and from every non-null update, and stays
     * null until one of them yields a location.
     */
    public static Location lastLocation;

    private final IBinder binder = new LocalBinder();
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private LocationServiceCallbacks locationServiceCallbacks;
    /**
     * Set in onCreate and not changed afterwards; true means mFusedLocationClient is set and
     * locationManager stays null, false means the reverse.
     */
    private boolean hasPlayServices;
    LocationManager locationManager;

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service itself, so a client bound in the same process can call
         * setCallbacks, startLocationUpdates or stopLocationUpdates on it directly.
         */
        public LocationUpdateServiceV2 getService() {
            return LocationUpdateServiceV2.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance.
        return binder;
    }

    /**
     * Needed before a settings check fails with a resolvable error, or the failure listener has
     * no client to forward it to.
     */
    public void setCallbacks(LocationServiceCallbacks locationServiceCallbacks){
        this.locationServiceCallbacks = locationServiceCallbacks;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logWarning(TAG, "onCreate");

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
            Logger.logWarning(TAG,"Using G-play Services way");
            hasPlayServices=true;
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            // The listener runs later on the main thread, after onCreate has built
            // mLocationRequest below, which is why it can call setInterval on that request.
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null){
                        lastLocation = location;
                        Logger.logWarning(TAG,"LastKnownLocation -> " + " lat: " + location.getLatitude() + " -> long: " + location.getLongitude() + " -> Provider: " + location.getProvider());
                        // A known last location relaxes the interval to 1800000 ms (30 min), also
                        // in the request already built and in updates already requested with it.
                        // The fastest interval stays at 15000 ms.
                        UPDATE_INTERVAL_IN_MILLISECONDS = 1800000L;
                        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
                        // Null until startLocationUpdates has run after a successful settings
                        // check; in that case the adjusted request only takes effect when updates
                        // start.
                        if (mLocationCallback != null) {
                            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
                        }
                    }
                }
            });
            // The request must exist before checkDeviceSettings, which adds it to the settings
            // check and later passes it to requestLocationUpdates.
            createLocationRequest();
            checkDeviceSettings();

        }else {
            Logger.logWarning(TAG,"Using generic way");
            hasPlayServices=false;
            locationManager= (LocationManager) getSystemService(LOCATION_SERVICE);
            // Fall back from network to gps to passive until a last known location is found
            Location lastKnownLocation= locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastKnownLocation != null){
                lastLocation = lastKnownLocation;
            }else {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation != null){
                    lastLocation = lastKnownLocation;
                }else {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (lastKnownLocation != null){
                        lastLocation = lastKnownLocation;
                    }
                }
            }
            // Called straight away on this path, because no settings check is made without Play
            // services.
            startLocationUpdates();
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.logWarning(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and registers updates anew.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning(TAG, "onDestroy");
        // Only the registration made on the path chosen in onCreate is removed, since the other
        // path's client field is null.
        if (hasPlayServices){
            stopLocationUpdates();
        }else {
            locationManager.removeUpdates(this);
        }

    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates");
        if (hasPlayServices){

            // A batch may hold several locations; the loop logs each non-null one, and the last
            // non-null entry is what remains in lastLocation.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        return;
                    }
                    for (Location location : locationResult.getLocations())
                    {
                        if (location != null)  {
                            Logger.logWarning(TAG, "lat: " + location.getLatitude() + " -> long: " + location.getLongitude() + " -> Provider: " + location.getProvider());
                            lastLocation = location;
                        }
                    }
                }
            };

            // Request location updates
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    null);
        }else {
            // A minimum time and distance of 0 ask for every fix either provider produces. Both
            // feed onLocationChanged, so the newest fix wins whatever its provider or accuracy.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

    }

    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        // The callback is null when fused updates were never started, for example after a failed
        // settings check, so there is nothing to remove.
        if (mLocationCallback != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    protected void createLocationRequest() {
        Log.d(TAG, "createLocationRequest");
        // Built with whatever UPDATE_INTERVAL_IN_MILLISECONDS holds at call time; from onCreate
        // that is 30000 ms, with a fastest interval of 15000 ms.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void checkDeviceSettings() {
        Log.d(TAG, "checkDeviceSettings");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // The settings check asks whether the device can satisfy this specific request, high
        // accuracy included.
        builder.addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Logger.logWarning(TAG, "onSuccess");
                // Fused updates start only here, so on the Play services path only the initial
                // last-location read sets lastLocation until this check passes.
                startLocationUpdates();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.logWarning(TAG, "onFailure");
                // Only resolvable failures are forwarded, and only to a client that has set
                // callbacks. Any other failure is logged, and updates are never started.
                if (e instanceof ResolvableApiException && locationServiceCallbacks != null) {
                    // Location settings are not satisfied; the bound client may resolve them.
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    locationServiceCallbacks.requestSettings(resolvable);
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Receives fixes from both NETWORK_PROVIDER and GPS_PROVIDER on the generic path.
        if (location != null){
            Logger.logWarning(TAG, "lat: " + location.getLatitude() + " -> long: " + location.getLongitude() + " -> Provider: " + location.getProvider());
            lastLocation = location;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // These provider callbacks only log; a disabled provider leaves lastLocation at its last
        // value.
        Logger.logWarning(TAG, "onStatusChanged");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logWarning(TAG, "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logWarning(TAG, "onProviderDisabled");
    }
}
