/*
 * Resolves one color attribute from the context's theme, giving 0 when unset, and recycles the
 * TypedArray.
 */
package app.folders;

import android.content.Context;
import android.content.res.TypedArray;

public abstract class ThemeUtils {
    public static int getAttrColor(Context context, int attr) {
        TypedArray ta = context.obtainStyledAttributes(new int[] {attr});
        int color = ta.getColor(0, 0);
        ta.recycle();
        return color;
    }
}
