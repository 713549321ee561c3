/*
 * Runs a runtime permission request in one of two modes chosen by the launching intent. With the
 * "request_write_storage_permission" extra it stays transparent and asks for the single image-read
 * permission through singlePermissionLauncher. On a grant it relaunches a screen with the caller's
 * saved extras. On a denial it offers the app settings or shows a toast. Otherwise it shows a
 * full-screen explanation of the location permissions, and the request button sends them through
 * multiplePermissionsLauncher. A partial denial restarts this activity with the withdraw button,
 * whose choice is stored through SettingsManager.
 */
package com.zalrevio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Map;

public class RequestPermissionActivity extends ComponentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Bundle taken from the "return_intent_extra" extra, set only in storage mode, and passed to
     * the screen that is relaunched after a grant.
     */
    private Bundle returnExtras;
    /**
     * Filled in onCreate only when neither location permission is held; while it is empty the
     * request button only logs.
     */
    private ArrayList<String> permissionsToRequest = new ArrayList<>();
    /**
     * Both launchers are registered as field initializers, so registration happens before
     * onCreate, as the Activity Result API requires before the activity is started.
     */
    private final ActivityResultLauncher<String> singlePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> handleSinglePermissionResult(result));
    private final ActivityResultLauncher<String[]> multiplePermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> onMultiplePermissionsResult(result));

    /**
     * Returns the system label of the permission followed by ":", or an empty string when the
     * permission name is unknown, so the explanation simply lacks that label.
     */
    public static String getPermissionLabel(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA).loadLabel(packageManager).toString() + ":";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Any dismissal of the settings dialog, including the one that follows each button press, ends
     * the task, so the transparent activity never stays open without its dialog.
     */
    private void onRationaleDismissed(DialogInterface dialogInterface) {
        finishAndRemoveTask();
    }

    /**
     * Opens the system details screen for this package, where the user can grant the permission by
     * hand, then closes this activity.
     */
    private void openAppSettings(DialogInterface dialogInterface, int which) {
        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(appIntent);
        finishAndRemoveTask();
    }

    private void handleSinglePermissionResult(Boolean granted) {
        if (granted.booleanValue()) {
            Log.i("RequestPermissionActiv.", "Storage permission granted. Restarting original activity.");
            Bundle bundle = this.returnExtras;
            // A missing or empty bundle relaunches nothing; the activity just finishes.
            if (bundle != null && !bundle.isEmpty()) {
                // If any of "s03", "s09" or "s08" is true the preferences screen is chosen,
                // otherwise the 3D background chooser; for example extras holding only s09=true
                // open WPPreferencesActivity.
                Intent intent = (this.returnExtras.getBoolean("s03", false) || this.returnExtras.getBoolean("s09", false) || this.returnExtras.getBoolean("s08", false)) ?
                        new Intent(getApplicationContext(), WPPreferencesActivity.class) :
                        new Intent(getApplicationContext(), Choose3dBackgroundActivity.class);
                intent.putExtras(this.returnExtras);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("RequestPermissionActiv.", "Error startService: ", e);
                }
            }
            finishAndRemoveTask();
            return;
        }

        // After a denial, a false rationale flag means the system will not prompt again, so only
        // the settings path is left; a true flag means a plain denial, answered with a toast.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Build.VERSION.SDK_INT < 33
                ? "android.permission.READ_EXTERNAL_STORAGE"
                : "android.permission.READ_MEDIA_IMAGES")) {
            Log.w("RequestPermissionActiv.", "Permission permanently denied. Showing settings dialog.");
            new AlertDialog.Builder(this)
                    .setTitle(StringIds.permission_denied_title)
                    .setMessage(StringIds.permission_settings_message)
                    .setPositiveButton("Go to Settings", (dialog, which) -> openAppSettings(dialog, which))
                    .setNegativeButton("Cancel", (dialog, which) -> onCancelClicked(dialog, which))
                    .setOnDismissListener(dialog -> onRationaleDismissed((dialog)))
                    .show();
            setTheme(ThemeRes.transparent_theme);
        } else {
            Toast.makeText(this, StringIds.permission_denied_toast, Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
        }
    }

    private void onMultiplePermissionsResult(Map<String, Boolean> map) {
        // Success means no value in the result is false, so an empty result map also counts as
        // fully granted and clears the withdraw flag.
        if (!map.containsValue(false)) {
            SettingsManager.putBooleanPref("pref_withdrawPermissionRequest", false);
            finishAndRemoveTask();
            return;
        }
        Log.e("RequestPermissionActiv.", "Not all permissions were granted, restarting self to show rationale.");
        // The current task is removed first, so the relaunch needs FLAG_ACTIVITY_NEW_TASK;
        // "show_withdraw_button" makes onCreate reveal the withdraw button.
        Intent requestActivityIntent = new Intent(getApplicationContext(), RequestPermissionActivity.class);
        requestActivityIntent.putExtra("show_withdraw_button", true);
        requestActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finishAndRemoveTask();
        try {
            startActivity(requestActivityIntent);
        } catch (Exception e) {
            Log.e("RequestPermissionActiv.", "Error start activity intent", e);
        }
    }

    private void onCancelClicked(DialogInterface dialogInterface, int which) {
        finishAndRemoveTask();
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id; only the request button is always wired, and the other
        // two get this listener only when onCreate makes them visible.
        if (view.getId() == ViewIds.request_button) {
            if (permissionsToRequest.isEmpty()) {
                Log.e("RequestPermissionActiv.", "checkPermissionAndRequest: not found permissions for request");
                return;
            } else {
                String[] permissionsArray = permissionsToRequest.toArray(new String[0]);
                multiplePermissionsLauncher.launch(permissionsArray);
                return;
            }
        }
        if (view.getId() == ViewIds.preferences_button) {
            Intent preferencesIntent = new Intent(getApplicationContext(), WPPreferencesActivity.class);
            // Opens the preferences screen with "s110" set, in a new task kept out of recents, and
            // then closes this activity.
            preferencesIntent.putExtra("s110", true);
            preferencesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            try {
                startActivity(preferencesIntent);
            } catch (Exception e) {
                Log.e("RequestPermissionActiv.", "Error start activity ", e);
            }
            finishAndRemoveTask();
            return;
        }
        if (view.getId() == ViewIds.withdraw_button) {
            // Records that the user gave up on the request; a later full grant in
            // onMultiplePermissionsResult resets the flag to false.
            SettingsManager.putBooleanPref("pref_withdrawPermissionRequest", true);
            finishAndRemoveTask();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The storage branch runs before super.onCreate so that setTheme takes effect before the
        // window is built.
        boolean showSingleForStorage = false;
        if (getIntent().getBooleanExtra("request_write_storage_permission", false)) {
            String storagePermission = Build.VERSION.SDK_INT < 33
                    ? "android.permission.READ_EXTERNAL_STORAGE"
                    : "android.permission.READ_MEDIA_IMAGES";
            // An already granted permission closes the activity at once.
            if (ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED) {
                finishAndRemoveTask();

            } else {
                setTheme(ThemeRes.transparent_theme);
                returnExtras = getIntent().getBundleExtra("return_intent_extra");
                singlePermissionLauncher.launch(storagePermission);
            }
            // Set even when the permission is already held, so onCreate returns right after
            // super.onCreate without inflating the explanation layout.
            showSingleForStorage = true;
        }
        super.onCreate(bundle);
        if (showSingleForStorage) {
            return;
        }

        // The window feature must be requested before setContentView, or the call fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.activity_request_permission);
        ((Button) findViewById(ViewIds.request_button)).setOnClickListener(this);
        if (getIntent().getBooleanExtra("show_withdraw_button", false)) {
            Button button = findViewById(ViewIds.withdraw_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }
        // The message is built as the general request text, a blank line, and then one label per
        // location permission followed by the location explanation.
        StringBuilder sb = new StringBuilder(getString(StringIds.permission_request_text));
        sb.append("\n\n");
        // Asks only when neither fine nor coarse location is held; if either is granted, the
        // activity finishes and the message holds only the general text.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add("android.permission.ACCESS_FINE_LOCATION");
            permissionsToRequest.add("android.permission.ACCESS_COARSE_LOCATION");
            sb.append(getPermissionLabel(this, "android.permission.ACCESS_FINE_LOCATION"));
            sb.append("\n");
            sb.append(getPermissionLabel(this, "android.permission.ACCESS_COARSE_LOCATION"));
            sb.append("\n");
            sb.append(getString(StringIds.location_permission_text));
            ((TextView) findViewById(ViewIds.location_hint_text)).setVisibility(View.VISIBLE);
            Button preferencesButton = findViewById(ViewIds.preferences_button);
            preferencesButton.setVisibility(View.VISIBLE);
            preferencesButton.setOnClickListener(this);
        } else {
            finishAndRemoveTask();
        }
        ((TextView) findViewById(ViewIds.message_text)).setText(sb.toString());
    }
}
