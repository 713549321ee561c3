/*
 * Finds the device location, turns it into a display name by reverse geocoding, stores latitude,
 * longitude and name in preferences and posts them to the location live data. run() first checks
 * permissions. It then either asks for a last known location (from the fused provider when Play
 * services is present, else from the platform passive provider) or, in fallback mode or when that
 * lookup fails, starts both fused and platform updates and polls every 200 ms for up to 90 s. The
 * listeners share results with the task through the volatile gotLocation and ready flags, their
 * lastLocation fields and the location field. ready can also be set from an app-wide live data
 * that is observed on the main thread until run() finishes. Status codes 3, 4 and 2 are posted to
 * the weather status live data as run() moves between paths, and saveLocation expects the thread
 * named main-worker.
 */
package app.weather;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zalrevio.BooleanResourceIds;
import com.zalrevio.MainHandler;
import com.zalrevio.RequestPermissionActivity;
import com.zalrevio.SettingsManager;
import com.zalrevio.StringIds;
import com.zalrevio.WallpaperUtils;
import com.zalrevio.weather.LocationResolutionActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.List;

import app.weather.Geocoders.GoogleGeocoder;
import app.weather.Geocoders.OsmGeocoder;
import app.weather.LocationModels.LocationData;

/**
 * Task to get current location.
 */
public class WeatherLocationTask implements Runnable {
    private static final String TAG = "GetLocationForWeatherT.";
    /**
     * Upper bound in milliseconds for the polling loop in run(). 90000 / 200 gives at most 450
     * polls before giving up.
     */
    private static final long MAX_LAST_KNOWN_LOCATION_WAIT_TIME = 90000;
    /**
     * Interval in milliseconds for both fused and platform update requests; the fused fastest
     * interval below is a third of it, 10000 ms.
     */
    private static final long UPDATE_INTERVAL = 30000;
    private static final long FASTEST_INTERVAL = UPDATE_INTERVAL / 3;
    /**
     * Sleep per poll iteration in run(), in milliseconds; the same value is added to the elapsed
     * time on each pass.
     */
    private static final long GOOGLE_API_RESPONSE_WAIT_TIME = 200;
    private final static int SMALL_DISTANCE_TO_UPDATE = 10; // meters
    /**
     * Wall-clock milliseconds of the last permission-activity launch by this task; 0 means none
     * has been started yet.
     */
    private long lastRequestTime = 0;
    /**
     * When set, skip the last known location shortcut and
     * request fresh location updates.
     */
    boolean useFallback;
    /**
     * Whether to show a toast and the location settings
     * resolution screen on failure.
     */
    private boolean notifyUser;
    /**
     * Set by either listener when a usable fix arrives, and also by the fused settings failure
     * path. run() polls it from the worker thread while the writers run on the main looper, hence
     * volatile.
     */
    private volatile boolean gotLocation;
    /**
     * Set from the ready live data or by the settings failure paths. It ends the polling loop in
     * run() early, even when no location arrived.
     */
    private volatile boolean ready;
    /**
     * Result shared with DeliverLocationRunnable and tryLastKnownLocation; run() reads it after
     * polling to decide whether to post status 2.
     */
    Location location;
    /**
     * Held only while observed, so detachLiveData can remove the observer; it is assigned on the
     * main thread.
     */
    private MutableLiveData readyLiveData;
    /**
     * Copies each non-null Boolean from the ready live data into ready, then posts null back. The
     * null is ignored here, so each true value is acted on once.
     */
    private final Observer observer = new Observer() {
        @Override
        public void onChanged(@Nullable Object o) {
            handleReady((Boolean) o);
        }

        public void handleReady(Boolean isReady) {
            if (isReady != null) {
                ready = isReady;
                if (readyLiveData != null) {
                    readyLiveData.postValue(null);
                }
            }
        }
    };

    /**
     * fallback starts the task in fresh-update mode. notify controls the toast and resolution
     * screen in the resolution-required settings failure.
     */
    WeatherLocationTask(boolean fallback, boolean notify) {
        useFallback = fallback;
        notifyUser = notify;
    }

