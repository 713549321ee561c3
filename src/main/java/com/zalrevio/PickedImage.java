package com.zalrevio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chosen image: its value (file path, URL or content URI) and the kind that says how to read
 * it: 0 none, 1 file path, 3 URL, any other kind a content URI.
 */
public class PickedImage implements Parcelable {

    private final String value;
    private final int kind;

    public PickedImage(String value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    public String getValue() {
        return value;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeInt(kind);
    }

    public static final Creator<PickedImage> CREATOR = new Creator<PickedImage>() {
        @Override
        public PickedImage createFromParcel(Parcel in) {
            return new PickedImage(in.readString(), in.readInt());
        }

        @Override
        public PickedImage[] newArray(int size) {
            return new PickedImage[size];
        }
    };
}
