package com.zalrevio.launcher;

import java.util.Calendar;

/**
 * Date values for dynamic (calendar) icons.
 */
public class IconProvider {

    /**
     * Today's day of the month, 0-based (the 1st gives 0).
     */
    public static int dayOfMonth() {
        // DAY_OF_MONTH runs from 1 to 31, so the 15th gives 14.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
    }
}
