package com.zalrevio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import apps.AppEntry;

/**
 * Static helpers shared by the wallpaper, the launcher and the settings.
 */
public final class WallpaperUtils {

    private static final String TAG = "WallpaperUtils";
    private static final int BUTTON_COUNT = 10;

    private WallpaperUtils() {
    }

    private static ComponentName wallpaperService(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".WPService");
    }

    /** True when the live wallpaper set on the device is this app's WPService. */
    public static boolean isLiveWallpaperActive(Context context) {
        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        return info != null && wallpaperService(context).equals(info.getComponent());
    }

    /** True when the HOME intent resolves to this app. */
    public static boolean isDefaultLauncher(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.activityInfo != null
                && context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    /** Both the launcher and the live wallpaper are this app's. */
    public static boolean isDualModeActive(Context context) {
        return isDefaultLauncher(context) && isLiveWallpaperActive(context);
    }

    /** True while this app's launcher activity has registered its callbacks with the holder. */
    public static boolean isLauncherRunning(Context context) {
        return WPRendererHolder.launcherCallbacksWeakReference != null
                && WPRendererHolder.launcherCallbacksWeakReference.get() != null;
    }

    /** Opens the system picker preset to this app's live wallpaper. */
    public static void offerLiveWallpaper(Activity activity) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaperService(activity));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            activity.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }

    /** The scene is not drawn while the screen is off. */
    public static boolean isRenderingPaused() {
        SettingsManager settings = SettingsManager.peekInstance();
        if (settings == null) return false;
        PowerManager powerManager = (PowerManager) settings.getContext().getSystemService(Context.POWER_SERVICE);
        return powerManager != null && !powerManager.isInteractive();
    }

    public static boolean isOpenEffectEnabled() {
        SharedPreferences prefs = SettingsManager.getPrefs();
        return prefs == null || prefs.getBoolean("showStartEffect", true);
    }

    /** 0 for normal text, 1 for large, 2 for larger, from the system font scale. */
    public static int getFontSizeMode() {
        float scale = Resources.getSystem().getConfiguration().fontScale;
        if (scale < 1.1f) return 0;
        if (scale < 1.3f) return 1;
        return 2;
    }

    /** 0 Latin, 1 Cyrillic, 2 Greek, 3 Chinese, Japanese or Korean, 4 other scripts. */
    public static int getLanguageGroup() {
        String language = getAppLocale().getLanguage();
        switch (language) {
            case "ru": case "uk": case "be": case "bg": case "sr": case "mk": case "kk": case "ky": case "mn":
                return 1;
            case "el":
                return 2;
            case "zh": case "ja": case "ko":
                return 3;
            case "ar": case "fa": case "he": case "iw": case "ur": case "hi": case "th": case "bn":
                return 4;
            default:
                return 0;
        }
    }

    public static Locale getAppLocale() {
        return Locale.getDefault();
    }

    public static String formatDate(String pattern, long millis) {
        return new SimpleDateFormat(pattern, getAppLocale()).format(new Date(millis));
    }

    /** The caption of each button, stored under buttonText0..9. */
    public static String[] getButtonTitles(Context context, SharedPreferences prefs) {
        String[] titles = new String[BUTTON_COUNT];
        for (int i = 0; i < BUTTON_COUNT; i++) {
            titles[i] = prefs.getString("buttonText" + i, "");
        }
        return titles;
    }

    /**
     * The action of each button, stored under appSelected0..9: 0 dial, 1 messaging, 2 an app,
     * 3 a folder, 4 all apps. Unset buttons start as dial, messaging, apps, all apps (5) and the
     * folder that FoldersDbHelper seeds (6).
     */
    public static int[] getButtonActionTypes(Context context, SharedPreferences prefs) {
        int[] types = new int[BUTTON_COUNT];
        for (int i = 0; i < BUTTON_COUNT; i++) {
            int defaultType = i == 0 ? 0 : i == 1 ? 1 : i == 5 ? 4 : i == 6 ? 3 : 2;
            types[i] = prefs.getInt("appSelected" + i, defaultType);
        }
        return types;
    }

    /** The app each button starts, stored under anotherAppIntent0..9 as an intent: URI. */
    public static Intent[] getButtonIntents(Context context, SharedPreferences prefs) {
        Intent[] intents = new Intent[BUTTON_COUNT];
        for (int i = 0; i < BUTTON_COUNT; i++) {
            String uri = prefs.getString("anotherAppIntent" + i, null);
            if (uri == null) continue;
            try {
                intents[i] = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                Log.e(TAG, "getButtonIntents: bad intent " + i, e);
            }
        }
        return intents;
    }

    /** The folder name under each button, stored under folderName0..9. */
    public static String[] getButtonSubtitles(Context context, SharedPreferences prefs) {
        String[] names = new String[BUTTON_COUNT];
        for (int i = 0; i < BUTTON_COUNT; i++) {
            names[i] = prefs.getString("folderName" + i, "");
        }
        return names;
    }

    /** The component sets that older versions kept under folderComponentNamesSets0..9. */
    public static List<Set<String>> loadFolderComponentNames(Context context) {
        SharedPreferences prefs = SettingsManager.getPrefs();
        if (prefs == null) return null;
        List<Set<String>> sets = new ArrayList<>();
        for (int i = 0; i < BUTTON_COUNT; i++) {
            sets.add(prefs.getStringSet("folderComponentNamesSets" + i, null));
        }
        return sets;
    }

    /**
     * Checks the stored full-version purchase: PData and PSign are decrypted with the key from
     * Variables, the random suffix after the last space is dropped, and the signature is checked
     * against the purchase data with the public key from Variables.
     */
    public static boolean verifyStoredData(Context context, SharedPreferences prefs) {
        String data = prefs.getString("PData", "");
        String sign = prefs.getString("PSign", "");
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(sign)) return false;
        try {
            Variables variables = Variables.getInstance();
            String key = variables.decryptPairB(context);
            JavaCrypt crypt = JavaCrypt.getInstance();
            String signedData = stripSuffix(crypt.decrypt(data, key));
            String signature = stripSuffix(crypt.decrypt(sign, key));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(variables.decryptTripleA(context), 0)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, 0));
        } catch (Exception e) {
            Log.e(TAG, "verifyStoredData: not verified", e);
            return false;
        }
    }

    private static String stripSuffix(String text) {
        int space = text.lastIndexOf(' ');
        return space < 0 ? text : text.substring(0, space);
    }

    /**
     * Without storage read permission, opens RequestPermissionActivity, which hands the extras
     * back once granted, and returns true; returns false when the permission is already there.
     */
    public static boolean requestStoragePermission(Activity activity, Bundle returnExtras) {
        String permission = Build.VERSION.SDK_INT < 33
                ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Intent intent = new Intent(activity, RequestPermissionActivity.class);
        intent.putExtra("request_write_storage_permission", true);
        intent.putExtra("return_intent_extra", returnExtras);
        activity.startActivity(intent);
        return true;
    }

    public static void openPreferences(Activity activity) {
        Intent intent = new Intent(activity, WPPreferencesActivity.class);
        intent.putExtra("s101", true);
        activity.startActivity(intent);
    }

    /** Starts the app anew in a new task and ends this process. */
    public static void restartApp(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /** A short buzz at the strength set in the buttons settings. */
    public static void vibrate(Context context) {
        SharedPreferences prefs = SettingsManager.getPrefs();
        vibrate(context, prefs == null ? 39 : prefs.getInt("vibrationIntensity", 39));
    }

    /** A short buzz; strength runs from 0 (none) to 100. */
    public static void vibrate(Context context, int strength) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || strength <= 0) return;
        if (Build.VERSION.SDK_INT >= 26) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, Math.max(1, Math.min(255, strength * 255 / 100))));
        } else {
            vibrator.vibrate(Math.max(5, strength / 2));
        }
    }

    /** True when the device shows a soft navigation bar. */
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) return resources.getBoolean(id);
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /** The user chose the system wallpaper as background and the app may read it. */
    public static boolean canShowSystemWallpaper(Context context, SharedPreferences prefs) {
        if (!prefs.getBoolean("showSystemWallpaper", false)) return false;
        try {
            return WallpaperManager.getInstance(context).getDrawable() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void reportError(Context context, String message) {
        Log.e(TAG, message, new Throwable());
    }

    /** The largest power of two that keeps the decoded image at maxSize or above on its long side. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxSize, boolean rotated) {
        int width = rotated ? options.outHeight : options.outWidth;
        int height = rotated ? options.outWidth : options.outHeight;
        int longSide = Math.max(width, height);
        int sampleSize = 1;
        while (maxSize > 0 && longSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static String buildMemoryReport(Context context) {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder report = new StringBuilder("\nheap used ")
                .append((runtime.totalMemory() - runtime.freeMemory()) / 1048576).append(" MB of ")
                .append(runtime.maxMemory() / 1048576).append(" MB");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            report.append("; device free ").append(info.availMem / 1048576).append(" MB of ")
                    .append(info.totalMem / 1048576).append(" MB, low ").append(info.lowMemory);
        }
        return report.toString();
    }

    /**
     * Opens the mail chooser with a message to the app's support address; attachmentName, when
     * given, names a file in getExternalFilesDir(null) that goes with it.
     */
    public static void sendFeedbackEmail(Context context, String subject, String text, String footer, String attachmentName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(StringIds.crashReportEmail)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text + (footer == null ? "" : footer));
        File dir = context.getExternalFilesDir(null);
        if (attachmentName != null && dir != null && new File(dir, attachmentName).exists()) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(dir, attachmentName));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "sendFeedbackEmail: no mail app", e);
        }
    }

    public static StringBuilder appendSystemInfo(Context context, StringBuilder builder) {
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "appendSystemInfo", e);
        }
        return builder.append("\nApp: ").append(context.getPackageName()).append(' ').append(version)
                .append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append("\nAndroid: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                .append("\nLocale: ").append(getAppLocale()).append('\n');
    }

    public static void assertNonUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not run on the UI thread");
        }
    }

    /** Every activity that the launcher can start, one entry each. */
    public static Collection<AppEntry> loadLauncherApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppEntry> apps = new ArrayList<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(main, 0)) {
            apps.add(new AppEntry(resolveInfo, packageManager));
        }
        return apps;
    }
}
