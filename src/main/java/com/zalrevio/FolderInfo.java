package com.zalrevio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Passed along as extra s105 from the folder and button popups to the preferences; it carries no
 * data of its own.
 */
public class FolderInfo implements Parcelable {

    public FolderInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so createFromParcel reads nothing. A new field must be written and read back
     * in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<FolderInfo> CREATOR = new Creator<FolderInfo>() {
        @Override
        public FolderInfo createFromParcel(Parcel in) {
            return new FolderInfo();
        }

        @Override
        public FolderInfo[] newArray(int size) {
            return new FolderInfo[size];
        }
    };
}
