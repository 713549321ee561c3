/*
 * Shows an "about" dialog with the app's version name, a full-or-free label and, in debug builds,
 * a debug tag. The fragment reads the purchase state once, from the hosting preferences activity,
 * when it is constructed, and uses that snapshot to build the version text and to decide whether
 * the close button stays. In the free case, clicking that button starts the purchase flow and then
 * cancels the dialog.
 */
package com.zalrevio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutPreference extends CustomDialogPreference {

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The two shorter constructors chain into this one, so every construction path sets the
        // dialog layout.
        setDialogLayoutResource(ResLayout.about_dialog);
    }

    public AboutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AboutPreference(Context context, AttributeSet attrs) {
        // Defaults the style attribute to the platform's edit-text preference style.
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    @Override
    public androidx.fragment.app.DialogFragment createDialogFragment() {
        return new AboutDialogFragment(this);
    }

    public static class AboutDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat {

        /**
         * Set once in the constructor and read when the view is bound; the click listener checks
         * the purchase state again instead of using this value.
         */
        private boolean connected = false;

        private Context context;
        private WPPreferencesActivity preferencesActivity;

        public AboutDialogFragment(AboutPreference preference) {
            context = preference.getContext();
            preferencesActivity = WPPreferencesActivity.fromContext(context);

            if (preferencesActivity != null) {
                connected = preferencesActivity.isFullVersionPurchased();
            }

            // Pass the preference key
            Bundle bundle = new Bundle();
            // PreferenceDialogFragmentCompat looks up its preference through the "key" argument,
            // so this must be set before the fragment is shown.
            bundle.putString("key", preference.getKey());
            setArguments(bundle);
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            LinearLayout main = view.findViewById(ResId.about_layout);
            TextView versionText = view.findViewById(ResId.version_text);
            Button closeButton = view.findViewById(ResId.close_button);

            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the package lookup fails, the version text keeps its layout default and the close
            // button never gets a listener.
            if (packageInfo == null)
                return;
            // The text is built as prefix, a space and the version name, then a space and the full
            // or free label, and " debug" is appended when the is_debug resource is true.
            String versionName = context.getString(ResString.version_prefix) + " " + packageInfo.versionName;

            if (connected) {
                // The button is removed from main, so it has to be a direct child of that layout.
                main.removeView(closeButton);
                versionName += " " + context.getString(ResString.version_full);
            } else {
                closeButton.setOnClickListener(closeClickListener);
                versionName += " " + context.getString(ResString.version_free);
            }

            if (context.getResources().getBoolean(ResBool.is_debug))
                versionName += " debug";

            versionText.setText(versionName);
        }

        private final View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == ResId.close_button) {
                    // Checks the activity's purchase state now, so a purchase made after the
                    // dialog opened skips the flow.
                    if (preferencesActivity != null && !preferencesActivity.isFullVersionPurchased()) {
                        preferencesActivity.showLoadingFragment();
                        preferencesActivity.startPurchaseFlow();
                    }
                    // Cancels only after the purchase flow has been started, so the loading
                    // fragment is already showing when the dialog goes away.
                    Dialog dialog = getDialog();
                    if (dialog != null)
                        dialog.cancel();
                }
            }
        };

        @Override
        protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            // A null listener means the positive button simply dismisses the dialog, and a null
            // negative label hides that button.
            builder.setPositiveButton(ResString.ok, null);
            builder.setNegativeButton(null, null);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // do nothing here
        }

    }
}
