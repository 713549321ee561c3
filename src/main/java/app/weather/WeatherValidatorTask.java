/*
 * Runs one weather request through purchase validation, either from the stored record alone or
 * after asking the billing library for owned in-app purchases. With purchase checking on, run
 * connects a BillingClient. It posts each callback step, setup finished and purchases queried, to
 * the SettingsManager worker looper, and LicenseValidator's routeResult asserts a non-UI thread.
 * The matching purchase, or null, goes to validatePurchase. An exception, a non-OK setup or a lost
 * connection falls back to validateSaved instead. The connection is ended after validation on the
 * setup and query paths.
 */
package app.weather;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalrevio.SettingsManager;
import com.zalrevio.Variables;

import java.util.List;

public class WeatherValidatorTask implements Runnable {
    private final String cityName;
    private final String providerKey;
    private final boolean forceRefresh;
    /**
     * When false, run skips billing and validates only the stored record.
     */
    private final boolean checkPurchase;

    WeatherValidatorTask(String cityName, String providerKey, boolean forceRefresh, boolean checkPurchase) {
        this.cityName = cityName;
        this.providerKey = providerKey;
        this.forceRefresh = forceRefresh;
        this.checkPurchase = checkPurchase;
    }

    /**
     * Ends the connection only when the client is ready. Failures are logged and not rethrown, so
     * the fallback paths still complete.
     */
    private void disconnectClient(BillingClient client) {
        try {
            if (client != null && client.isReady()) {
                client.endConnection();
            }
        } catch (Exception e) {
            Log.e("WeatherValidatorTask", "Error ending b connection.", e);
        }
    }

    /**
     * Purchase updates pushed to the client listener are ignored; purchases are read only through
     * the query in run.
     */
    private static void onBillingResult(BillingResult result, List list) {
    }


    @Override
    public void run() {
        LicenseValidator validator = LicenseValidator.getInstance();
        if (this.checkPurchase) {
            try {
                SettingsManager settings = SettingsManager.peekInstance();
                if (settings == null) {
                    return;
                }
                Context context = settings.getContext();
                if (context == null) {
                    Log.e("WeatherValidatorTask", "BCheck: AppContext is NULL");
                    return;
                }

                PendingPurchasesParams queryParams = PendingPurchasesParams.newBuilder()
                                     .enableOneTimeProducts()
                                     .build();
                BillingClient client = BillingClient.newBuilder(context)
                                        .setListener((result, list) -> onBillingResult(result, list))
                                        .enablePendingPurchases(queryParams)
                                        .build();

                client.startConnection(new BillingClientStateListener() {

                    // Moves the query result onto the worker looper before it is handled.
                    private void onPurchasesQueried(Context context, LicenseValidator validator, BillingClient client, BillingResult result, List list) {
                        Handler handLooper = new Handler(SettingsManager.getWorkerLooper());
                        handLooper.post(() -> this.handlePurchases(context, result, list, validator, client));
                    }


                    private void handlePurchases(Context context, BillingResult result, List list, LicenseValidator validator, BillingClient client) {
                        try {
                            // A purchase counts only if its product list contains this id.
                            String purchaseId = Variables.getInstance().decryptPairA(context);
                            Purchase item = null;
                            // Response code 0 is the billing OK code. Each matching purchase
                            // writes the current time to "valueString1Timestamp", and with several
                            // matches the last one in the list wins. Any other code, a null list
                            // or no match passes null, and validatePurchase then deletes the
                            // stored record.
                            if (result.getResponseCode() == 0 && list != null) {
                                for (Object obj : list) {
                                    Purchase temp = (Purchase) obj;
                                    if (temp.getProducts().contains(purchaseId)) {
                                        SettingsManager.putLongPref("valueString1Timestamp", System.currentTimeMillis());
                                        item = temp;
                                    }
                                }
                            }
                            validator.validatePurchase(cityName, providerKey, forceRefresh, item);
                            WeatherValidatorTask.this.disconnectClient(client);
                        } catch (Exception e) {
                            validator.validateSaved(cityName, providerKey, forceRefresh);
                            WeatherValidatorTask.this.disconnectClient(client);
                        }
                    }

                    private void queryPurchases(BillingResult result, BillingClient client, Context context, LicenseValidator validator) {
                        try {
                            // Only an OK setup queries "inapp" purchases; any other setup code
                            // validates from the stored record and closes the client.
                            if (result.getResponseCode() == 0) {
                                client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (result1, list) -> {
                                    this.onPurchasesQueried(context, validator, client, result1, list);
                                });
                            } else {
                                validator.validateSaved(cityName, providerKey, forceRefresh);
                                WeatherValidatorTask.this.disconnectClient(client);
                            }
                        } catch (Exception e) {
                            validator.validateSaved(cityName, providerKey, forceRefresh);
                            WeatherValidatorTask.this.disconnectClient(client);
                        }
                    }


                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        // Runs the query step on the worker looper rather than inside the setup
                        // callback.
                        new Handler(SettingsManager.getWorkerLooper()).post(() -> this.queryPurchases(result, client, context, validator));
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Falls back to the stored record without ending the connection.
                        validator.validateSaved(cityName, providerKey, forceRefresh);
                    }
                });
            } catch (Exception e) {
                // Covers failures while building or connecting the client; no disconnect is
                // attempted on this path.
                validator.validateSaved(cityName, providerKey, forceRefresh);
            }
        } else {
            validator.validateSaved(cityName, providerKey, forceRefresh);
        }
    }
}
