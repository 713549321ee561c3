/*
 * Loads one, two or four background images on a worker thread, scales and orients each, saves it
 * as a PNG in the app's private "imageDir" directory, and hands the result to the launcher
 * callbacks. The last constructor starts the thread, and run picks a mode from which PickedImage
 * fields are non-null. It then calls loadBitmap once per image with a stage number, and that
 * number selects both the output file name and the image's share of the overall progress. A timer
 * thread reads the shared progress field each second to show a toast, and a null image from any
 * stage ends the run with an error toast.
 */
package com.zalrevio;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundBitmapLoader extends Thread {

    /**
     * Single image for the 2D mode, loaded as stage 0 and passed to set2dBackground.
     */
    private PickedImage imageInfo;

    /**
     * Front and back images; with both night images also set, run loads all four as stages 3 to 6,
     * otherwise only these two as stages 1 and 2.
     */
    private PickedImage frontInfo;
    private PickedImage backInfo;
    private PickedImage frontNightInfo;
    private PickedImage backNightInfo;

    /**
     * Target size in pixels. loadBitmap clamps it to 640..1920 for non-downloaded images and
     * writes the clamped value back here, so later stages see it.
     */
    private int maxSize;

    /**
     * Passed unchanged to whichever launcher callback run invokes.
     */
    private int backgroundType;

    /**
     * used for background download progress
     */
    private int progress = 0;

    /**
     * When true, loadBitmap returns null at its checkpoints after decoding, scaling, orienting and
     * saving.
     */
    private boolean cancelled = false;

    public BackgroundBitmapLoader(PickedImage imageInfo, int maxSize, int backgroundType) {

        // Single-image mode: only imageInfo is set, so run takes its first branch.
        this(imageInfo, null, null, null, null, maxSize, backgroundType);

    }

    public BackgroundBitmapLoader(PickedImage frontInfo, PickedImage backInfo, int maxSize, int backgroundType) {

        // Front/back mode without night images, so run loads stages 1 and 2.
        this(null, frontInfo, backInfo, null, null, maxSize, backgroundType);

    }

    public BackgroundBitmapLoader(PickedImage imageInfo, PickedImage frontInfo, PickedImage backInfo,
                                  PickedImage frontNightInfo, PickedImage backNightInfo, int maxSize, int backgroundType) {
        this.imageInfo = imageInfo;

        this.frontInfo = frontInfo;
        this.backInfo = backInfo;
        this.frontNightInfo = frontNightInfo;
        this.backNightInfo = backNightInfo;

        this.maxSize = maxSize;

        this.backgroundType = backgroundType;

        // The thread starts only after every field is assigned, so run never sees unset values;
        // callers must not call start() again, since a Thread can be started only once.
        start();

    }

    /**
     * For a file path it reads EXIF from the path first and falls back to the already-open stream;
     * for a content URI it reads only from the stream. Any failure, or a null stream, yields
     * ORIENTATION_NORMAL.
     */
    private int readOrientation(String imagePath, InputStream imageStream, boolean fromFile) {
        if (fromFile) {
            try {
                ExifInterface exifInterface = new ExifInterface(imagePath);

                return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ignored) {
                if (imageStream != null) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(imageStream);
                        return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    } catch (Exception e) {
                        Log.e("BackgroundBitmapLoader.", "Unable to detect image orientation", e);
                    }
                }
            }
        } else if (imageStream != null) {
            try {
                ExifInterface exifInterface = new ExifInterface(imageStream);
                return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
                Log.e("BackgroundBitmapLoader.", "Unable to detect image orientation form URI", e);
            }
        }

        return ExifInterface.ORIENTATION_NORMAL;
    }

    //region set orientation functions

    private boolean isRotated(int orientation) {
        // Only 90 and 270 degree rotations swap width and height; transpose, transverse and all
        // other values count as not rotated.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                return true;
        }

        return false;
    }

    /*
     * Flip a bitamp
     *
     * @param bmImage Bitamp object of any dimensions
     * @param xFlip Whether to flip on X axis
     * @param yFlip Whether to flip on Y axis
     * @return Flipped Bitmap object
     */
    private Bitmap flip(Bitmap bmImage, boolean xFlip, boolean yFlip) {
        Matrix matrix = new Matrix();
        // A scale of -1 mirrors along that axis; createBitmap returns a new filtered bitmap of the
        // same size.
        matrix.preScale(xFlip ? -1 : 1, yFlip ? -1 : 1);
        return Bitmap.createBitmap(bmImage, 0, 0, bmImage.getWidth(), bmImage.getHeight(), matrix, true);
    }

    /*
     * Rotate a bitmap
     * @param bmImage Input bitmap object
     * @param degrees Degrees up to 360 degrees
     * @return Bitmap rotated by input in clockwise direction
     */
    private Bitmap rotate(Bitmap bmImage, float degrees) {
        Matrix matrix = new Matrix();
        // createBitmap recomputes the bounds of the rotated rectangle, so 90 or 270 degrees swaps
        // width and height.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bmImage, 0, 0, bmImage.getWidth(), bmImage.getHeight(), matrix, true);
    }

    private Bitmap applyOrientation(Bitmap bmImage, int orientation) {
        try {
            // Five EXIF values are handled; normal, transpose, transverse and undefined return the
            // input bitmap unchanged, as does any exception.
            switch (orientation) {

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    return flip(bmImage, true, false);
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    return rotate(bmImage, 180);
                }

                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                    return  flip(bmImage, false, true);
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    return rotate(bmImage, 270);
                }

                case ExifInterface.ORIENTATION_ROTATE_90: {
                    return rotate(bmImage, 90);
                }
            }
        } catch (Exception e) {
            Log.e("SetImageOrientation", "Error while set image orientation ", e);
        }

        return bmImage;
    }

    //endregion

    /**
     * @param inputStream      stream to close
     */
    private void closeStream(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e("BackgroundBitmapLoader.", "Error while closing InputStream", e);
        }
    }


    /**
     * Returns null when the URI cannot be opened; ignoreException suppresses the log for callers
     * that have another way to read the image.
     */
    private InputStream openStream(Context context, String value, boolean ignoreException) {

        InputStream inputStream = null;

        try {
            inputStream  = context.getContentResolver().openInputStream(Uri.parse(value));
        }
        catch (Exception ex) {
            if (!ignoreException) {
                Log.e("BackgroundBitmapLoader.", "Error while getting InputStream", ex);
            }
        }

        return inputStream;
    }


    /**
     * Kind 3 downloads the value as a URL and decodes it directly; kind 1 treats it as a file
     * path, any other non-zero kind as a content URI, and both of those are subsampled, scaled and
     * oriented. The result is returned only after saveBitmap has written it to the stage's file.
     */
    private Bitmap loadBitmap(WeakReference<Context> mContext, PickedImage pickedImage, int stage) {
        String imageName = pickedImage.getValue();

        if (imageName.isEmpty() || pickedImage.getKind() == 0) {
            Log.e("BackgroundBitmapLoader.", "Wrong image info");
            return null;
        }

        Bitmap bitmap = null;

        // Download
        if (pickedImage.getKind() == 3) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;

            try {
                URL url = new URL(imageName);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 returns null; the finally block still closes the
                // stream and disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e("BackgroundBitmapLoader.", "Server unavailable");
                    return null;
                }
                // value used for display progress; -1 when the server sends no length
                int fileLength = connection.getContentLength();

                // download the file
                inputStream = connection.getInputStream();

                // The whole body is buffered in memory because decodeByteArray needs every byte at
                // once.
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Example: 2048 of 8192 bytes gives 25, which updateProgress maps into this
                    // stage's share; with no known length it stays at the share's start.
                    int percentage = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                    updateProgress(percentage, stage);

                    output.write(data, 0, count);
                }

                byte[] bytes = output.toByteArray();

                try {
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (OutOfMemoryError ignored) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The retry decodes at half width and half height, a quarter of the pixels, to
                    // fit in memory.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                }

            } catch (Exception e) {
                Log.e("BackgroundBitmapLoader.", "Unable download the file: " + e);
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }

            // Downloaded images skip resizing and orientation and go straight to saving.
            if (bitmap == null || bitmap.getByteCount() <= 0) {
                Log.e("BackgroundBitmapLoader.", "Error while downloading bitmap, null bitmap: " + (bitmap == null));
                return null;
            }
            // End Download
        } else {
            boolean fromFile = pickedImage.getKind() == 1;
            // For a file path the URI open is expected to fail, so its error is not logged; the
            // stream serves only the EXIF fallback.
            InputStream inputStream = openStream(mContext.get(), imageName, fromFile);
            int orientation = readOrientation(imageName, inputStream, fromFile);

            // This stream is used only for orientation; each decoding pass below opens its own
            // stream.
            closeStream(inputStream);

            boolean rotated = isRotated(orientation);

            // Example: 500 becomes 640 and 2500 becomes 1920; the clamped value is stored in the
            // field.
            if (maxSize < 640) {
                maxSize = 640;
            } else if (maxSize > 1920) {
                maxSize = 1920;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            try {
                InputStream stream;
                if (fromFile) {
                    BitmapFactory.decodeFile(imageName, options);
                } else {
                    stream = openStream(mContext.get(), imageName, false);

                    if (stream != null) {
                        BitmapFactory.decodeStream(stream, null, options);
                    }

                    closeStream(stream);
                }
            } catch (Exception e) {
                Log.e("BackgroundBitmapLoader.", "Error while processing bitmap", e);
                return null;
            }

            // inScaled is turned off so density scaling does not change the size; only the sample
            // size shrinks the decode.
            options.inSampleSize = WallpaperUtils.calculateInSampleSize(options, maxSize, rotated);
            options.inJustDecodeBounds = false;
            options.inScaled = false;

            try {
                InputStream stream;
                if (fromFile) {
                    bitmap = BitmapFactory.decodeFile(imageName, options);

                    // If the path cannot be decoded as a file, the same string is retried as a
                    // content URI.
                    if (bitmap == null) {
                        stream = openStream(mContext.get(), imageName, true);

                        if (stream != null) {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }

                        closeStream(stream);
                    }
                } else {
                    stream = openStream(mContext.get(), imageName, false);

                    if (stream != null) {
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    }

                    closeStream(stream);
                }

            } catch (Exception e) {
                Log.e("BackgroundBitmapLoader.", "Error while processing bitmap", e);
                return null;
            }

            if (cancelled) {
                return null;
            }

            if (bitmap == null || bitmap.getByteCount() <= 0) {
                Log.e("BackgroundBitmapLoader.", "Error while processing bitmap");
                return null;
            }

            // Width and height are swapped for 90/270 images so both refer to the picture as it
            // will be shown after applyOrientation.
            int width;
            int height;
            if (!rotated) {
                height = bitmap.getHeight();
                width = bitmap.getWidth();
            } else {
                height = bitmap.getWidth();
                width = bitmap.getHeight();
            }

            // Example with maxSize 1920: a shown 1000x3000 image gives 1920/3000 = 0.64, so
            // 640x1920, and width 640 stays under 5760.
            float heightScaleFactor = 1;
            if (height > maxSize) {
                heightScaleFactor = (float) maxSize / (float) height;
            }

            // NOTE if image height less than height x3 screen resize to height 3 screen
            // else leave as: resize to height screen
            float widthScaleFactor = 1;
            // Width is capped at three times maxSize. Example with maxSize 1000: 12000x1500 gives
            // heightScale 0.667, and 8000 exceeds 3000, so widthScale = 3000 / 0.667 / 12000 =
            // 0.375 and the total is 0.25, giving 3000x375.
            if (heightScaleFactor * width > maxSize * 3) {
                widthScaleFactor = maxSize * 3.0f / heightScaleFactor / width;
            }

            float scaleFactor = heightScaleFactor * widthScaleFactor;

            if (scaleFactor != 1.0f) {
                try {
                    // The factor is uniform, so scaling the unrotated bitmap gives the same result
                    // as scaling after rotation; on an exception the unscaled bitmap is kept.
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scaleFactor),
                            Math.round(bitmap.getHeight() * scaleFactor), true);

                } catch (Exception e) {
                    Log.e("BackgroundBitmapLoader.", "Error: ", e);
                }

                if (cancelled) {
                    return null;
                }
            }

            if (bitmap == null || bitmap.getByteCount() <= 0) {
                Log.e("BackgroundBitmapLoader.", "Bitmap damaged");
                return null;
            }

            // Orientation runs after scaling, so the flip or rotation works on the smaller bitmap.
            bitmap = applyOrientation(bitmap, orientation);

            if (cancelled) {
                return null;
            }

            if (bitmap == null || bitmap.getByteCount() <= 0) {
                Log.e("BackgroundBitmapLoader.", "Error while set orientation for bitmap");
                return null;
            }
        }

        // A null result means the bitmap was already recycled and ends the load quietly; false
        // means writing failed and shows the save-error toast.
        Boolean success = saveBitmap(bitmap, stage, mContext);

        if (success == null) {
            return null;
        }

        if (!success) {
            showToastRes(StringIds.backgroundSaveError);
            return null;
        }

        if (cancelled) {
            return null;
        }

        return bitmap;
    }

    /**
     * Stages 1 and 3 write the front file; 0, 2 and 4 share background.png; 5 and 6 write the
     * night files, each replacing any earlier file of that name. Returns true on success, null for
     * a recycled bitmap, false on any exception.
     */
    private Boolean saveBitmap(Bitmap bitmap,int stage, WeakReference<Context> mContext){

        String filename="";
        switch (stage) {
            case 1:
            case 3:
                filename = "background_front.png";
                break;
            case 2:
            case 4:
            case 0:
                filename = "background.png";
                break;
            case 5:
                filename = "background_front_night.png";
                break;
            case 6:
                filename = "background_night.png";
                break;
        }

        // getDir opens, and creates if needed, a directory private to the app.
        File directory = new ContextWrapper(mContext.get()).getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, filename);
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(file);

            if (!bitmap.isRecycled()) {
                // Use the compress method on the BitMap object to write image to the OutputStream
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                return true;
            }

            fos.close();
            return null;

        } catch (Exception e) {
            // Any exception falls through the finally block to the false result below.
            Log.e("BackgroundBitmapLoader.", "Error " + e, e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e("BackgroundBitmapLoader.", "Unexpected error " + e, e);
            }

        }

        return false;
    }

    /**
     * @param percentage value of progress from 0 to 100
     */
    private void updateProgress(int percentage, int stage) {
        // Maps one image's 0..100 into its share of the whole run: stages 1-2 take halves, 3-6
        // take quarters, stage 0 the full range. Example: stage 4 at 60 gives 15 + 25 = 40.
        switch (stage) {
            default:
                progress = percentage;
                break;
            case 1:
                progress = percentage / 2;
                break;
            case 2:
                progress = percentage / 2 + 50;
                break;
            case 3:
                progress = percentage / 4;
                break;
            case 4:
                progress = percentage / 4 + 25;
                break;
            case 5:
                progress = percentage / 4 + 50;
                break;
            case 6:
                progress = percentage / 4 + 75;
                break;
        }
    }

    /**
     * @param message any string as message
     */
    private void showToast(String message) {
        SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
        // Without registered callbacks the message is dropped.
        if (launcherCallbacks != null) {
            launcherCallbacks.showToast(message, false);
        }
    }

    /**
     * @param stringId string resource id
     */
    private void showToastRes(int stringId) {
        SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
        if (launcherCallbacks != null) {
            launcherCallbacks.showToast(stringId, false);
        }
    }

    @Override
    public void run() {
        super.run();

        SettingsManager settingsManager = SettingsManager.peekInstance();
        // Without a SettingsManager nothing is loaded and no timer is created.
        if (settingsManager == null) {
            return;
        }

        WeakReference<Context> mContext = new WeakReference<>(settingsManager.getContext());

        Bitmap bitmap;

        // Fires after one second and then every second; progress changes only inside the download
        // loop, so local images produce no progress toasts.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (progress != 0 && progress != 100) {
                    showToast(String.format(Locale.ENGLISH, "%s : %d%%",
                            mContext.get().getString(StringIds.downloadProgress), progress));
                }

            }
        }, 1000, 1000);

        // Branch order matters: a single image wins over pairs, and all four 3D images are needed
        // for the auto mode; front and back with only some night images fall to the plain pair
        // branch.
        if (imageInfo != null) {
            bitmap = loadBitmap(mContext, imageInfo, 0);

            if (bitmap == null) {
                timer.cancel();

                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();

            if (launcherCallbacks == null) {
                Log.e("BackgroundBitmapLoader.", "loadImage: error get callbacks");
                timer.cancel();
                return;
            }

            launcherCallbacks.set2dBackground(bitmap, backgroundType);

        } else if (frontInfo != null && backInfo != null && frontNightInfo != null && backNightInfo != null) {

            // Each bitmap here only signals that its file was saved; the previous one is
            // overwritten by the next load.
            bitmap = loadBitmap(mContext, frontInfo, 3);

            if (bitmap == null) {
                timer.cancel();
                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            bitmap = loadBitmap(mContext, backInfo, 4);

            if (bitmap == null) {
                timer.cancel();
                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            bitmap = loadBitmap(mContext, frontNightInfo, 5);

            if (bitmap == null) {
                timer.cancel();
                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            bitmap = loadBitmap(mContext, backNightInfo, 6);

            if (bitmap == null) {
                timer.cancel();
                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            // set3dAutoBackground takes no bitmap, so the last loaded one is recycled here.
            bitmap.recycle();

            SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
            if (launcherCallbacks == null) {
                Log.e("BackgroundBitmapLoader.", "loadImage: error get callbacks");
                timer.cancel();
                return;
            }

            launcherCallbacks.set3dAutoBackground(backgroundType);

        } else if (frontInfo != null && backInfo != null) {

            // Stages 1 and 2 split the progress into halves and write the front file and
            // background.png.
            bitmap = loadBitmap(mContext, frontInfo, 1);

            if (bitmap == null) {
                timer.cancel();
                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            Bitmap backBitmap = loadBitmap(mContext, backInfo, 2);

            if (backBitmap == null) {
                timer.cancel();
                showToastRes(StringIds.backgroundLoadError);
                return;
            }

            SettingsManager.LauncherCallbacks launcherCallbacks = SettingsManager.getLauncherCallbacks();
            if (launcherCallbacks == null) {
                Log.e("BackgroundBitmapLoader.", "loadImage: error get callbacks");
                timer.cancel();
                return;
            }

            launcherCallbacks.set3dBackground(bitmap, backBitmap, backgroundType);

        } else {
            Log.e("BackgroundBitmapLoader.", "Wrong arguments");
        }

        // Cancelling here stops the timer thread after success and after the wrong-arguments
        // branch.
        timer.cancel();
    }

}
