package apps;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * One launcher activity: its component, its label and the ResolveInfo it was found with (the icon
 * is loaded from info when needed).
 */
public class AppEntry {
    public final ResolveInfo info;
    public final ComponentName component;
    public final CharSequence label;

    public AppEntry(ResolveInfo info, PackageManager packageManager) {
        this.info = info;
        // Built from the activity's package and class name, so it names exactly the activity that
        // info resolved to.
        this.component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        // The label is loaded once, here in the constructor.
        this.label = info.loadLabel(packageManager);
    }
}
