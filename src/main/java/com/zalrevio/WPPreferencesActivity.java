/*
 * Hosts the app's settings screens and connects them to Google Play Billing for a full-version
 * purchase and for monthly or one-time donations. onCreate reads SharedPreferences through
 * SettingsManager and checks boolean intent extras. Depending on them it hands off to an image
 * picker, relaunches itself, or shows a preferences fragment or a buttons fragment. It then opens
 * a BillingClient whose setup callback queries product details into fields that the click listener
 * and the getters read. Purchases arrive through purchasesListener and the onResume queries, and
 * all of them go to handlePurchase, which acknowledges or consumes them and then calls
 * restartActivity; that relaunches the activity with the s101 extra so the next onCreate skips the
 * extra dispatch. The consumeInProgress and purchaseAcknowledging flags allow at most one consume
 * and one acknowledge in flight, and they move the restart from the listener into that call's
 * callback.
 */
package com.zalrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.android.billingclient.api.Purchase;

import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WPPreferencesActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        androidx.preference.PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private static final String LOG_TAG = "WPPreferenceActivity";

    /**
     * Product ids queried as subscription ("subs") products in onCreate. handlePurchase matches
     * purchases against this list case-insensitively and acknowledges them rather than consuming
     * them. The click listener repeats these exact strings as case labels, so the two must be kept
     * in step.
     */
    private static final List monthlyDonationIds =
            Arrays.asList(
                    "per_month_donation_1",
                    "per_month_donation_5",
                    "per_month_donation_10",
                    "per_month_donation_25",
                    "per_month_donation_50",
                    "per_month_donation_100",
                    "per_month_donation_500");

    /**
     * Product ids queried as "inapp" products. A purchase matching one of them is consumed in
     * handlePurchase, which lets the same donation be bought again. Like the monthly list, these
     * strings are duplicated as case labels in the click listener.
     */
    private static final List oneTimeDonationIds =
            Arrays.asList(
                    "donation_1",
                    "donation_5",
                    "donation_10",
                    "donation_25",
                    "donation_50",
                    "donation_100",
                    "donation_500");

    /**
     * Set from SettingsManager.getPrefs() near the start of onCreate. onResume and onPause
     * register and unregister this activity on it as a change listener, and
     * isBackgroundBitmapBlocked reads from it.
     */
    SharedPreferences prefs;

    /**
     * Parallel per-button arrays filled by WallpaperUtils from prefs in onCreate. This activity
     * never indexes them; it only hands out the arrays themselves through the getters below.
     */
    private String[] buttonTitles;
    private int[] buttonActionTypes;
    private Intent[] buttonIntents;
    private String[] buttonSubtitles;

    /**
     * Kept so later code can check isAdded before calling into a fragment. preferencesFragment is
     * only assigned on the non-buttons path of onCreate, so in an instance that shows
     * buttonsFragment it stays null.
     */
    private WPPreferencesFragment preferencesFragment;
    private WPPreferencesButtonsFragment buttonsFragment;
    private LoadingFragment loadingFragment;
    /**
     * Starts from WallpaperUtils.verifyStoredData in onCreate and is set true by storePurchase. It
     * gates the purchase-prompt timer, the purchaseFull click and the price suffix, and
     * isFullVersionPurchased exposes it.
     */
    private boolean fullVersionPurchased = false;
    /**
     * Set and read only through the public accessors; nothing in this class acts on
     * assessmentRequested or buttonsHeightChanged itself.
     */
    private boolean assessmentRequested = false;
    private boolean buttonsHeightChanged = false;

    /**
     * Set true in onCreate when extra s113 is present and s101 is not; read through
     * isDonateRequested.
     */
    private boolean donateRequested = false;
    /**
     * Only read and written through isKeepLoaderAlive and setKeepLoaderAlive.
     */
    private boolean keepLoaderAlive = true;
    /**
     * True from the consumeAsync call in handlePurchase until its callback runs. While it is set,
     * further one-time donation purchases are skipped, and purchasesListener leaves the restart to
     * that callback.
     */
    private boolean consumeInProgress = false;
    /**
     * True from an acknowledgePurchase call until its callback runs. While it is set, a second
     * unacknowledged subscription or full-version purchase is skipped, and purchasesListener does
     * not restart the activity.
     */
    private boolean purchaseAcknowledging = false;
    /**
     * Null before onCreate builds it, and again after a failed setup, a service disconnect or
     * onDestroy. The purchase, donation and purchase-handling paths test it for null before using
     * it.
     */
    private com.android.billingclient.api.BillingClient billingClient = null;
    private boolean billingReady = false;
    /**
     * Filled by the product-details query for the id returned by
     * Variables.getInstance().decryptPairA. startPurchaseFlow restarts the activity instead of
     * launching a flow while this is still null.
     */
    private com.android.billingclient.api.ProductDetails fullVersionDetails = null;
    /**
     * Replaced as a whole by the subs query callback. Until that callback runs it is null, and a
     * monthly donation click then does nothing.
     */
    private List monthlyDonationDetails = null;
    private List oneTimeDonationDetails = null;
    /**
     * Created on first use. It collects the monthly donation ids whose purchases were already
     * acknowledged, and each matching purchase seen appends its id. Read through
     * getPendingPurchaseIds.
     */
    private List pendingPurchaseIds = null;
    /**
     * Empty until the details query returns a one-time offer. It then becomes the formatted price
     * in parentheses with a leading space: a formatted price of "$2.99" gives " ($2.99)".
     */
    private String fullVersionPriceSuffix = "";
    /**
     * Set when setup returns code 2 (SERVICE_UNAVAILABLE) or 3 (BILLING_UNAVAILABLE), or when the
     * service disconnects. With it set, startPurchaseFlow shows a dialog instead of a toast and
     * restart.
     */
    private boolean billingFailed = false;

    /**
     * The most recent background loader. startBitmapThread only replaces it when it is null or its
     * thread has terminated.
     */
    private BackgroundBitmapLoader bitmapThread = null;

    /**
     * Registered in a field initializer, so registration happens before the activity reaches
     * STARTED as the Activity Result API requires. The GetContent contract delivers the chosen
     * Uri, or null on cancel, to handlePickedUri.
     */
    private androidx.activity.result.ActivityResultLauncher backgroundPicker =
            registerForActivityResult(
                    new ActivityResultContracts.GetContent(),
                    WPPreferencesActivity.this::handlePickedUri);

    /**
     * Takes a full PICK intent and returns an ActivityResult. onPickResult unwraps the Uri only
     * for RESULT_OK with data.
     */
    private androidx.activity.result.ActivityResultLauncher galleryPicker =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    WPPreferencesActivity.this::onPickResult);

    /**
     * Billing client listener for flows launched by startPurchaseFlow and makeDonation. Both
     * callers show the loading fragment first, so the restart at the end is what brings a normal
     * screen back.
     */
    private final com.android.billingclient.api.PurchasesUpdatedListener purchasesListener =
            new com.android.billingclient.api.PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List purchases) {
                    // Can fire after onDestroy or a failed setup has dropped the client; in that
                    // case nothing is handled and no restart happens.
                    if (billingClient == null) {
                        Log.e(LOG_TAG, "purchases listener error: billing client is null");
                        return;
                    }
                    try {
                        // Code 0 is BillingResponseCode.OK. Each returned purchase goes through
                        // handlePurchase, which may start an asynchronous acknowledge or consume.
                        if (result.getResponseCode() == 0 && purchases != null) {
                            for (Object purchaseO : purchases) {
                                Purchase purchase = (Purchase) purchaseO;
                                handlePurchase(purchase);
                            }
                        } else if (result.getResponseCode() == 1) {
                            // Code 1 is USER_CANCELED. This branch only logs, then falls through
                            // to the restart below, which replaces the loading screen.
                            Log.e(LOG_TAG, "purchases listener error: user cancelled the purchase flow");
                        } else {
                            Log.e(LOG_TAG, "purchases listener error: " + result.getResponseCode());
                            // Any other code asks the launcher callbacks, if any are registered,
                            // to refresh the in-app inventory.
                            SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
                            if (cb != null) cb.startRequestIabInventoryTask();
                        }
                        // Skipped when handlePurchase has just started an acknowledge or consume;
                        // that call's callback restarts the activity after it completes, so the
                        // restart happens only once.
                        if (!consumeInProgress && !purchaseAcknowledging) WPPreferencesActivity.this.restartActivity();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error on purchase updated: ", e);
                    }
                }
            };

    /**
     * Shared click handler, handed out through getPreferenceClickListener. It switches on the
     * preference key and returns true when it handled the click here. Returning false lets the
     * preference's own default behaviour, such as opening a fragment or dialog, go ahead.
     */
    Preference.OnPreferenceClickListener preferenceClickListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String key = preference.getKey();
                    switch (key) {
                        case "saveLogs":
                            // A boolean resource selects the tag: -d- for debug builds, -r-
                            // otherwise.
                            String isDeb =
                                    getResources().getBoolean(BooleanResourceIds.debugBuild)
                                            ? "-d-"
                                            : "-r-";
                            // Fallback name kept if the package version lookup below throws.
                            String vNr = "vnr-" + isDeb;
                            try {
                                // For versionName 2.1.0 in a release build this gives v-2.1.0-r-,
                                // and the dot replacement below turns it into v-2-1-0-r-.
                                vNr =
                                        "v-"
                                                + WPPreferencesActivity.this
                                                .getPackageManager()
                                                .getPackageInfo(getPackageName(), 0)
                                                .versionName
                                                + isDeb;
                            } catch (Exception ignored) {
                            }
                            vNr = vNr.replace(".", "-");
                            // The yyyyMMdd-HHmmss timestamp ends the name, so saved logs sort by
                            // time, and each save gets a new file unless two fall in the same
                            // second.
                            String timeString =
                                    DateFormat.format("yyyyMMdd-HHmmss", System.currentTimeMillis())
                                            .toString();
                            String logPath =
                                    (getExternalFilesDir(null) + "/log-zalrevio-" + vNr + timeString + ".txt");
                            // Writing the file and starting logcat run off the UI thread. The
                            // toast below is shown at once, before the file necessarily exists.
                            new Thread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // System information is written first. logcat is
                                                // then pointed at the same path.
                                                StringBuilder builder =
                                                        WallpaperUtils.appendSystemInfo(
                                                                WPPreferencesActivity.this.getApplicationContext(),
                                                                new StringBuilder());
                                                OutputStreamWriter out =
                                                        new OutputStreamWriter(
                                                                new FileOutputStream(new File(logPath)));
                                                out.write(builder.toString());
                                                out.close();
                                                // logcat with -v time and *:V writes every tag at
                                                // verbose level to logPath. -r 10240 rotates the
                                                // file at 10240 kB. The process is started and never
                                                // waited for.
                                                String[] commandLineList = {
                                                        "logcat", "-v", "time", "-f", logPath, "-r", "10240", "*:V"
                                                };
                                                Runtime.getRuntime().exec(commandLineList);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Log.e(LOG_TAG, "ERROR: " + e);
                                            }
                                        }
                                    })
                                    .start();
                            Toast.makeText(
                                    WPPreferencesActivity.this,
                                    WPPreferencesActivity.this.getString(StringIds.logSavedTo) + logPath,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        case "restart":
                            Toast.makeText(
                                    WPPreferencesActivity.this,
                                    getString(StringIds.restartingApp,
                                            getString(StringIds.appName)),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            WallpaperUtils.restartApp(WPPreferencesActivity.this);
                            return true;
                        // If the full version is already owned, the click is handled with no
                        // action. Otherwise the loading fragment replaces the content before the
                        // flow starts.
                        case "purchaseFull":
                            if (!isFullVersionPurchased()) {
                                showLoadingFragment();
                                startPurchaseFlow();
                            }
                            return true;
                        // Asks the launcher callbacks for a weather refresh, then closes this
                        // task.
                        case "updateWeatherNow":
                            refreshWeather();
                            finishAndRemoveTask();
                            return true;
                        case "gotoLauncherSettings":
                            // Acts only when this app is the default launcher; otherwise the click
                            // is handled and nothing happens. The task is finished before the
                            // callback is invoked.
                            boolean finishThis = WallpaperUtils.isDefaultLauncher(
                                    WPPreferencesActivity.this);
                            if (finishThis) {
                                SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
                                finishAndRemoveTask();
                                if (cb != null) cb.gotoLauncherSettings();
                            }
                            return true;
                        // Lists the files in the app's external files directory whose path
                        // contains log-zalrevio, which the saveLogs case writes, and lets the user
                        // pick one to name in a feedback email.
                        case "sendLogs":
                            final String subject =
                                    WPPreferencesActivity.this.getString(StringIds.feedbackSubject);
                            final String footer =
                                    WPPreferencesActivity.this
                                            .getString(StringIds.feedbackFooter);
                            final String body =
                                    WPPreferencesActivity.this
                                            .getString(StringIds.feedbackBody) + "\n\n";

                            List<String> logFilePaths = new ArrayList<>();
                            File dirPath = getExternalFilesDir(null);
                            File[] listOfFiles;
                            // The assignment inside the condition keeps listFiles from being
                            // called on a null directory. A null or empty listing falls through to
                            // the no-logs toast.
                            if (dirPath != null
                                    && (listOfFiles = dirPath.listFiles()) != null
                                    && listOfFiles.length > 0) {
                                for (File currentFile : listOfFiles) {
                                    if (currentFile.toString().contains("log-zalrevio")) {
                                        logFilePaths.add(currentFile.toString());
                                    }
                                }
                                if (!logFilePaths.isEmpty()) {
                                    final String[] items =
                                            logFilePaths.toArray(new String[0]);
                                    new AlertDialog.Builder(WPPreferencesActivity.this)
                                            .setTitle(
                                                    WPPreferencesActivity.this
                                                            .getString(StringIds.chooseLogFile))
                                            .setItems(
                                                    items,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // Only the part after the last slash is passed. For
                                                            // example, .../files/log-zalrevio-v-2-1-0-r-x.txt
                                                            // becomes log-zalrevio-v-2-1-0-r-x.txt.
                                                            WallpaperUtils.sendFeedbackEmail(
                                                                    WPPreferencesActivity.this,
                                                                    subject,
                                                                    body,
                                                                    footer,
                                                                    items[which].substring(
                                                                            items[which].lastIndexOf("/") + 1));
                                                        }
                                                    })
                                            .setPositiveButton(android.R.string.cancel, null)
                                            .show();
                                    // Returning here skips the no-logs toast; every other path
                                    // through this case reaches that toast.
                                    return true;
                                }
                            }
                            Toast.makeText(
                                    WPPreferencesActivity.this,
                                    WPPreferencesActivity.this
                                            .getString(StringIds.noLogFiles),
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        case "pref_grantPermissions":
                            // Resets pref_withdrawPermissionRequest to false, opens this app's
                            // system details screen in a new task, and finishes whether or not
                            // that launch succeeded.
                            SettingsManager.putBooleanPref(
                                    "pref_withdrawPermissionRequest", false);
                            Intent intent =
                                    new Intent(
                                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                                            Uri.fromParts(
                                                    "package", WPPreferencesActivity.this.getPackageName(), null));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error start activity intent", e);
                            }
                            finishAndRemoveTask();
                            return true;
                        case "fontWeight":
                        case "textColorCode":
                        case "buttonsAppearance":
                            // These keys are refused and the task closed when
                            // backgroundBitmapPlace equals 10014. Otherwise false lets the
                            // preference open as usual.
                            if (isBackgroundBitmapBlocked()) {
                                finishAndRemoveTask();
                                return true;
                            }
                            return false;
                        case "buttonsAdjustment":
                            // Hands button height adjustment to the launcher callbacks, if
                            // registered, and closes the settings task.
                            SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
                            if (cb != null) cb.setButtonsHeight();
                            finishAndRemoveTask();
                            return true;
                        case "tellAbout":
                            // Builds a plain-text ACTION_SEND and shows it in a chooser. A failure
                            // to start it is swallowed, and the click still counts as handled.
                            Intent intentRate = new Intent("android.intent.action.SEND");
                            intentRate.setType("text/plain");
                            intentRate.putExtra(
                                    "android.intent.extra.SUBJECT",
                                    getString(StringIds.shareSubject));
                            intentRate.putExtra(
                                    "android.intent.extra.TEXT",
                                    getString(StringIds.shareText));
                            try {
                                startActivity(
                                        Intent.createChooser(
                                                intentRate, getString(StringIds.shareChooserTitle)));
                            } catch (Exception ignored) {
                            }
                            return true;
                        case "per_month_donation_1":
                        case "per_month_donation_5":
                        case "per_month_donation_10":
                        case "per_month_donation_25":
                        case "per_month_donation_50":
                        case "per_month_donation_100":
                        case "per_month_donation_500":
                            // Looks up the ProductDetails with this id among those the subs query
                            // returned. If that query has not answered, or left this id out, the
                            // click is consumed with no effect.
                            if (monthlyDonationDetails != null) {
                                for (Object donationDetailsO : monthlyDonationDetails) {
                                    com.android.billingclient.api.ProductDetails details = (com.android.billingclient.api.ProductDetails) donationDetailsO;
                                    if (details.getProductId().equalsIgnoreCase(key)) {
                                        makeDonation(details);
                                        break;
                                    }
                                }
                            }
                            return true;
                        case "donation_1":
                        case "donation_5":
                        case "donation_10":
                        case "donation_25":
                        case "donation_50":
                        case "donation_100":
                        case "donation_500":
                            // Same lookup as the monthly cases, but against the inapp query
                            // results in oneTimeDonationDetails.
                            if (oneTimeDonationDetails != null) {
                                for (Object donationDetailsO : oneTimeDonationDetails) {
                                    com.android.billingclient.api.ProductDetails details = (com.android.billingclient.api.ProductDetails) donationDetailsO;
                                    if (details.getProductId().equalsIgnoreCase(key)) {
                                        makeDonation(details);
                                        break;
                                    }
                                }
                            }
                            return true;
                        default:
                            // Unknown keys return false, so the preference framework handles them.
                            return false;
                    }
                }
            };

    /**
     * Encrypts the purchase JSON and, separately, its signature, each followed by a space and
     * jCrypt.generateUuid(), with the key from Variables.getInstance().decryptPairB. The results
     * are stored under PData and PSign, and the full version is then marked purchased for this
     * instance.
     */
    private void storePurchase(Purchase purchase) {
        String secretKey = Variables.getInstance().decryptPairB(this);
        JavaCrypt jCrypt = JavaCrypt.getInstance();

        String encoded = jCrypt.encrypt(purchase.getOriginalJson() + " " + jCrypt.generateUuid(), secretKey);
        SettingsManager.putStringPref("PData", encoded);
        encoded = jCrypt.encrypt(purchase.getSignature() + " " + jCrypt.generateUuid(), secretKey);
        SettingsManager.putStringPref("PSign", encoded);
        fullVersionPurchased = true;
    }

    /**
     * Packs the image under s03 and s16, the same keys onCreate reads when it calls this method
     * again. If requestStoragePermission returns true, the bundle has been handed to it and this
     * call stops. Otherwise a toast is shown and the loader is started.
     */
    private void applyPickedBackground(PickedImage picked) {
        Bundle data = new Bundle();
        data.putBoolean("s03", true);
        data.putParcelable("s16", picked);

        if (WallpaperUtils.requestStoragePermission(this, data)) {
            return;
        }
        Toast.makeText(this, StringIds.loadingBackground, Toast.LENGTH_LONG).show();
        startBitmapThread(picked);
    }

    /**
     * Shows the text through the launcher callbacks; if none are registered, nothing is shown.
     */
    private void showServiceToast(String text) {
        SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
        if (cb != null) cb.showToast(text, true);
    }

    /**
     * True when any of s108, s109, s110 or s113 is set. onCreate then uses the alternate theme and
     * skips the assessment and purchase prompts.
     */
    private boolean hasDonationFlag(Bundle data) {
        return data.getBoolean("s108", false)
                || data.getBoolean("s109", false)
                || data.getBoolean("s110", false)
                || data.getBoolean("s113", false);
    }

    /**
     * Wraps the Uri in an Intent because ImagePickerUtils.pickImageFromIntent takes one. The task
     * is finished whether or not a Uri arrived or an image could be read, so a cancelled
     * GetContent pick also closes the activity.
     */
    private void handleImageUri(Uri pickedUri) {
        if (pickedUri != null) {
            Intent pickerIntent = new Intent();
            pickerIntent.setData(pickedUri);
            PickedImage picked = ImagePickerUtils.pickImageFromIntent(this, pickerIntent);
            if (picked != null) {
                applyPickedBackground(picked);
            }
        }
        finishAndRemoveTask();
    }

    /**
     * onResume callback for owned inapp products. A non-OK result or a null list is ignored.
     */
    private void handleInappPurchases(com.android.billingclient.api.BillingResult result, List purchases) {
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Object purchaseO : purchases) {
                Purchase purchase = (Purchase) purchaseO;
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Routes one purchase by product id. A monthly donation is acknowledged once, a one-time
     * donation is consumed, and the full-version id is acknowledged and stored. Only purchase
     * state 1 (PURCHASED) is handled, so pending purchases wait for a later listener call or
     * onResume query.
     */
    private void handlePurchase(Purchase purchase) {
        if (billingClient == null) {
            Log.e(LOG_TAG, "handle purchase error: billing client is null");
            return;
        }
        if (purchase.getPurchaseState() != 1) {
            Log.e(
                    LOG_TAG, "handle purchase error: wrong purchase state: " + purchase.getPurchaseState());
            return;
        }

        // The monthly and one-time branches return on the first match, so later products in the
        // same purchase are not examined. The full-version branch keeps looping.
        for (Object productIdO : purchase.getProducts()) {
            String productId = (String) productIdO;
            for (String subId : (List<String>) monthlyDonationIds) {
                if (subId.equalsIgnoreCase(productId)) {
                    if (!purchase.isAcknowledged()) {
                        // While another acknowledgement is in flight, this purchase is skipped for
                        // this call, and no second callback or restart is queued.
                        if (purchaseAcknowledging) return;
                        purchaseAcknowledging = true;
                        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                                com.android.billingclient.api.AcknowledgePurchaseParams
                                        .newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // The callback always clears the flag and restarts the activity. Only a
                        // code 0 result shows the donationThanks toast through the launcher
                        // callbacks.
                        billingClient.acknowledgePurchase(
                                acknowledgePurchaseParams,
                                new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
                                        if (result.getResponseCode() == 0) {
                                            Log.i(
                                                    LOG_TAG,
                                                    "onAcknowledgePurchaseResponse: purchase (donate) successful acknowledged: "
                                                            + subId);
                                            WPPreferencesActivity.this.showToastResId(
                                                    StringIds.donationThanks);
                                        } else {
                                            Log.e(
                                                    LOG_TAG,
                                                    "error ("
                                                            + result.getResponseCode()
                                                            + ") while acknowledge purchase: "
                                                            + subId);
                                        }
                                        purchaseAcknowledging = false;
                                        WPPreferencesActivity.this
                                                .restartActivity();
                                    }
                                });
                    } else {
                        // An already acknowledged subscription needs no call; only its id is
                        // recorded.
                        if (pendingPurchaseIds == null) pendingPurchaseIds = new ArrayList();
                        pendingPurchaseIds.add(subId);
                    }
                    return;
                }
            }
            for (String inappId : (List<String>) oneTimeDonationIds) {
                if (inappId.equalsIgnoreCase(productId)) {
                    // Only one consume may be in flight. A second matching purchase in the same
                    // batch is skipped until a later query.
                    if (consumeInProgress) return;
                    consumeInProgress = true;
                    com.android.billingclient.api.ConsumeParams consumeParams =
                            com.android.billingclient.api.ConsumeParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Like the acknowledge callback, this one clears its flag and restarts
                    // whatever the result, and shows donationThanks only for code 0.
                    com.android.billingclient.api.ConsumeResponseListener listener =
                            new com.android.billingclient.api.ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(
                                        com.android.billingclient.api.BillingResult result, String purchaseToken) {
                                    if (result.getResponseCode() == 0) {
                                        Log.i(
                                                LOG_TAG,
                                                "onConsumeResponse: purchase (donate) successful consumed: "
                                                        + inappId);
                                        WPPreferencesActivity.this.showToastResId(
                                                StringIds.donationThanks);
                                    } else {
                                        Log.e(
                                                LOG_TAG,
                                                "onConsumeResponse: Error ("
                                                        + result.getResponseCode()
                                                        + ") consuming purchase: "
                                                        + inappId);
                                    }
                                    consumeInProgress = false;
                                    WPPreferencesActivity.this
                                            .restartActivity();
                                }
                            };
                    billingClient.consumeAsync(consumeParams, listener);
                    return;
                }
            }
            // Compared case-sensitively with equals, unlike the donation ids.
            if (productId.equals(Variables.getInstance().decryptPairA(this))) {
                if (!purchase.isAcknowledged()) {
                    if (purchaseAcknowledging) return;
                    purchaseAcknowledging = true;
                    com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                            com.android.billingclient.api.AcknowledgePurchaseParams
                                    .newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams,
                            new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
                                    if (result.getResponseCode() == 0) {
                                        // The purchase is stored only after a successful
                                        // acknowledgement. A failed one restarts without storing,
                                        // and the purchase stays unacknowledged for a later pass.
                                        WPPreferencesActivity.this.storePurchase(purchase);
                                    }
                                    purchaseAcknowledging = false;
                                    WPPreferencesActivity.this
                                            .restartActivity();
                                }
                            });
                } else {
                    // An already acknowledged full-version purchase is stored unless
                    // verifyStoredData or an earlier call in this instance already set the flag.
                    if (!fullVersionPurchased) storePurchase(purchase);
                }
            }
        }
    }

    /**
     * maxSize is the longer screen side; a 1080x2400 display gives 2400. It is passed to the
     * loader together with the constant 10. If a loader's thread exists and has not terminated, no
     * new loader is created and a short toast is shown.
     */
    private void startBitmapThread(PickedImage picked) {
        int maxSize =
                Math.max(
                        getResources().getDisplayMetrics().heightPixels,
                        getResources().getDisplayMetrics().widthPixels);
        Thread.State thState = (bitmapThread == null) ? null : bitmapThread.getState();
        if (thState == null || thState == Thread.State.TERMINATED) {
            bitmapThread = new BackgroundBitmapLoader(picked, maxSize, 10);
        } else {
            Toast.makeText(this, StringIds.billingError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null-safe attachment check used before calling into or removing a fragment.
     */
    private boolean isFragmentAttached(Fragment frag) {
        return frag != null && frag.isAdded();
    }

    /**
     * Pads the content view by the system bar insets, because onCreate turns off decor fitting and
     * content would otherwise draw under the bars. The insets are returned unconsumed so child
     * views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        androidx.core.graphics.Insets safeInsets =
                insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(safeInsets.left, safeInsets.top, safeInsets.right, safeInsets.bottom);
        return insets;
    }

    /**
     * Returns null for any context that is not this activity itself, including the application
     * context or a ContextWrapper around it.
     */
    public static WPPreferencesActivity fromContext(Context context) {
        if (context instanceof WPPreferencesActivity) return (WPPreferencesActivity) context;
        return null;
    }

    /**
     * When backgroundBitmapPlace is unset, the default 6 counts as not blocked. Only the exact
     * value 10014 blocks, and the check itself shows the toast.
     */
    private boolean isBackgroundBitmapBlocked() {
        boolean result = prefs.getInt("backgroundBitmapPlace", 6) == 10014;
        if (result) Toast.makeText(this, StringIds.backgroundPlaceBlocked, Toast.LENGTH_LONG).show();
        return result;
    }

    /**
     * Looks up the string by resource id through the launcher callbacks; if none are registered,
     * no toast appears.
     */
    private void showToastResId(int resource) {
        SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
        if (cb != null) cb.showToast(resource, true);
    }

    /**
     * Forwards a preference change only while the preferences fragment is attached.
     */
    private void notifyPreferenceFragment(SharedPreferences sharedPreferences, String key) {
        if (isFragmentAttached(preferencesFragment)) {
            preferencesFragment.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    private void handlePickedUri(Uri pickedUri) {
        handleImageUri(pickedUri);
    }

    /**
     * Applies the alternate theme and runs the superclass onCreate with no saved state. onCreate's
     * early-exit paths call this because they return before its normal super.onCreate call.
     */
    private void recreateWithTheme() {
        setTheme(ThemeRes.alternateTheme);
        super.onCreate(null);
    }

    /**
     * A cancelled or empty result does nothing, so unlike handleImageUri the task is not finished
     * on cancel.
     */
    private void onPickResult(androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri picked =
                    result.getData().getData();
            handleImageUri(picked);
        }
    }

    /**
     * Removes the fragment with an asynchronous commit, only if it is attached.
     */
    private void removeFragment(Fragment f) {
        if (isFragmentAttached(f)) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    /**
     * onResume callback for owned subscriptions. Non-OK results are ignored.
     */
    private void handleSubsPurchases(com.android.billingclient.api.BillingResult result, List purchases) {
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Object purchaseO : purchases) {
                Purchase purchase = (Purchase) purchaseO;
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Asks the launcher callbacks, if registered, to refresh the weather.
     */
    private void refreshWeather() {
        SettingsManager.LauncherCallbacks cb = SettingsManager.getLauncherCallbacks();
        if (cb != null) cb.updateWeatherNow();
    }

    public boolean isDonateRequested() {
        return donateRequested;
    }

    public boolean isKeepLoaderAlive() {
        return keepLoaderAlive;
    }

    public void setButtonsHeightChanged(boolean buttonsHeightChanged) {
        this.buttonsHeightChanged = buttonsHeightChanged;
    }

    public void setAssessmentRequested(boolean assessmentRequested) {
        this.assessmentRequested = assessmentRequested;
    }

    public void setKeepLoaderAlive(boolean keepLoaderAlive) {
        this.keepLoaderAlive = keepLoaderAlive;
    }

    /**
     * Returns the arrays themselves, not copies, so a caller that changes them changes this
     * activity's data.
     */
    public int[] getButtonActionTypes() {
        return buttonActionTypes;
    }

    public Intent[] getButtonIntents() {
        return buttonIntents;
    }

    public String[] getButtonTitles() {
        return buttonTitles;
    }

    public String[] getButtonSubtitles() {
        return buttonSubtitles;
    }

    /**
     * Creates the class named by pref.getFragment() through the fragment factory, passes the
     * preference extras as arguments and the caller as target, and replaces the content with a
     * back-stack entry so Back returns to the caller. Returning true tells the preference library
     * the navigation was handled.
     */
    @Override
    public boolean onPreferenceStartFragment(
            androidx.preference.PreferenceFragmentCompat caller, Preference pref) {
        final Bundle args = pref.getExtras();
        Fragment fragment =
                getSupportFragmentManager().getFragmentFactory().instantiate(
                        getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
        return true;
    }

    /**
     * Stays empty while the full version is owned or no price has been read.
     */
    public String getFullVersionPriceSuffix() {
        return fullVersionPriceSuffix;
    }

    /**
     * Null until the inapp details query answers, and not filled at all on the buttons path.
     */
    public List getOneTimeDonationDetails() {
        return oneTimeDonationDetails;
    }

    public Preference.OnPreferenceClickListener getPreferenceClickListener() {
        return preferenceClickListener;
    }

    public List getPendingPurchaseIds() {
        return pendingPurchaseIds;
    }

    public List getMonthlyDonationDetails() {
        return monthlyDonationDetails;
    }

    /**
     * Loads preferences and button data, dispatches once on intent extras, shows one of two
     * fragments, and finally starts billing. Every early return skips the billing setup, and only
     * the preferences path reaches it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Turning off decor fitting lets content draw under the system bars; the insets listener
        // pads it back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> applyWindowInsets(v, insets));

        SettingsManager.getInstance(getApplicationContext());
        prefs = SettingsManager.getPrefs();
        // Without preferences nothing else can be read, so only the theme and the base onCreate
        // run.
        if (prefs == null) { recreateWithTheme(); return; }
        fullVersionPurchased = WallpaperUtils.verifyStoredData(getApplicationContext(), prefs);
        buttonTitles = WallpaperUtils.getButtonTitles(getApplicationContext(), prefs);
        buttonActionTypes = WallpaperUtils.getButtonActionTypes(getApplicationContext(), prefs);
        buttonIntents = WallpaperUtils.getButtonIntents(getApplicationContext(), prefs);
        buttonSubtitles = WallpaperUtils.getButtonSubtitles(getApplicationContext(), prefs);

        final Bundle extras;
        if (getIntent() != null) {
            extras = getIntent().getExtras();
            if (extras != null) {
                // s101 is the extra that restartActivity adds. With it set, the one-time dispatch
                // below is skipped and the settings UI is built directly.
                if (!extras.getBoolean("s101", false)) {
                    // The first matching extra wins, in this order: s113 only flags a donation
                    // request and continues; s03 applies a picked background; s107 just closes;
                    // s09 and s08 open pickers. If none of s112, s108, s109 or s110 is set either,
                    // the activity relaunches itself.
                    if (extras.getBoolean("s113", false)) {
                        donateRequested = true;
                    } else if (extras.getBoolean("s03", false)) {
                        // This is the re-entry path for the bundle built in applyPickedBackground.
                        applyPickedBackground((PickedImage) extras.getParcelable("s16"));
                        finishAndRemoveTask();
                        recreateWithTheme();
                        return;
                    } else if (extras.getBoolean("s107", false)) {
                        finishAndRemoveTask();
                        recreateWithTheme();
                        return;
                    } else if (extras.getBoolean("s09", false)) {
                        // When requestStoragePermission returns false the gallery picker launches;
                        // otherwise the task finishes. Either way the method returns before
                        // billing setup, and the result comes back through galleryPicker.
                        if (!WallpaperUtils.requestStoragePermission(this, extras)) {
                            launchGalleryPicker();
                        } else finishAndRemoveTask();
                        recreateWithTheme();
                        return;
                    } else if (extras.getBoolean("s08", false)) {
                        // Same as the s09 branch, but uses the GetContent picker, whose result
                        // reaches handlePickedUri.
                        if (!WallpaperUtils.requestStoragePermission(this, extras)) {
                            launchBackgroundPicker();
                        } else finishAndRemoveTask();
                        recreateWithTheme();
                        return;
                    } else if (!(extras.getBoolean("s112", false)
                            || extras.getBoolean("s108", false)
                            || extras.getBoolean("s109", false)
                            || extras.getBoolean("s110", false))) {

                        // Extras with none of the known flags relaunch the activity with s101,
                        // which shows the settings screen on the next pass.
                        restartActivity();
                        recreateWithTheme();
                        return;
                    }
                }

                if (hasDonationFlag(extras)) {
                    setTheme(ThemeRes.alternateTheme);
                } else {
                    // Shows the assessment screen when assessmentState is 0 and more than
                    // 172800000 ms (48 hours) have passed since firstLaunchTimeStamp. A missing
                    // timestamp defaults to 0, so the elapsed time is the whole epoch time and the
                    // check passes.
                    if (prefs.getInt("assessmentState", 0) == 0 && (System.currentTimeMillis() - prefs.getLong("firstLaunchTimeStamp", 0L)) > 172800000L) {
                        Intent intentAssessment =
                                new Intent(
                                        this,
                                        AssessmentActivity.class);
                        try {
                            startActivity(intentAssessment);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error start activity intent", e);
                        }
                    } else {
                        // 259200000 ms is 3 days, and times 10 gives 30 days. A missing timestamp
                        // (0) shows the prompt on the first eligible open, and the timestamp is
                        // written only when startActivity did not throw.
                        if (!fullVersionPurchased && (System.currentTimeMillis() - prefs.getLong("considerPurchaseTimeStamp", 0L)) > 259200000L * 10L) {
                            Intent intentPurchase =
                                    new Intent(this, ConsiderPurchaseActivity.class);
                            try {
                                startActivity(intentPurchase);
                                SettingsManager.putLongPref("considerPurchaseTimeStamp", System.currentTimeMillis());
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Error start activity intent", e);
                            }
                        }
                    }
                }

                // Passes null rather than savedInstanceState, so fragments from an earlier
                // instance are not restored, and the replacements below start fresh.
                super.onCreate(null);
                // s108 or s109 shows the buttons fragment and returns before billing setup, so
                // that screen never gets a billing client.
                if (extras.getBoolean("s108") || extras.getBoolean("s109")) {
                    buttonsFragment =
                            new WPPreferencesButtonsFragment();
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, buttonsFragment).commit();
                    return;
                } else {
                    preferencesFragment = new WPPreferencesFragment();
                    // commitNow attaches the fragment synchronously, so the isAdded checks in the
                    // billing callbacks already see it attached.
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, preferencesFragment).commitNow();
                }
            } else {
                recreateWithTheme(); return;
            }
        } else {
            recreateWithTheme(); return;
        }

        // Enables pending purchase support for one-time products and prepaid plans. handlePurchase
        // still ignores any purchase not yet in state 1.
        com.android.billingclient.api.PendingPurchasesParams pendingParams =
                com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans()
                        .build();
        billingClient =
                com.android.billingclient.api.BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases(pendingParams)
                        .build();
        // The connection completes asynchronously. Until this callback has run, billingClient
        // exists but fullVersionDetails and the donation lists are still null.
        billingClient.startConnection(
                new com.android.billingclient.api.BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                        try {
                            // On OK, up to three product-details queries start: the full version
                            // always, and the two donation lists only while the preferences
                            // fragment is attached.
                            if (billingResult.getResponseCode() == 0) {
                                billingReady = true;

                                String purchaseId = Variables.getInstance().decryptPairA(WPPreferencesActivity.this);
                                com.android.billingclient.api.QueryProductDetailsParams.Product queryProduct =
                                        com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(purchaseId).setProductType("inapp").build();
                                com.android.billingclient.api.QueryProductDetailsParams queryParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(queryProduct)).build();
                                billingClient.queryProductDetailsAsync(
                                        queryParams,
                                        new com.android.billingclient.api.ProductDetailsResponseListener() {
                                            @Override
                                            public void onProductDetailsResponse(
                                                    com.android.billingclient.api.BillingResult dResult,
                                                    com.android.billingclient.api.QueryProductDetailsResult queryResult) {
                                                // A null list leaves fullVersionDetails null, so a
                                                // later purchase click only restarts. Any exception
                                                // while reading the list is swallowed.
                                                List productDetailsList = queryResult.getProductDetailsList();
                                                if (productDetailsList != null) {
                                                    try {
                                                        for (Object productDetailsO : productDetailsList) {
                                                            com.android.billingclient.api.ProductDetails productDetails = (com.android.billingclient.api.ProductDetails) productDetailsO;
                                                            if (productDetails.getProductId().equalsIgnoreCase(purchaseId)) {
                                                                fullVersionDetails = productDetails;
                                                                if (!fullVersionPurchased) {
                                                                    if (isFragmentAttached(
                                                                            preferencesFragment)
                                                                            && productDetails.getOneTimePurchaseOfferDetails() != null) {
                                                                        // Shows the price only for a not-yet-owned full
                                                                        // version with a one-time offer; for example "
                                                                        // ($2.99)" is written into the preference screen.
                                                                        fullVersionPriceSuffix =
                                                                                " ("
                                                                                        + productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()
                                                                                        + ")";
                                                                        preferencesFragment
                                                                                .fillFullVersionPriceToPreferenceScreen(
                                                                                        fullVersionPriceSuffix);
                                                                    }
                                                                }
                                                            }
                                                            // With extra s112 the purchase flow launches as soon
                                                            // as details arrive. The check sits inside the loop,
                                                            // so it runs once for each returned product.
                                                            if (extras.getBoolean("s112", false)) {
                                                                if (!fullVersionPurchased) {
                                                                    showLoadingFragment();
                                                                    startPurchaseFlow();
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        });

                                // Donation details are only fetched for the preferences screen,
                                // which holds the donation preferences the click listener serves.
                                if (preferencesFragment != null && preferencesFragment.isAdded()) {
                                    List monthlyDonationProducts = new ArrayList();
                                    for (String donationId : (List<String>) monthlyDonationIds) {
                                        monthlyDonationProducts.add(
                                                com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId(donationId).setProductType("subs").build());
                                    }
                                    com.android.billingclient.api.QueryProductDetailsParams queryMonthlyParams =
                                            com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                                                    .setProductList(monthlyDonationProducts).build();
                                    billingClient.queryProductDetailsAsync(
                                            queryMonthlyParams,
                                            new com.android.billingclient.api.ProductDetailsResponseListener() {
                                                @Override
                                                public void onProductDetailsResponse(
                                                        com.android.billingclient.api.BillingResult dResult,
                                                        com.android.billingclient.api.QueryProductDetailsResult queryResult) {
                                                    // A null result leaves the earlier value. A non-null
                                                    // result replaces the list, so a donation click
                                                    // before this callback finds nothing to buy.
                                                    if (queryResult != null)
                                                        monthlyDonationDetails = queryResult.getProductDetailsList();
                                                }
                                            });
                                    List oneTimeDonationProducts = new ArrayList();
                                    for (String donationId : (List<String>) oneTimeDonationIds) {
                                        oneTimeDonationProducts.add(
                                                com.android.billingclient.api.QueryProductDetailsParams.Product
                                                        .newBuilder()
                                                        .setProductId(donationId)
                                                        .setProductType("inapp")
                                                        .build());
                                    }
                                    com.android.billingclient.api.QueryProductDetailsParams queryOneTimeParams =
                                            com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                                                    .setProductList(oneTimeDonationProducts).build();
                                    billingClient.queryProductDetailsAsync(
                                            queryOneTimeParams,
                                            new com.android.billingclient.api.ProductDetailsResponseListener() {
                                                @Override
                                                public void onProductDetailsResponse(
                                                        com.android.billingclient.api.BillingResult dResult,
                                                        com.android.billingclient.api.QueryProductDetailsResult queryResult) {
                                                    if (queryResult != null)
                                                        oneTimeDonationDetails = queryResult.getProductDetailsList();
                                                }
                                            });
                                }
                            } else {
                                // On setup failure the fragment's removeHelpZalreVioPreference is
                                // called, the connection is ended and the client dropped. Only
                                // codes 2 and 3 set billingFailed. With other codes billingFailed
                                // stays false, so startPurchaseFlow shows an error toast and
                                // restarts instead of the dialog.
                                if (preferencesFragment != null
                                        && preferencesFragment.isAdded()) {
                                    preferencesFragment.removeHelpZalreVioPreference();
                                }
                                try {
                                    billingClient.endConnection();
                                } catch (Exception ignored) {
                                }
                                billingClient = null;
                                billingReady = false;
                                if (billingResult.getResponseCode() == 3
                                        || billingResult.getResponseCode() == 2) {
                                    billingFailed = true;
                                }
                                Log.e(
                                        LOG_TAG,
                                        "Purchase: error start billing client: "
                                                + billingResult.getResponseCode());
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Purchase: error billing: ", e);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Unlike a setup failure, a disconnect always sets billingFailed, and no
                        // reconnect is tried.
                        billingClient = null;
                        billingReady = false;
                        billingFailed = true;
                        Log.e(
                                LOG_TAG,
                                "Purchase: error start billing client: disconnected");
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Ends the billing connection and drops the client. Late listener callbacks then see null
        // and return early.
        super.onDestroy();
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Exception ignored) {
            }
            billingReady = false;
            billingClient = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes made while paused are not delivered
        // here.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Each time the screen resumes, owned subscriptions and inapp products are queried again,
        // which catches purchases finished outside purchasesListener. Nothing is queried while the
        // connection is not yet ready.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(
                    com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                    (result, purchases) -> handleSubsPurchases(result, purchases));
            billingClient.queryPurchasesAsync(
                    com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                    (result, purchases) -> handleInappPurchases(result, purchases));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, as some platform versions send after the preferences are cleared, is
        // ignored.
        if (key == null) return;
        switch (key) {
            case "weatherProvider":
                refreshWeather();
                return;
            // Closes the task, as the click cases for the same keys do when blocked.
            case "fontWeight":
            case "textColorCode":
                finishAndRemoveTask();
                return;
            // Forwarded so the preference screen can update; ignored if the fragment is not
            // attached.
            case "isTemperatureInC":
            case "vibrationIntensity":
                notifyPreferenceFragment(sharedPreferences, key);
                return;
            default:
        }
    }

    public boolean isButtonsHeightChanged() {
        return buttonsHeightChanged;
    }

    public boolean isFullVersionPurchased() {
        return fullVersionPurchased;
    }

    public boolean isAssessmentRequested() {
        return assessmentRequested;
    }

    /**
     * Accepts any image MIME type; the Uri comes back through handlePickedUri.
     */
    void launchBackgroundPicker() {
        backgroundPicker.launch("image/*");
    }

    /**
     * Sends PICK on the MediaStore external images collection. If the launch throws, the error is
     * logged and a short toast is shown.
     */
    void launchGalleryPicker() {
        try {
            Intent intent =
                    new Intent("android.intent.action.PICK");
            intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            galleryPicker.launch(intent);
        } catch (Exception e) {
            try {
                Log.e(LOG_TAG, "Error launching gallery picker", e);
                Toast.makeText(this, "Could not open gallery.", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Error launching gallery picker", ex);
                Toast.makeText(this, "Could not open gallery.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Launches the Play purchase screen for fullVersionDetails. The purchase outcome arrives
     * through purchasesListener; here only failures before or at launch are handled, and codes 2
     * and 3 map to the unavailable message.
     */
    protected void startPurchaseFlow() {
        if (billingClient == null) {
            if (billingFailed) {
                String failText = this.getString(StringIds.billingUnavailable);
                showServiceToast(failText);
                // The dialog listener holds the activity only weakly, so a dialog that outlives
                // the activity does not keep it alive.
                final WeakReference<Activity> activityRef = new WeakReference<Activity>(WPPreferencesActivity.this);
                Dialog faultDialog = new AlertDialog.Builder(WPPreferencesActivity.this)
                        .setMessage(failText)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                WPPreferencesActivity result = (WPPreferencesActivity) activityRef.get();
                                if (result != null) result.finishAndRemoveTask();
                            }
                        })
                        .create();
                // Tapping outside dismisses the dialog without finishing the task; only Cancel
                // finishes it.
                faultDialog.setCanceledOnTouchOutside(true);
                faultDialog.show();
            } else {
                String failText = this.getString(StringIds.billingError);
                showServiceToast(failText);
                restartActivity();
            }
            return;
        }
        // Details arrive asynchronously after setup. A click before then restarts, which also
        // replaces the loading fragment the caller showed.
        if (fullVersionDetails == null) {
            restartActivity();
            return;
        }
        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams productDetailsParams =
                com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(
                                fullVersionDetails)
                        .build();
        com.android.billingclient.api.BillingFlowParams billingFlowParams =
                com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                        .build();
        com.android.billingclient.api.BillingResult billingResult =
                billingClient.launchBillingFlow(
                        this,
                        billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        // Code 0 only means the purchase screen opened; the result comes later through
        // purchasesListener.
        if (responseCode == 0) {
            return;
        }
        int toastResId = StringIds.billingError;
        switch (responseCode) {
            case 3:
            case 2:
                toastResId = StringIds.billingUnavailable;
                break;
        }
        showToastResId(toastResId);
    }

    /**
     * Finishes this task and starts a fresh instance with s101, so its onCreate skips the extra
     * dispatch, shows the preferences fragment and sets billing up again. Every billing outcome
     * uses this to rebuild the screen from current state.
     */
    void restartActivity() {
        Intent intent = new Intent(this, WPPreferencesActivity.class);
        intent.putExtra("s101", true);
        finishAndRemoveTask();
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error startActivity: ", e);
        }
    }

    /**
     * Starts a purchase flow for one donation product. Unlike startPurchaseFlow, a null client
     * only shows a toast and does not restart, and the loading fragment appears only once a client
     * exists.
     */
    public void makeDonation(com.android.billingclient.api.ProductDetails productDetails) {
        if (billingClient == null) {
            Log.e(LOG_TAG, "makeDonation error: billing client is null");
            showToastResId(StringIds.billingError);
            return;
        }
        showLoadingFragment();
        com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails);
        // Subscriptions need an offer token, and the first offer's token is used. Inapp products
        // return no subscription offers, so no token is set for them.
        if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            String offerToken =
                    ((com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails) productDetails.getSubscriptionOfferDetails().get(0)).getOfferToken();
            productDetailsParamsBuilder.setOfferToken(offerToken);
        }
        com.android.billingclient.api.BillingFlowParams billingFlowParams =
                com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                        .build();
        com.android.billingclient.api.BillingResult billingResult =
                billingClient.launchBillingFlow(
                        this,
                        billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        // Success only means the flow opened; the donation itself is handled by purchasesListener
        // and handlePurchase.
        if (responseCode == 0) {
            Log.i(LOG_TAG, "makeDonation: OK");
            return;
        }
        Log.e(LOG_TAG, "makeDonation error: " + responseCode);
        int toastResId = StringIds.billingError;
        switch (responseCode) {
            case 3:
            case 2:
                toastResId = StringIds.billingUnavailable;
                break;
        }
        showToastResId(toastResId);
    }

    /**
     * Reuses one LoadingFragment instance and replaces whatever occupies the content view, without
     * adding a back-stack entry.
     */
    void showLoadingFragment() {
        if (loadingFragment == null) loadingFragment = new LoadingFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, loadingFragment).commit();
    }

    /**
     * Static so the fragment manager can recreate it through its no-argument constructor. It only
     * inflates the loading layout.
     */
    public static class LoadingFragment extends Fragment {
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(LayoutIds.loadingLayout, container, false);
        }
    }

    /**
     * Removes the preferences and buttons fragments if attached; a null or detached one is
     * skipped.
     */
    void restoreFragments() {
        removeFragment(preferencesFragment);
        removeFragment(buttonsFragment);
    }
}
