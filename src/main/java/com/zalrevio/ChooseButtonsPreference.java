/*
 * Presents a settings dialog that lists button layouts and saves the one the user taps.
 * Construction sets the dialog layout, and createDialogFragment() hands
 * CustomDialogPreference.showDialog() a ChooseButtonsDialog bound to this preference's key. That
 * dialog's onBindDialogView() attaches one shared listener to every choice view. The listener maps
 * the tapped view's id to a numeric code, stores it under "buttonsType", dismisses the dialog and
 * ends the host activity's task. The host activity comes from getContext(), which
 * CustomDialogPreference resolves to the enclosing Activity.
 */
package com.zalrevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class ChooseButtonsPreference extends CustomDialogPreference {
    public ChooseButtonsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Sets the dialog layout this preference inflates; it must hold every view id that onBindDialogView()
        // looks up, or findViewById returns null and onBindDialogView() throws.
        setDialogLayoutResource(LayoutIds.chooseButtonsDialog);
    }

    /**
     * Builds a new fragment on each call; showDialog() tags it with the preference key and does
     * not show a second one while a fragment with that tag already exists.
     */
    @Override
    public androidx.fragment.app.DialogFragment createDialogFragment() {
        return new ChooseButtonsPreference.ChooseButtonsDialog(this);
    }

    public ChooseButtonsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChooseButtonsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    /**
     * Fragment shown for the preference, with the chosen layout saved directly from click handling
     * rather than through the library's positive-result path.
     */
    public static class ChooseButtonsDialog extends androidx.preference.PreferenceDialogFragmentCompat {
        /**
         * Holds the preference's context, which dismissWithButtonType() casts to Activity;
         * CustomDialogPreference passes the enclosing Activity as that context when one is found
         * in the wrapper chain.
         */
        private android.content.Context context;

        /**
         * Writes the code before closing anything, so the choice is stored even though the
         * activity and its task are finished right afterwards. A null context casts to null and
         * skips the finish step; a non-Activity context makes the cast throw.
         */
        private void dismissWithButtonType(int buttonsType){
            SettingsManager.putIntPref("buttonsType", buttonsType);

            Dialog dialog = this.getDialog();
            if (dialog != null) {
                dialog.dismiss();
            }

            // The cast relies on the context being the host activity rather than a theme wrapper,
            // which is why CustomDialogPreference unwraps ContextWrappers when it is constructed.
            Activity activity = (Activity) context;
            if (activity != null) {
                activity.finishAndRemoveTask();
            }
        }

        /**
         * One final listener serves all choice views and picks the action by view id. Each
         * buttonsTypeN id stores the number N, for example buttonsType1301 stores 1301 and
         * buttonsType602 stores 602. An id that no branch matches does nothing, so a new layout
         * needs both a branch here and a registration in onBindDialogView().
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Cancelling closes the dialog without writing "buttonsType" and without finishing
                // the activity, unlike every other branch.
                if (id == ViewIds.cancelButton) {
                    Dialog dialog = ChooseButtonsDialog.this.getDialog();
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    return;
                }
                else if (id == ViewIds.buttonsType1) {
                    dismissWithButtonType(1);
                } else if (id == ViewIds.buttonsType101) {
                    dismissWithButtonType(101);
                } else if (id == ViewIds.buttonsType2) {
                    dismissWithButtonType(2);
                } else if (id == ViewIds.buttonsType201) {
                    dismissWithButtonType(201);
                } else if (id == ViewIds.buttonsType3) {
                    dismissWithButtonType(3);
                } else if (id == ViewIds.buttonsType1003) {
                    dismissWithButtonType(1003);
                } else if (id == ViewIds.buttonsType301) {
                    dismissWithButtonType(301);
                } else if (id == ViewIds.buttonsType1301) {
                    dismissWithButtonType(1301);
                } else if (id == ViewIds.buttonsType4) {
                    dismissWithButtonType(4);
                } else if (id == ViewIds.buttonsType1004) {
                    dismissWithButtonType(1004);
                } else if (id == ViewIds.buttonsType401) {
                    dismissWithButtonType(401);
                } else if (id == ViewIds.buttonsType1401) {
                    dismissWithButtonType(1401);
                } else if (id == ViewIds.buttonsType5) {
                    dismissWithButtonType(5);
                } else if (id == ViewIds.buttonsType6) {
                    dismissWithButtonType(6);
                } else if (id == ViewIds.buttonsType601) {
                    dismissWithButtonType(601);
                } else if (id == ViewIds.buttonsType602) {
                    dismissWithButtonType(602);
                } else if (id == ViewIds.buttonsType11) {
                    dismissWithButtonType(11);
                } else if (id == ViewIds.buttonsType12) {
                    dismissWithButtonType(12);
                } else if (id == ViewIds.buttonsType14) {
                    dismissWithButtonType(14);
                } else if (id == ViewIds.buttonsType7) {
                    dismissWithButtonType(7);
                } else if (id == ViewIds.buttonsType8) {
                    dismissWithButtonType(8);
                } else if (id == ViewIds.buttonsType801) {
                    dismissWithButtonType(801);
                } else if (id == ViewIds.buttonsType9) {
                    dismissWithButtonType(9);
                } else if (id == ViewIds.buttonsType10) {
                    dismissWithButtonType(10);
                }

                return;
            }
        };

        /**
         * Stores the preference key under "key", which PreferenceDialogFragmentCompat reads in
         * onCreate to look up its preference through the target fragment that showDialog() sets.
         */
        public ChooseButtonsDialog(ChooseButtonsPreference pref){
            context = pref.getContext();

            Bundle args = new Bundle();
            args.putString("key", pref.getKey());
            this.setArguments(args);
        }
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        @Override
        protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
            // Relies on the library builder's own configuration before removing its positive
            // button.
            super.onPrepareDialogBuilder(builder);
            // Clears the builder's positive button, so a choice or the dialog's Cancel closes the
            // dialog.
            builder.setPositiveButton(null, null);
        }

        @Override
        protected void onBindDialogView(View view) {
            // The super call sets up the shared dialog content before the listeners are attached.
            super.onBindDialogView(view);

            // Each of these 24 views gets the same listener; the ids here must match the branches
            // in clickListener one for one, or a tap either does nothing or the view is never
            // wired.
            view.findViewById(ViewIds.buttonsType1).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType101).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType2).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType201).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType3).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType1003).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType301).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType1301).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType4).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType1004).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType401).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType1401).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType5).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType6).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType601).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType602).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType11).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType12).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType14).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType7).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType8).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType801).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType9).setOnClickListener(clickListener);
            view.findViewById(ViewIds.buttonsType10).setOnClickListener(clickListener);
        }

        /**
         * Left empty because the choice is saved when a button is tapped, not when the dialog
         * closes with a positive result.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
        }
    }
}
