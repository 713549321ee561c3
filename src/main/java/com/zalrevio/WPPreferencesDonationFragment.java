/*
 * Builds the donation settings screen from XML and labels its entries with product data held by
 * the hosting WPPreferencesActivity. Each entry's key is a billing product id. Entries found for
 * the monthly and one-time products get their price appended to the title and receive the
 * activity's shared click listener. Entries whose ids appear in the pending purchase list then get
 * an owned label and are disabled. Dialogs go through CustomDialogPreference before the standard
 * handling.
 */
package com.zalrevio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.List;

public class WPPreferencesDonationFragment extends PreferenceFragmentCompat {

    private final String TAG = "WPPreferencesFragment";
    private SharedPreferences settings;
    private Preference.OnPreferenceClickListener onPreferenceClickListener;
    private WPPreferencesActivity wpPreferencesActivity;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "onSharedPreferenceChanged: activity is null");
            return;
        }
        try {
            // If the resource cannot be loaded, setup stops, since none of the product keys would
            // then be found.
            setPreferencesFromResource(XmlIds.donationPreferences, rootKey);
        } catch (Exception e) {
            Log.e(TAG, "onCreate: unable to open XML, return", e);
            return;
        }
        // The hosting activity is the source of the product details, the pending ids and the click
        // listener, so nothing below can run without it.
        wpPreferencesActivity = WPPreferencesActivity.fromContext(activity);
        if (wpPreferencesActivity == null) {
            Log.w(TAG, "wtf??? preference activity is null");
            return;
        }
        onPreferenceClickListener = wpPreferencesActivity.getPreferenceClickListener();
        settings = SettingsManager.getPrefs();
        if (settings == null)
            return;

        // One try block covers all three steps. An exception while handling the monthly details
        // therefore also skips the one-time prices and the owned marks, and it is only logged.
        try{
            processProductDetailsList(wpPreferencesActivity.getMonthlyDonationDetails());
            processProductDetailsList(wpPreferencesActivity.getOneTimeDonationDetails());
            setOwnedRegularDonation(wpPreferencesActivity.getPendingPurchaseIds());
        }catch (Exception e){
            Log.e(TAG, "query details for IA donates error: ", e);
        }
    }

    /**
     * A null list does nothing, and products with no matching preference key are skipped. Each
     * call appends to the current title, so running it twice for one product adds the price twice.
     */
    public void processProductDetailsList(List<com.android.billingclient.api.ProductDetails> productDetailsList){
        if (productDetailsList != null) {
            for (com.android.billingclient.api.ProductDetails productDetail : productDetailsList) {
                Preference donatePreference = findPreference(productDetail.getProductId());
                if (donatePreference != null) {
                    String priceString = null;
                    // A one-time offer takes precedence over subscription offers. For a
                    // subscription, only the first offer's first pricing phase is used: a title
                    // "Monthly" with formatted price "1.99" becomes "Monthly 1.99".
                    if (productDetail.getOneTimePurchaseOfferDetails() != null) {
                        priceString = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    } else if (productDetail.getSubscriptionOfferDetails() != null && !productDetail.getSubscriptionOfferDetails().isEmpty()) { // For subscriptions
                        priceString = productDetail.getSubscriptionOfferDetails().get(0)
                                .getPricingPhases().getPricingPhaseList().get(0)
                                .getFormattedPrice(); // Price of the first pricing phase
                    }
                    if (priceString != null) {
                        donatePreference.setTitle(donatePreference.getTitle() + " " + priceString);
                    }
                    // The listener is attached even when no price was found, so the entry stays
                    // clickable.
                    donatePreference.setOnPreferenceClickListener(onPreferenceClickListener);
                }
            }
        }
    }

    /**
     * Runs after the price step, so a matched title ends up as the title, then the price, then the
     * owned label. A null list does nothing.
     */
    public void setOwnedRegularDonation(List<String> purchaseQueryResult){
        if(purchaseQueryResult!=null) {
            for (String product : purchaseQueryResult) {
                Preference item = getPreferenceManager().findPreference(product);
                if (item != null) {
                    item.setTitle(item.getTitle() + " " + getString(StringIds.donationOwned));
                    // A disabled entry does not fire its click listener, so an owned donation
                    // cannot be started again from this screen.
                    item.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // When CustomDialogPreference returns true, it has handled the preference; otherwise the
        // library's default dialog is shown.
        if (!CustomDialogPreference.showDialog(this, preference)) {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
