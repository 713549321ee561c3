/*
 * Receives the fused provider's last-location result, which may be null, and forwards it to the
 * worker looper as a DeliverLocationRunnable.
 */
package app.weather;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnSuccessListener;
import com.zalrevio.SettingsManager;

import java.lang.ref.WeakReference;

class LocationSuccessListener implements OnSuccessListener<Location> {
    final WeatherLocationTask task;
    final WeakReference<Context> reference;

    LocationSuccessListener(WeatherLocationTask task, WeakReference<Context> reference) {
        this.task = task;
        this.reference = reference;
    }

    @Override
    public void onSuccess(@Nullable Location location) {
        // A null location is forwarded as well, so DeliverLocationRunnable can choose the fallback
        // path.
        deliverLocation(location);
    }

    public void deliverLocation(final Location location) {
        // Once the task is in fallback mode, a late result is dropped so that it is not saved on
        // top of the fresh-update path.
        if (!task.useFallback) {
            // hand over to the worker looper, saveLocation must run there
            new Handler(SettingsManager.getWorkerLooper()).post(
                    new DeliverLocationRunnable(LocationSuccessListener.this, location));
        }
    }
}