    /**
     * Resolves a display name for the location using the built-in Android Geocoder,
     * then the Google geocoder, then the OSM geocoder.
     */
    @NonNull
    private String resolveAddressName(Location location, WeakReference<Context> contextRef) {
        List<Address> addresses = null;
        try {
            if (Geocoder.isPresent()) {
                // Asks for one result. An exception or empty result leaves addresses null or
                // empty, so the next geocoder is tried.
                addresses = new Geocoder(contextRef.get(),
                        WallpaperUtils.getAppLocale()).getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
            }
        } catch (Exception e) {
            Log.w(TAG, "Android geocoder error");
        }
        try {
            if (addresses == null || addresses.isEmpty()) {
                Log.e(TAG, "Android geocoder is not present " +
                        "or got empty result, try Google geocoder");
                addresses = GoogleGeocoder.reverseGeocode(location.getLatitude(),
                        location.getLongitude(), 1);
            }
        } catch (Exception e){
            Log.w(TAG, "External Google geocoder error");
        }
        if (addresses == null || addresses.isEmpty()) {
            Log.e(TAG, "Error getting addresses from internal and Google geocoders, try OSM");
            // OSM is the last source and is not wrapped in a try, so an exception from it
            // propagates to the caller of saveLocation.
            addresses = OsmGeocoder.getInstance().reverseGeocode(
                    location.getLatitude(), location.getLongitude());
        }
        // Builds "city, region" and drops the region when it equals the city, ignoring case; the
        // country name is used only when both are absent. Example: locality Springfield with admin
        // area Illinois gives "Springfield, Illinois"; locality and admin area both Berlin give
        // "Berlin".
        String name = "";
        if (addresses != null && addresses.size() > 0) {
            final Address address = addresses.get(0);
            String city = address.getLocality();
            if (city != null) {
                name = city;
            }
            String region = address.getAdminArea();
            if (region != null && !region.equalsIgnoreCase(city)) {
                if (!name.isEmpty()) {
                    name += ", ";
                }
                name += region;
            }
            if (name.isEmpty()) {
                String country = address.getCountryName();
                if (country != null) {
                    name = country;
                }
            }
            if (name.isEmpty()) {
                Log.e(TAG, "Addresses list got from OSM but it is empty");
            }
        } else {
            Log.e(TAG, "Addresses list is empty");
        }
        // Any path that produced no name ends with the localized unavailable string instead.
        if (name.isEmpty()) {
            name = contextRef.get().getString(StringIds.locationNameUnavailable);
        }
        return name;
    }

    /**
     * Stops observing and drops the reference; it must run on the main thread, which detachOnMain
     * ensures. A second call does nothing because of the null check.
     */
    private void detachLiveData() {
        if (readyLiveData != null) {
            readyLiveData.removeObserver(observer);
            readyLiveData = null;
        }
    }

    /**
     * The message is dropped when no launcher callbacks are registered.
     */
    private void showToast(String msg) {
        SettingsManager.LauncherCallbacks callbacks =
                SettingsManager.getLauncherCallbacks();
        if (callbacks != null) {
            callbacks.showToast(msg, true);
        }
    }

    /**
     * Drives the fused provider in fresh-update mode. It checks location settings, registers for
     * updates on the main looper, and hands the first valid fix back through lastLocation and the
     * outer gotLocation flag. On a settings failure it may instead restore the last saved
     * coordinates from preferences.
     */
    private class GoogleLocationCallback extends LocationCallback {
        Location lastLocation;
        FusedLocationProviderClient locationClient;
        /**
         * True from requestLocationUpdates until removal; registration and removal both read it
         * under this object's monitor.
         */
        boolean gettingLocation;

        /**
         * Rebuilds a Location from the latitude and longitude strings that saveLocation stored,
         * restoring only coordinates. Returns false when either string is missing or preferences
         * are unavailable.
         */
        private boolean loadSavedLocation() {
            SharedPreferences prefs = SettingsManager.getPrefs();
            if (prefs == null) {
                return false;
            }
            String lat = prefs.getString("latitude", "");
            String lng = prefs.getString("longitude", "");
            if (!lat.isEmpty() && !lng.isEmpty()) {
                lastLocation = new Location("last_saved");
                lastLocation.setLatitude(Double.parseDouble(lat));
                lastLocation.setLongitude(Double.parseDouble(lng));
                return true;
            }
            return false;
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Uses the newest fix in the batch. Updates are removed after the first non-null fix,
            // whether or not it turns out valid.
            Location location = locationResult.getLastLocation();
            if (location != null) {
                removeLocationCallback();
                // A fix with zero altitude, latitude, longitude and bearing is treated as invalid
                // and reported by toast. gotLocation stays false, so run() keeps polling for the
                // platform listener or until its time limit.
                if (location.getAltitude() == 0 && location.getLatitude() == 0 && location.getLongitude() == 0
                        && location.getBearing() == 0f) {
                    SettingsManager mgr = SettingsManager.peekInstance();
                    if (mgr == null) {
                        return;
                    }
                    WeakReference<Context> context = new WeakReference<>(mgr.getContext());
                    String errorString = context.get().getString(StringIds.invalidLocation);
                    Log.e(TAG, "GoogleLocationUpdates: " + errorString);
                    showToast(errorString);
                } else {
                    Log.i(TAG, "GoogleLocationUpdates onLocationResult OK! " + location);
                    lastLocation = location;
                    gotLocation = true;
                }
            } else {
                Log.e(TAG, "GoogleLocationUpdates onLocationResult is null");
            }
        }

