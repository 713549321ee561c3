/*
 * Runs on the worker looper to finish a last-location lookup. A non-null location is stored on the
 * task and saved. For a null one the task tries the platform's last known location, and if that
 * also fails it reruns in fresh-update mode.
 */
package app.weather;

import android.location.Location;

class DeliverLocationRunnable implements Runnable {
    final LocationSuccessListener listener;
    final Location location;

    DeliverLocationRunnable(LocationSuccessListener locationSuccessListener,
            Location location) {
        listener = locationSuccessListener;
        this.location = location;
    }

    @Override
    public void run() {
        if (location != null) {
            listener.task.location = location;
            listener.task.saveLocation(location, listener.reference);
        } else {
            if (!listener.task.tryLastKnownLocation(listener.reference)) {
                // no last known location either: run again requesting fresh updates
                listener.task.useFallback = true;
                // Runs the whole task synchronously on this worker thread; with useFallback set,
                // it skips the last-location shortcut.
                listener.task.run();
            }
        }
    }
}
