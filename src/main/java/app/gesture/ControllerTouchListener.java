package app.gesture;

import android.view.MotionEvent;

/**
 * A touch controller that can take the home screen's touch events.
 */
public interface ControllerTouchListener {

    boolean onControllerTouchEvent(MotionEvent ev);
}