        Location getLastLocation() {
            return lastLocation;
        }

        /**
         * Only unregisters while a request is active. gettingLocation is cleared at once (and again
         * when the removal task completes), so a settings check that answers later registers
         * nothing.
         */
        synchronized void removeLocationCallback() {
            if (locationClient != null && gettingLocation) {
                gettingLocation = false;
                locationClient.removeLocationUpdates(this).addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        gettingLocation = false;
                    }
                });
            }
        }

        void requestLocationUpdates() {
            SettingsManager mgr = SettingsManager.peekInstance();
            if (mgr == null) {
                return;
            }
            WeakReference<Context> context = new WeakReference<>(mgr.getContext());
            // Marked before the async settings check. removeLocationCallback may then try to
            // unregister a callback that was never registered; the check then registers nothing.
            gettingLocation = true;
            // Low-power priority, 30 s interval and 10 s fastest interval; the same request is
            // used for the settings check and for registration.
            final LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(UPDATE_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();
            SettingsClient settingsClient = LocationServices.getSettingsClient(context.get());
            // Kept in the field so that removeLocationCallback unregisters through the same
            // client.
            locationClient = LocationServices.getFusedLocationProviderClient(context.get());
            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                            // NOTE: this runs only after the location settings check succeeded
                            synchronized (GoogleLocationCallback.this) {
                                // The lock pairs with the synchronized removeLocationCallback, so
                                // registration and removal cannot interleave.
                                if (gettingLocation) {
                                    locationClient.requestLocationUpdates(locationRequest,
                                            GoogleLocationCallback.this, Looper.getMainLooper());
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "onFailure: Google location API is not available: " +
                                    e.getLocalizedMessage());
                            // Acts only if no fix has arrived yet. It sets the outer gotLocation
                            // with lastLocation cleared, so run()'s next poll falls through to the
                            // platform listener's location, or keeps polling when that is null
                            // too. When loadSavedLocation succeeds, the restored location is
                            // picked up and saved instead.
                            if (!gotLocation) {
                                lastLocation = null;
                                outerTask().gotLocation = true;
                                String errorString;
                                // A failure that is not an ApiException matches no case below.
                                int statusCode = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
                                // Any other code, including -1, only leaves gotLocation set with a
                                // null lastLocation; run() then relies on the platform listener or
                                // its timeout.
                                switch (statusCode) {
                                    // Example with notifyUser false: if a saved location loads,
                                    // the next poll saves it; if none is saved, ready is set and
                                    // polling stops. With notifyUser true, a toast is shown, ready
                                    // is set and LocationResolutionActivity is started with the
                                    // resolution PendingIntent.
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                                        errorString = context.get().getString(StringIds.locationSettingsRequired);
                                        Log.e(TAG, errorString);
                                        if (notifyUser) {
                                            showToast(errorString);
                                        }
                                        // try to load location from prefs silently
                                        if (!notifyUser && loadSavedLocation()) {
                                            break;
                                        }
                                        ready = true;
                                        // only open the resolution screen when the user should be notified
                                        if (!notifyUser) {
                                            break;
                                        }
                                        try {
                                            // The cast fails for an exception that is not
                                            // resolvable; the catch below only logs it.
                                            ResolvableApiException re = (ResolvableApiException) e;
                                            PendingIntent resolution = re.getResolution();
                                            // NEW_TASK is required when starting an activity from
                                            // a non-activity context; NO_HISTORY keeps the screen
                                            // out of the back stack.
                                            context.get().startActivity(new Intent(
                                                    context.get(), LocationResolutionActivity.class)
                                                    .putExtra("resolution", resolution)
                                                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                                            | Intent.FLAG_ACTIVITY_NEW_TASK));
                                        } catch (Exception sendEx) {
                                            Log.e(TAG, "PendingIntent unable to execute request.");
                                        }
                                        break;
                                    }
                                    // The user cannot fix these settings, so polling stops and the
                                    // toast is shown whatever notifyUser is.
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                                        ready = true;
                                        errorString = context.get().getString(StringIds.locationSettingsUnavailable);
                                        Log.e(TAG, errorString);
                                        showToast(errorString);
                                        break;
                                    }
                                }
                            }
                        }
                    });
        }

        /**
         * Gives the anonymous failure listener a named path to the enclosing task's gotLocation
         * field.
         */
        final WeatherLocationTask outerTask() {
            return WeatherLocationTask.this;
        }
    }

    /**
     * Platform LocationManager counterpart that runs alongside the fused callback in fresh-update
     * mode. It registers for network and GPS updates on the main looper and reports the first
     * valid fix the same way.
     */
    private class AndroidLocationListener implements LocationListener {
        Location lastLocation;
        LocationManager locationManager;
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        boolean providersFound = false;

        Location getLastLocation() {
            return lastLocation;
        }

        /**
         * Does nothing when startUpdates never obtained a manager; run() calls it unconditionally
         * after polling.
         */
        void stopUpdates() {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }

        @SuppressLint("MissingPermission")
        void startUpdates() {
            try {
                SettingsManager mgr = SettingsManager.peekInstance();
                if (mgr == null) {
                    return;
                }
                WeakReference<Context> context = new WeakReference<>(mgr.getContext());
                locationManager = (LocationManager) context.get().getSystemService(
                        Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    Log.e(TAG,"LocationManager is not available");
                    return;
                }
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // Nothing is registered when both providers are disabled, which leaves only the
                // fused callback or the timeout.
                if (gpsEnabled || networkEnabled) {
                    providersFound = true;
                    if (networkEnabled) {
                        // run() has already checked these permissions; if they are missing here,
                        // the method returns before either provider is registered.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                ContextCompat.checkSelfPermission(context.get(),
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(context.get(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {
                            requestLocationPermission(context.get());
                            Log.e(TAG, "permissions for check location missed");
                            return;
                        }
                        // Both providers may register this same listener; the first non-null fix
                        // from either stops all its updates.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                UPDATE_INTERVAL, SMALL_DISTANCE_TO_UPDATE, this,
                                Looper.getMainLooper()
                        );
                    }
                    if (gpsEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                UPDATE_INTERVAL, SMALL_DISTANCE_TO_UPDATE, this,
                                Looper.getMainLooper()
                        );
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a SecurityException when permission is missing, is only
                // logged, and the task then waits out its timeout.
                Log.e(TAG, "" + e);
            }
        }

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                // Updates stop on the first non-null fix, even an invalid one. The all-zero check
                // below mirrors the fused callback but shows no toast.
                stopUpdates();
                if (loc.getAltitude() == 0 && loc.getLatitude() == 0 && loc.getLongitude() == 0
                    && loc.getBearing() == 0f) {
                    SettingsManager mgr = SettingsManager.peekInstance();
                    if (mgr == null) {
                        return;
                    }
                    WeakReference<Context> context = new WeakReference<>(mgr.getContext());
                    String errorString = context.get().getString(StringIds.invalidLocation);
                    Log.e(TAG, "AndroidSystemLocationUpdates: " + errorString);
                } else {
                    Log.i(TAG, "AndroidSystemLocationUpdates onLocationResult OK! " + loc);
                    lastLocation = loc;
                    gotLocation = true;
                }
            } else {
                Log.e(TAG, "AndroidSystemLocationUpdates onLocationResult is null");
            }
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
    }

    /**
     * Save location in shared prefs for use in weather later and
     * publish it to the live data.
     * Must be called on the "main-worker" thread.
     */
    final void saveLocation(final Location location, WeakReference<Context> context) {
        String name;
        // Geocoding happens only on the worker thread. On any other thread a debug build throws,
        // and a release build saves the coordinates with an empty name.
        if (Thread.currentThread().getName().equals("main-worker")) {
            name = resolveAddressName(location, context);
        } else {
            Log.wtf(TAG, "Not a worker thread!");
            // fail hard in a debug build
            if (context.get().getResources().getBoolean(BooleanResourceIds.debugBuild)) {
                throw new RuntimeException("Not a worker thread!");
            }
            name = "";
        }
        // Coordinates are stored as decimal strings, the form that loadSavedLocation parses back
        // with Double.parseDouble.
        final String lat = String.valueOf(location.getLatitude());
        final String lng = String.valueOf(location.getLongitude());
        if (lat.isEmpty() || lng.isEmpty()) {
            Log.e(TAG, "Error extracting coordinates from location");
            return;
        }
        SettingsManager mgr = SettingsManager.peekInstance();
        if (mgr == null) {
            return;
        }
        SettingsManager.putStringPref("latitude", lat);
        SettingsManager.putStringPref("longitude", lng);
        SettingsManager.putStringPref("titleLocationName", name);
        Log.i(TAG, "Location data (auto) saved: " + name);
        // The three preference keys and this post carry the same values; postValue delivers to
        // observers on the main thread later.
        mgr.getLocationLiveData().postValue(new LocationData(lat, lng, name));
    }

    /**
     * Get last known location if we passed permission checks,
     * save it and return true if successful.
     */
    @SuppressLint("MissingPermission")
    final boolean tryLastKnownLocation(WeakReference<Context> context) {
        LocationManager lm = (LocationManager)
                context.get().getSystemService(Context.LOCATION_SERVICE);
        // Without either location permission, it starts the permission flow and reports failure;
        // DeliverLocationRunnable then reruns the task in fallback mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context.get(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context.get(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(context.get());
            Log.e(TAG, "permissions for check location missed");
            return false;
        }
        // The passive provider returns a cached fix without starting a new measurement. The result
        // also overwrites the location field, so a null lookup clears it.
        location = (lm == null ? null : lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
        if (location != null) {
            saveLocation(location, context);
            return true;
        }
        return false;
    }

    /**
     * Start an activity to allow user to set location runtime permission.
     */
    public void requestLocationPermission(Context mContext) {
        if (mContext == null) {
            return;
        }
        SettingsManager mgr = SettingsManager.peekInstance();
        if (mgr == null) {
            return;
        }
        SharedPreferences prefs = SettingsManager.getPrefs();
        if (prefs == null) {
            return;
        }
        // A stored opt-out suppresses every further prompt.
        if (prefs.getBoolean("pref_withdrawPermissionRequest", false)) {
            Log.e(TAG, "User does not want to grant permissions");
            return;
        }
        // No prompt is started while the searching live data has observers.
        if (mgr.getSearchingLiveData().hasObservers()) {
            return;
        }
        final WeakReference<Context> contextRef = new WeakReference<>(mContext);
        // Requests are throttled to one per 10 seconds. After a short delay the
        // permission activity is started unless the system permission dialog is
        // already on top.
        if (lastRequestTime == 0 || System.currentTimeMillis() > (lastRequestTime + 10000)) {
            lastRequestTime = System.currentTimeMillis();
            // A separate thread keeps the 1.5 s delay off the caller. The context is held weakly,
            // so if it is collected during the delay nothing is launched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ignored) {}
                    Context context = contextRef.get();
                    if (context == null) {
                        return;
                    }
                    try {
                        ActivityManager am = (ActivityManager) context.getSystemService(
                                Context.ACTIVITY_SERVICE);
                        ComponentName componentInfo;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            // Only the top activity of the first task is inspected; any error here
                            // is logged and the launch goes ahead.
                            componentInfo = am.getRunningTasks(1).get(0).topActivity;
                        } else {
                            componentInfo = am.getAppTasks().get(0).getTaskInfo().topActivity;
                        }
                        if (componentInfo.getClassName().contains("GrantPermissionsActivity")) {
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Error while detect top activity name: ", ex);
                    }
                    Intent intent = new Intent(context,
                            RequestPermissionActivity.class);
                    // NEW_TASK is needed because the context is not necessarily an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }).start();
        }
    }

    /**
     * Run location update request on worker thread.
     */
    @Override
    public void run() {
        // Without a SettingsManager instance, nothing happens and no status is posted.
        SettingsManager mgr = SettingsManager.peekInstance();
        if (mgr == null) {
            return;
        }
        final WeakReference<Context> context = new WeakReference<>(mgr.getContext());
        // With both permissions missing, it prompts and returns before any status is posted or the
        // live data is observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(context.get(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context.get(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission(context.get());
            Log.e(TAG, "permissions for check location missed");
            return;
        }
        // This one check chooses between fused and platform sources for both the last-location
        // lookup and fresh updates.
        final boolean hasGooglePlayServices = (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context.get()) == ConnectionResult.SUCCESS);
        // ready is reset before the observer is attached. If the live data still holds true,
        // attaching delivers it and ends polling at once.
        ready = false;
        // observe the ready live data on the main thread
        new MainHandler().execute(new Runnable() {
            @Override
            public void run() {
                SettingsManager mgr = SettingsManager.peekInstance();
                if (mgr == null) {
                    return;
                }
                readyLiveData = mgr.getReadyLiveData();
                readyLiveData.observeForever(observer);
            }
        });
        // Cleared per run, so a flag left over from an earlier run cannot end this loop.
        gotLocation = false;
        if (!useFallback) {
            // Publishes a status code to the weather status live data: 3 is the last-known path and 4
            // the fresh-update path. 2 is published when no location was found.
            mgr.getWeatherStatusLiveData().postValue(3);
            // If Google Play services available get last known location from there,
            // otherwise try Android version.
            if (hasGooglePlayServices) {
                // The fused lookup is asynchronous. run() returns at once and
                // LocationSuccessListener continues on the worker looper, so the ready observer is
                // detached without being used on this path.
                requestLastLocation(context);
                detachOnMain();
                return;
            } else if (tryLastKnownLocation(context)) {
                detachOnMain();
                return;
            }
        }
        // Reached in fallback mode, or when the platform lookup found nothing.
        mgr.getWeatherStatusLiveData().postValue(4);
        // request fresh updates and poll until a location arrives,
        // the task is marked ready or the time runs out
        long elapsedTime = 0;
        // Null without Play services; the later uses check hasGooglePlayServices or null first.
        final GoogleLocationCallback googleLocCallback =
                (hasGooglePlayServices ? new GoogleLocationCallback() : null);
        if (googleLocCallback != null) {
            googleLocCallback.requestLocationUpdates();
        }
        final AndroidLocationListener androidLocListener = new AndroidLocationListener();
        androidLocListener.startUpdates();
        // Exit order on each pass: ready before sleeping, a collected context after sleeping, then
        // a saved location; otherwise it ends after 450 passes.
        while (elapsedTime < MAX_LAST_KNOWN_LOCATION_WAIT_TIME) {
            if (ready) {
                break;
            }
            try {
                Thread.sleep(GOOGLE_API_RESPONSE_WAIT_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (context.get() == null) {
                break;
            }
            // Prefers the fused result and falls back to the platform one. After a settings
            // failure gotLocation can be true with neither set, and polling continues.
            if (gotLocation) {
                if (hasGooglePlayServices) {
                    location = googleLocCallback.getLastLocation();
                }
                if (location == null) {
                    location = androidLocListener.getLastLocation();
                }
                if (location != null) {
                    // saveLocation runs on this thread, so the name is geocoded only when run()
                    // executes on the main-worker thread.
                    saveLocation(location, context);
                    break;
                }
            }
            elapsedTime += GOOGLE_API_RESPONSE_WAIT_TIME;
        }
        // Both sources are unregistered, whatever ended the loop.
        if (googleLocCallback != null) {
            googleLocCallback.removeLocationCallback();
        }
        androidLocListener.stopUpdates();
        // Status 2 is posted only when no location is held and the context is still alive.
        if (location == null && context.get() != null) {
            mgr.getWeatherStatusLiveData().postValue(2);
        }
        // go to main and detach liveData observer
        detachOnMain();
    }

    /**
     * Removes the observer from the live data on the main thread.
     */
    private void detachOnMain() {
        // LiveData observers must be removed on the main thread, so the call runs inline there and
        // is posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            detachLiveData();
        } else {
            new MainHandler().execute(new Runnable() {
                @Override
                public void run() {
                    detachLiveData();
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLastLocation(WeakReference<Context> context) {
        // Play services answers asynchronously. When no cached fix exists the listener receives
        // null, and DeliverLocationRunnable takes the fallback path.
        LocationServices.getFusedLocationProviderClient(context.get()).getLastLocation().addOnSuccessListener(new LocationSuccessListener(this, context));
    }
}
