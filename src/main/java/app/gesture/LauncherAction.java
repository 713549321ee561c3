package app.gesture;

import com.zalrevio.launcher.Launcher;

/**
 * Abstract action that operates on the launcher.
 */
public abstract class LauncherAction {

    //Launcher to operate on.
    public Launcher launcher;

    /**
     * Constructor for the LauncherAction using the activity.
     *
     * @param launcher Launcher activity
     */
    LauncherAction(Launcher launcher) {
        // Kept public so subclasses and callers can reach the launcher directly.
        this.launcher = launcher;
    }

    /**
     * Specifies what action this class should be performing
     */
    public abstract void perform();
}
