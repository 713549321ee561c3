/*
 * Checks purchase data with an RSA signature, then passes a weather request to one of three
 * providers. validatePurchase takes a live Purchase and validateSaved reads the encrypted record
 * from preferences. Both end in validateInternal, which checks the data's age and signature and
 * rewrites the record on success. With no purchase data, it turns off the full version instead.
 * All shared state lives in SettingsManager preferences, and the "weatherProvider" preference
 * picks the provider.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.Purchase;
import com.zalrevio.JavaCrypt;
import com.zalrevio.SettingsManager;
import com.zalrevio.WallpaperUtils;
import com.zalrevio.Variables;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class LicenseValidator {
    private static final Object LOCK = new Object();
    private static LicenseValidator instance;

    private LicenseValidator() {
    }

    /**
     * Builds the RSA key from the Base64 text returned by decryptTripleA, read as an X.509 encoded
     * public key. It returns null only when SettingsManager has no instance. Invalid Base64 or a
     * bad key spec throws IllegalArgumentException, and a missing RSA algorithm throws
     * RuntimeException; both reach the caller.
     */
    private PublicKey loadPublicKey() {
        try {
            SettingsManager settings = SettingsManager.peekInstance();
            if (settings == null) {
                return null;
            }
            Context context = new WeakReference<>(settings.getContext()).get();
            byte[] decoded = Base64.decode(Variables.getInstance().decryptTripleA(context), 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Provider numbers map as 1 to WeatherApiFetcher, 2 to WeatherFetcher and 3 to WeatherLoader,
     * with a new object each call. Any other number, such as 0 or 4, requests no weather.
     */
    private void routeResult(String cityName, String providerPref, boolean forceRefresh, int provider) {
        // Throws when called on the UI thread, so every public entry point here must run on a
        // worker thread.
        WallpaperUtils.assertNonUiThread();
        switch (provider) {
            case 1:
                WeatherApiFetcher weatherApiFetcher = new WeatherApiFetcher();
                weatherApiFetcher.requestWeather(cityName, providerPref, forceRefresh);
                break;
            case 2:
                WeatherFetcher weatherFetcher = new WeatherFetcher();
                weatherFetcher.updateWeather(cityName, providerPref, forceRefresh);
                break;
            case 3:
                WeatherLoader weatherLoader = new WeatherLoader();
                weatherLoader.loadWeather(cityName, providerPref, forceRefresh);
                break;
        }
    }


    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = this.loadPublicKey();
        if (key == null) {
            return false;
        }

        return this.checkSignature(key, signedData, signature);
    }


    /**
     * Undecodable signature Base64, an unknown algorithm, an unusable key or a signature error all
     * return false instead of throwing.
     */
    private boolean checkSignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            return false;
        }
    }


    /**
     * Every call takes LOCK, so only one instance is created even when tasks start on several
     * threads.
     */
    public static LicenseValidator getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new LicenseValidator();
            }
            return instance;
        }
    }

    /**
     * Passes "-1" as both city name and provider preference, with a forced refresh, always to
     * provider 1 rather than the chosen provider.
     */
    private void reportFailure() {
        routeResult(String.valueOf(-1), String.valueOf(-1), true, 1);
    }

    /**
     * Reads back the record that validateInternal stores under "valueString1", decrypted with the
     * decryptPairB key. The record must split on "_space_" into signed data, signature, save time
     * and UUID. A non-numeric save time makes Long.parseLong throw.
     */
    public void validateSaved(String cityName, String providerPref, boolean forceRefresh) {
        SettingsManager settings = SettingsManager.peekInstance();
        if (settings == null) {
            return;
        }
        SharedPreferences prefs = SettingsManager.getPrefs();
        if (prefs == null) {
            return;
        }
        Context context = new WeakReference<>(settings.getContext()).get();
        String encrypted = prefs.getString("valueString1", "");
        if (!encrypted.isEmpty()) {
            JavaCrypt javaCrypt = JavaCrypt.getInstance();
            String decrypted = javaCrypt.decrypt(encrypted, Variables.getInstance().decryptPairB(context));
            String[] parsed = decrypted.split("_space_");
            if (parsed.length == 4) {
                this.validateInternal(cityName, providerPref, forceRefresh, parsed[0], parsed[1], Long.parseLong(parsed[2]));
            } else {
                // A record with any other part count is deleted, and no weather is requested on
                // this call.
                SettingsManager.removePref("valueString1");
            }
        } else {
            this.validateInternal(cityName, providerPref, forceRefresh, null, null, -1L);
        }
    }

    /**
     * The purchase is stamped with the current time, so it always passes the 25-hour age check.
     */
    public void validatePurchase(String cityName, String providerPref, boolean forceRefresh, Purchase purchase) {
        if (purchase == null) {
            SettingsManager.removePref("valueString1");
            this.validateInternal(cityName, providerPref, forceRefresh, null, null, -1L);
        } else {
            this.validateInternal(cityName, providerPref, forceRefresh, purchase.getOriginalJson(), purchase.getSignature(), System.currentTimeMillis());
        }
    }

    public void validateInternal(String cityName, String providerPref, boolean forceRefresh, String signedData, String signature, long timestamp) {
        SettingsManager settings = SettingsManager.peekInstance();
        if (settings == null) {
            return;
        }
        Reference contextRef = new WeakReference<>(settings.getContext());
        SharedPreferences prefs = SettingsManager.getPrefs();
        if (prefs == null) {
            return;
        }
        String providerStr = prefs.getString("weatherProvider", "1");
        // The provider preference must be numeric, or parseInt throws NumberFormatException; the
        // default "1" selects WeatherApiFetcher.
        int provider = Integer.parseInt(providerStr);
        if (signedData != null && !signedData.isEmpty()) {
            // Purchase data older than 25 hours is discarded.
            if (timestamp + 90000000L < System.currentTimeMillis()) {
                SettingsManager.removePref("valueString1");
                SettingsManager.removePref("valueString1Timestamp");
                this.reportFailure();
                return;
            }
            if (!this.verifyPurchase(signedData, signature)) {
                this.reportFailure();
                return;
            }
            JavaCrypt javaCrypt = JavaCrypt.getInstance();
            // Each success stores the current time and a fresh UUID, which restarts the 25-hour
            // window. The order of the parts must match the split in validateSaved.
            String payload = signedData + "_space_" + signature + "_space_" + System.currentTimeMillis() + "_space_" + javaCrypt.generateUuid();
            String encryptKey = Variables.getInstance().decryptPairB((Context) contextRef.get());
            String encrypted = javaCrypt.encrypt(payload, encryptKey);
            SettingsManager.putStringPref("valueString1", encrypted);
            this.routeResult(cityName, providerPref, forceRefresh, provider);
            return;
        }
        // With no signed data, any leftover "PData" and "PSign" entries are removed and the full
        // version is turned off. The request still goes to the chosen provider.
        String existing = prefs.getString("PData", "");
        if (!existing.isEmpty()) {
            SettingsManager.removePref("PData");
            SettingsManager.removePref("PSign");
        }
        SettingsManager.LauncherCallbacks callbacks = SettingsManager.getLauncherCallbacks();
        if (callbacks != null) {
            callbacks.disableFullVersion();
        }
        this.routeResult(cityName, providerPref, forceRefresh, provider);
    }
}
