package app.iconpack;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each task on the thread of the given looper.
 */
public class BackgroundTask implements Executor {

    private final Handler handler;

    public BackgroundTask(Looper looper) {
        // Tasks run on whichever thread owns the given looper. Passing the main looper runs them
        // on the UI thread.
        handler = new Handler(looper);
    }

    @Override
    public void execute(Runnable runnable) {
        // post always queues the task, so it runs later on the looper's thread, even when execute
        // is called from that same thread.
        handler.post(runnable);
    }
}
