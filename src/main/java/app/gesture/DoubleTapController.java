/*
 * Detects a double tap from raw touch events and, on the second tap, starts a sleep-timeout
 * activity through the nested action. Before that, the action may ask for write-settings
 * permission instead. handleTouch keeps the time of the last unmatched tap in lastTapTime and
 * returns false on every path, so it never consumes an event.
 */
package app.gesture;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;

import com.zalrevio.launcher.Launcher;
import com.zalrevio.launcher.LauncherUtils;
import com.zalrevio.launcher.gestures.SleepTimeoutActivity;

public class DoubleTapController {

    private Context context;
    private LauncherAction sleepAction;
    private long lastTapTime = 0;

    DoubleTapController(Launcher launcher) {
        sleepAction = new SleepTimeoutAction(launcher);
        context = launcher;
    }

    class SleepTimeoutAction extends LauncherAction {
        SleepTimeoutAction(Launcher launcher) {
            super(launcher);
        }

        @Override
        public void perform() {
            // Without the permission, the action only opens the permission request. The user must
            // double tap again after granting it.
            if (LauncherUtils.CHECK_WRITE_SETTINGS && !Settings.System.canWrite(launcher)) {
                LauncherUtils.requestWriteSettingsPermission(launcher);
                return;
            }
            Intent sleep = new Intent(launcher, SleepTimeoutActivity.class);
            launcher.startActivity(sleep);
        }
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean handleTouch(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();

        if (action == MotionEvent.ACTION_UP) {
            // A tap released within 350 ms of the previous tap counts as a double tap
            if (motionEvent.getEventTime() - lastTapTime <= 350.0f) {
                // When this check fails, lastTapTime is left unchanged, so another release within
                // the same window tries again.
                if (!LauncherUtils.canPerformSleepAction(context)) {
                    return false;
                }
                sleepAction.perform();
                // Resetting to 0 makes the next tap start a new pair rather than pair with this
                // one.
                lastTapTime = 0;
            } else {
                // This stores the press time, not the release time, so the window runs from the
                // first press to the second release. For example, a press at 1000 ms and a release
                // at 1200 ms gives 200 ≤ 350.
                lastTapTime = motionEvent.getDownTime();
            }
        }

        return false;
    }
}
