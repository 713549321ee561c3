/*
 * Coordinates one weather check across the main and worker threads as a process-wide singleton.
 * checkWeather stops when the ready LiveData already has observers or the device is offline.
 * Otherwise it attaches forever-observers to the status and location LiveData on the main thread,
 * then either queues a location task or falls back to saved coordinates. Coordinates, whether from
 * a location result or from preferences, end in fetchWeather, which queues a WeatherValidatorTask
 * on the worker looper. The status observer records each status, detaches both observers once
 * status 0 arrives, and routes status 2 to the saved-location paths.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zalrevio.MainHandler;
import com.zalrevio.SettingsManager;
import com.zalrevio.StringIds;

import app.weather.LocationModels.LocationData;

import java.lang.ref.WeakReference;

public class WeatherChecker {
   /**
    * Created lazily under lock by getInstance and never reset; release only detaches the
    * observers.
    */
   private static WeatherChecker instance;
   private static final Object lock = new Object();
   private final String logTag;
   private boolean forceRefresh;
   /**
    * The last value seen by the status observer; it is 1 before any status arrives.
    */
   private int status;
   /**
    * Coordinates kept as strings, where empty means none is known. A location result or saved
    * preferences overwrite them.
    */
   private String latitude;
   private String longitude;
   private boolean showErrors;
   private boolean useDeviceLocation;
   private WeatherLocationTask locationTask;
   private final Handler workerHandler;
   /**
    * Non-null only while weatherObserver is attached; observeWeather and detachObservers keep the
    * two in step.
    */
   private MutableLiveData weatherLiveData;
   private final Observer weatherObserver;
   private MutableLiveData locationLiveData;
   private final Observer locationObserver;

   public static WeatherChecker getInstance() {
      synchronized(lock) {
         if (instance == null) {
            instance = new WeatherChecker();
         }

         return instance;
      }
   }

   private WeatherChecker() {
      this.logTag = "WeatherChecker";
      this.status = 1;
      this.latitude = "";
      this.longitude = "";
      this.showErrors = false;
      this.useDeviceLocation = false;
      this.locationTask = null;
      // One handler for the location task, so removeCallbacks finds what an earlier call queued.
      this.workerHandler = new Handler(SettingsManager.getWorkerLooper());
      this.weatherLiveData = null;
      this.weatherObserver = new Observer() {
         @Override
         public void onChanged(Object value) {
            this.handleStatus((Integer) value);
         }

         public void handleStatus(Integer newStatus) {
            if (newStatus != null) {
               // Posting null resets the LiveData. The null check above makes that reset do
               // nothing when it comes back through this observer.
               if (WeatherChecker.this.weatherLiveData != null) {
                  WeatherChecker.this.weatherLiveData.postValue(null);
               }

               WeatherChecker.this.setStatus(newStatus);
               int code = newStatus;
               // Status 0 leads to detaching, status 2 to the location fallback, and any other
               // value is only recorded.
               if (code != 0) {
                  if (code != 2) {
                     return;
                  }

                  if (WeatherChecker.this.useDeviceLocation) {
                     WeatherChecker.this.showLocationError();
                  } else {
                     WeatherChecker.this.handleNoLocation();
                  }
               } else {
                  (new Handler(SettingsManager.getWorkerLooper())).post(new Runnable() {
                     @Override
                     public void run() {
                        try {
                           Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }

                        (new MainHandler()).execute(new Runnable() {
                           @Override
                           public void run() {
                              WeatherChecker.this.detachObservers();
                           }
                        });
                     }
                  });
               }

            }
         }
      };
      this.locationLiveData = null;
      this.locationObserver = new Observer() {
         @Override
         public void onChanged(Object value) {
            this.handleLocation((LocationData) value);
         }

         public void handleLocation(LocationData data) {
            if (data != null) {
               // The result is handled first and the LiveData cleared after; the null reset is
               // ignored by the check above.
               WeatherChecker.this.onLocationResult(data);
               if (WeatherChecker.this.locationLiveData != null) {
                  WeatherChecker.this.locationLiveData.postValue(null);
               }

            }
         }
      };
   }

   private void showToast(String message) {
      SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
      if (cb != null) {
         cb.showToast(message, true);
      }

   }

   /**
    * When both saved values exist, this also starts fetchWeather, so callers use the return value
    * only to decide whether to fall back further.
    */
   private boolean loadSavedLocation(SharedPreferences prefs) {
      this.latitude = prefs.getString("latitude", "");
      this.longitude = prefs.getString("longitude", "");
      if (!this.latitude.isEmpty() && !this.longitude.isEmpty()) {
         this.fetchWeather();
         return true;
      } else {
         return false;
      }
   }

   private boolean isOnline(WeakReference<Context> ctxRef) {
      try {
         // getActiveNetworkInfo returns null when there is no network. The resulting exception,
         // like one from a collected context, is read as offline.
         NetworkInfo networkInfo = ((ConnectivityManager) ctxRef.get().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
         return networkInfo.isConnectedOrConnecting();
      } catch (Exception e) {
         return false;
      }
   }

   private void handleNoLocation() {
      SharedPreferences prefs = SettingsManager.getPrefs();
      // Without preferences nothing happens. With preferences but no saved coordinates, the saved
      // location name is cleared and the launcher is asked to update at once.
      if (prefs != null && !this.loadSavedLocation(prefs)) {
         SettingsManager.putStringPref("locationName", "");
         this.updateWeatherNow();
      }

   }

   /**
    * Both references are nulled so that the observe methods attach again on the next check.
    */
   private void detachObservers() {
      if (this.weatherLiveData != null) {
         this.weatherLiveData.removeObserver(this.weatherObserver);
         this.weatherLiveData = null;
      }

      if (this.locationLiveData != null) {
         this.locationLiveData.removeObserver(this.locationObserver);
         this.locationLiveData = null;
      }

   }

   /**
    * Attaches only once: a non-null reference means the observer is already in place.
    */
   private void observeLocation() {
      if (this.locationLiveData == null) {
         SettingsManager manager = SettingsManager.peekInstance();
         if (manager != null) {
            this.locationLiveData = manager.getLocationLiveData();
            this.locationLiveData.observeForever(this.locationObserver);
         }
      }

   }

   private void observeWeather() {
      if (this.weatherLiveData == null) {
         SettingsManager manager = SettingsManager.peekInstance();
         if (manager != null) {
            this.weatherLiveData = manager.getWeatherStatusLiveData();
            this.weatherLiveData.observeForever(this.weatherObserver);
         }
      }

   }

   /**
    * With showErrors off, saved coordinates are used silently, and a toast appears only when none
    * exist. With it on, a toast appears either way and mentions the saved location when one is
    * used. The flag is then cleared, so later failures stay quiet until the next checkWeather.
    */
   private void showLocationError() {
      SettingsManager manager = SettingsManager.peekInstance();
      if (manager != null) {
         WeakReference<Context> refCtx = new WeakReference<>(manager.getContext());
         String errorMsg = refCtx.get().getString(StringIds.locationErrorTitle) + ": \n\n" + refCtx.get().getString(StringIds.locationUnavailable);
         SharedPreferences prefs = SettingsManager.getPrefs();
         if (prefs != null) {
            if (!this.showErrors) {
               if (!this.loadSavedLocation(prefs)) {
                  this.showToast(errorMsg);
               } else {
                  return;
               }
            } else {
               if (this.loadSavedLocation(prefs)) {
                  this.showToast(errorMsg + "\n\n" + refCtx.get().getString(StringIds.usingSavedLocation));
                  Log.e("WeatherChecker", "Previously specified location will be used");
               } else {
                  this.showToast(errorMsg);
               }

               this.showErrors = false;
            }

            Log.e("WeatherChecker", "Unable to get location");
         }

      }
   }

   private void updateWeatherNow() {
      SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
      if (cb != null) {
         cb.updateWeatherNow();
      }

   }

   private void fetchWeather() {
      SettingsManager manager = SettingsManager.peekInstance();
      if (manager != null) {
         SharedPreferences prefs = SettingsManager.getPrefs();
         if (prefs != null) {
            // The cached value counts as expired once more than 8 hours (28,800,000 ms) have
            // passed since its timestamp; a missing timestamp reads as 0 and so is always expired.
            boolean expired = System.currentTimeMillis() > prefs.getLong("valueString1Timestamp", 0L) + 28800000L;
            // The != between the two emptiness tests acts as an exclusive or. Only one of PData
            // and valueString1 being empty counts as missing; both empty or both present do not.
            boolean missing = prefs.getString("PData", "").isEmpty() != prefs.getString("valueString1", "").isEmpty();
            Handler handler = new Handler(SettingsManager.getWorkerLooper());
            WeatherValidatorTask task = new WeatherValidatorTask(this.latitude, this.longitude, this.forceRefresh, expired || missing);
            handler.removeCallbacks(task);
            handler.post(task);
         }

      }
   }

   public void setStatus(int newStatus) {
      this.status = newStatus;
   }

   public void checkWeather(long lastUpdateTime, long startUpTime, boolean showErrors, boolean useDeviceLocation, boolean checkLocation, boolean forceRefresh, boolean manual) {
      // Both flags are stored before any early return, so they persist even when this check stops.
      this.showErrors = showErrors;
      this.useDeviceLocation = useDeviceLocation;
      SettingsManager manager = SettingsManager.peekInstance();
      if (manager != null) {
         MutableLiveData readyLiveData = manager.getReadyLiveData();
         // A ready LiveData that already has observers ends the check. For an automatic check that
         // shows errors, true is posted to it first.
         if (readyLiveData.hasObservers()) {
            if (showErrors && !manual) {
               readyLiveData.postValue(true);
            }

            return;
         }

         WeakReference<Context> refCtx = new WeakReference<>(manager.getContext());
         if (!this.isOnline(refCtx)) {
            Log.e("WeatherChecker", "Weather info check cancelled. The device is offline.");
            if (this.showErrors) {
               this.showToast(refCtx.get().getString(StringIds.deviceOffline));
            }

            return;
         }

         // Stored only for checks that get past the online test; fetchWeather reads it later.
         this.forceRefresh = forceRefresh;

         try {
            (new MainHandler()).execute(new Runnable() {
               @Override
               public void run() {
                  WeatherChecker.this.observeWeather();
                  WeatherChecker.this.observeLocation();
               }
            });
         } catch (Exception e) {
            Log.e("WeatherChecker", "Error while set LiveData", e);
            return;
         }

         if (useDeviceLocation) {
            // The task is created once and reused, so the fallback and error flags from the first
            // device-location check stay with it on later calls.
            boolean useFallback = checkLocation || showErrors;
            if (this.locationTask == null) {
               this.locationTask = new WeatherLocationTask(useFallback, this.showErrors);
            }

            this.workerHandler.removeCallbacks(this.locationTask);
            this.workerHandler.post(this.locationTask);
         } else {
            this.handleNoLocation();
         }
      }

   }

   public void onLocationResult(LocationData data) {
      String lat = data.getLatitude();
      String lng = data.getLongitude();
      // Both coordinates must be non-empty; otherwise the previous ones stay and nothing is
      // fetched.
      if (!lat.isEmpty() && !lng.isEmpty()) {
         this.latitude = lat;
         this.longitude = lng;
         this.fetchWeather();
      } else {
         Log.e("WeatherChecker", "Error extracting coordinates from location");
      }

   }

   public int getStatus() {
      return this.status;
   }

   /**
    * Detaches both observers; the next checkWeather attaches them again.
    */
   public void release() {
      this.detachObservers();
   }
}
