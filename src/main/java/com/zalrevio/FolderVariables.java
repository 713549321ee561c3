/*
 * Carries the settings of one folder popup inside an Intent as a Parcelable. The fields are fixed
 * at construction and only read back through getters. The Parcel constructor must read the fields
 * in exactly the order writeToParcel writes them. Booleans travel as the ints 1 or 0 and badges as
 * a typed list, so adding or reordering a field means changing both methods together.
 */
package com.zalrevio;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.badge.BadgeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * How one folder popup looks and where it sits; passed to AppsFolderActivity as extra s115.
 */
public class FolderVariables implements Parcelable {
    private final int folderPosition;
    private final String title;
    private final int backgroundColor;
    private final boolean showTips;
    private final float iconScale;
    private final boolean locked;
    private final int bottomOffset;
    private final boolean darkTheme;
    /**
     * Never null after the public constructor, which turns a null argument into an empty list.
     */
    private final List<BadgeInfo> badgeInfos;

    /**
     * @param folderPosition button id of the folder (0..9)
     * @param iconScale      scale applied to the icon size
     * @param bottomOffset   y of the folder button, measured from the top of the screen
     * @param badgeInfos     badges to show on the apps; null means none
     */
    public FolderVariables(int folderPosition, String title, int backgroundColor, boolean showTips, float iconScale,
                           boolean locked, int bottomOffset, boolean darkTheme, List<BadgeInfo> badgeInfos) {
        this.folderPosition = folderPosition;
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.showTips = showTips;
        this.iconScale = iconScale;
        this.locked = locked;
        this.bottomOffset = bottomOffset;
        this.darkTheme = darkTheme;
        // Copying means later changes to the caller's list do not reach this object.
        this.badgeInfos = badgeInfos == null ? new ArrayList<>() : new ArrayList<>(badgeInfos);
    }

    /**
     * Reads in writeToParcel's order. Any difference shifts every later field and gives wrong
     * values or a failed read.
     */
    protected FolderVariables(Parcel in) {
        folderPosition = in.readInt();
        title = in.readString();
        backgroundColor = in.readInt();
        // Any non-zero int reads as true, which matches the 1 or 0 written for each boolean.
        showTips = in.readInt() != 0;
        iconScale = in.readFloat();
        locked = in.readInt() != 0;
        bottomOffset = in.readInt();
        darkTheme = in.readInt() != 0;
        // Each badge is rebuilt through BadgeInfo.CREATOR, so BadgeInfo must read its fields in
        // the same order it writes them.
        badgeInfos = in.createTypedArrayList(BadgeInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(folderPosition);
        dest.writeString(title);
        dest.writeInt(backgroundColor);
        dest.writeInt(showTips ? 1 : 0);
        dest.writeFloat(iconScale);
        dest.writeInt(locked ? 1 : 0);
        dest.writeInt(bottomOffset);
        dest.writeInt(darkTheme ? 1 : 0);
        // writeTypedList writes the count followed by each badge, which createTypedArrayList reads
        // back in the same shape.
        dest.writeTypedList(badgeInfos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FolderVariables> CREATOR = new Creator<FolderVariables>() {
        @Override
        public FolderVariables createFromParcel(Parcel in) {
            return new FolderVariables(in);
        }

        @Override
        public FolderVariables[] newArray(int size) {
            return new FolderVariables[size];
        }
    };

    public int getFolderPosition() {
        return folderPosition;
    }

    public String getTitle() {
        return title;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean getShowTips() {
        return showTips;
    }

    public float getIconScale() {
        return iconScale;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getBottomOffset() {
        return bottomOffset;
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's edits change what this object
     * holds.
     */
    public List<BadgeInfo> getBadgeInfos() {
        return badgeInfos;
    }
}
