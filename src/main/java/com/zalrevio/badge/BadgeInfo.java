package com.zalrevio.badge;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One badge count sent by an app: its package, the activity it names (null for the whole
 * package), the count and whether it came from the app's menu entry (persistent).
 */
public class BadgeInfo implements Parcelable {
    private final String packageName;
    private final String activityName;
    private final int count;
    private final boolean persistent;

    public BadgeInfo(String packageName, String activityName, int count, boolean persistent) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.count = count;
        this.persistent = persistent;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. Changing one order without
     * the other shuffles the values.
     */
    protected BadgeInfo(Parcel in) {
        packageName = in.readString();
        activityName = in.readString();
        count = in.readInt();
        // The boolean travels as an int, and any non-zero value means true.
        persistent = in.readInt() != 0;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * The text a component name must contain to match; the same as the activity name.
     */
    public String getKeyword() {
        // Null when the badge is for the whole package.
        return activityName;
    }

    public int getCount() {
        return count;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Same package (ignoring case) and same activity, both null counting as the same.
     */
    public boolean matches(String pkg, String act) {
        // A null package never matches, and a null pkg fails the case-insensitive compare too.
        if (packageName == null || !packageName.equalsIgnoreCase(pkg)) {
            return false;
        }
        // Activity names compare case-sensitively, unlike the package.
        return activityName == null ? act == null : activityName.equals(act);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(activityName);
        dest.writeInt(count);
        // Written as 1 or 0 because it is read back as an int.
        dest.writeInt(persistent ? 1 : 0);
    }

    public static final Creator<BadgeInfo> CREATOR = new Creator<BadgeInfo>() {
        @Override
        public BadgeInfo createFromParcel(Parcel in) {
            return new BadgeInfo(in);
        }

        @Override
        public BadgeInfo[] newArray(int size) {
            return new BadgeInfo[size];
        }
    };
}
