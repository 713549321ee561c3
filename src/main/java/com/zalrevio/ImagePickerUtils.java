package com.zalrevio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Turns the result of an image picker into a PickedImage: a file URI gives its path (kind 1),
 * any other URI is kept as a content URI (kind 2). No intent or no data gives null.
 */
public class ImagePickerUtils {

    public static PickedImage pickImageFromIntent(Context context, Intent data) {
        Uri uri = (data == null) ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return new PickedImage(uri.getPath(), 1);
        }
        return new PickedImage(uri.toString(), 2);
    }
}
