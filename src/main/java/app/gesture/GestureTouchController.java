package app.gesture;

import android.view.MotionEvent;

import com.zalrevio.launcher.Launcher;

/**
 * Controller for listening to double tap home gestures.
 */
public class GestureTouchController implements ControllerTouchListener {

    private DoubleTapController controller;

    public GestureTouchController(Launcher launcher) {
        controller = new DoubleTapController(launcher);
    }

    /**
     * Passes the {@link MotionEvent} to the double tap controller.
     *
     * @param event the touch event to be processed
     * @return true if this event should not be acted upon by the home screen
     */
    public boolean filterTouch(MotionEvent event) {
        // Short-circuits, so handleTouch sees no events when the controller is disabled. It
        // returns false today, so home-screen handling is never blocked.
        return controller.isEnabled() && controller.handleTouch(event);
    }

    /**
     * @param event a {@link MotionEvent} to check
     * @return false always
     */
    public boolean passThrough(MotionEvent event) {
        // No event is ever marked to bypass the other touch handling.
        return false;
    }

    /**
     * @param ev the touch event to be processed
     * @return false as gestures are not acted upon here
     */
    @Override
    public boolean onControllerTouchEvent(MotionEvent ev) {
        // Returning false leaves the event to the other listeners.
        return false;
    }
}
