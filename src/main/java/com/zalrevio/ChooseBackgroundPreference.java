/*
 * Presents a preference dialog of theme tiles and wallpaper controls, and sends the chosen theme
 * to the launcher callbacks held by SettingsManager. createDialogFragment builds
 * ChooseBackgroundDialog, whose constructor reads the purchase state from the hosting
 * WPPreferencesActivity, and onBindDialogView then wires every tile and control to one shared
 * click listener and one checkbox listener. In the free version, paid controls are greyed, and
 * tapping them opens a purchase prompt instead of acting. The mode flags, smallScreen and
 * launchingActivity are shared by the handlers. onDismiss finishes and removes the whole task
 * unless a handler set launchingActivity before the dialog was dismissed.
 */
package com.zalrevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Preference whose constructors all set the background chooser layout as the dialog layout, and
 * which hands out a fresh ChooseBackgroundDialog bound to itself each time a dialog fragment is
 * requested.
 */
public class ChooseBackgroundPreference extends CustomDialogPreference {

    /**
     * Fragment that owns the dialog's views and handlers; the view fields below stay null until
     * onBindDialogView has run, so the view-switching helpers must only be called after binding.
     */
    public static class ChooseBackgroundDialog extends androidx.preference.PreferenceDialogFragmentCompat {

        /**
         * Assigned only in the constructor, so it stays false when no WPPreferencesActivity is
         * found, and it keeps its value for the life of this fragment.
         */
        private boolean fullVersion;

        /**
         * Toggled by toggleButton: true shows the wallpaper controls, and false swaps them for the
         * two settings buttons (see setSolidModeViews).
         */
        private boolean solidModeEnabled = true;
        /**
         * Toggled by showAllButton on small screens: it starts true (collapsed), so the first tap
         * sets it false and expands the controls.
         */
        private boolean wallpaperModeEnabled = true;

        private Button settingsButtonOne;
        private Button settingsButtonTwo;
        private Button wallpaperButton;
        private Button toggleButton;
        private Button setWallpaperButton;
        private Button showAllButton;
        private CheckBox systemWallpaperCheckBox;
        /**
         * Captured from toggleButton before any free-version greying, so it holds the layout's own
         * colours; every restore is guarded by fullVersion, so free-version controls stay grey.
         */
        private ColorStateList defaultTextColors;
        private androidx.core.widget.NestedScrollView scrollView;

        /**
         * Recomputed in each onBindDialogView from the display height; true below 550 dp.
         */
        private boolean smallScreen = false;

        private final Context context;
        private final WPPreferencesActivity preferencesActivity;
        /**
         * One-shot flag read by onDismiss: true means the dismissal accompanies starting another
         * screen, so the task is kept and the flag is cleared.
         */
        private boolean launchingActivity = false;

        /**
         * The "key" argument is what PreferenceDialogFragmentCompat uses to look up its
         * preference, so it must be set before the fragment is attached.
         */
        public ChooseBackgroundDialog(ChooseBackgroundPreference preference) {
            context = preference.getContext();

            Bundle b = new Bundle();
            b.putString("key", preference.getKey());
            setArguments(b);

            // May be null; then fullVersion stays false and showPurchaseDialog returns without
            // showing anything.
            preferencesActivity = WPPreferencesActivity.fromContext(context);
            if (preferencesActivity != null) {
                fullVersion = preferencesActivity.isFullVersionPurchased();
            }
        }

        /**
         * Shows nothing when there is no host activity or the full version is already owned;
         * otherwise builds the message from the purchase text followed by the host's price suffix.
         */
        private void showPurchaseDialog() {
            if (preferencesActivity == null || fullVersion) {
                return;
            }
            String message = context.getString(StringIds.purchaseMessage);
            message += preferencesActivity.getFullVersionPriceSuffix();

            Dialog alert = new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle(context.getString(StringIds.purchaseTitle))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Sets launchingActivity before the purchase flow takes over, so the
                            // next dismissal of the chooser dialog does not finish the task;
                            // cancel closes only this alert.
                            if (preferencesActivity != null && !fullVersion) {
                                preferencesActivity.showLoadingFragment();
                                preferencesActivity.startPurchaseFlow();
                                launchingActivity = true;
                                dialog.cancel();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();

            // Touching outside or pressing cancel closes only the alert and leaves the chooser
            // dialog open.
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }

        /**
         * Uses themeSubVariant 1 for every tile that does not pass its own.
         */
        private void applyTheme(int backgroundPlace, int textColor, int buttonsType) {
            applyThemeWithFlag(backgroundPlace, textColor, buttonsType, 1);
        }

        /**
         * The launcher callback receives the arguments in the order textColor, backgroundPlace,
         * buttonsType, themeSubVariant, which differs from this method's order. The dialog is
         * dismissed even when no callback is registered, and that dismissal finishes the task.
         */
        private void applyThemeWithFlag(int backgroundPlace, int textColor, int buttonsType, int themeSubVariant) {
            SettingsManager.LauncherCallbacks callbacks = SettingsManager.getLauncherCallbacks();
            if (callbacks != null) {
                callbacks.setTheme(textColor, backgroundPlace, buttonsType, themeSubVariant);
            }

            // getDialog is null when the fragment has no dialog yet or has lost it; then the theme
            // is still applied but nothing is dismissed.
            Dialog d = getDialog();
            if (d != null) {
                d.dismiss();
            }
        }

        /**
         * Offers two saved variants of one theme plus a restore option. The neutral button saves
         * restorePlace but reuses the first text colour and buttons type, and the negative and
         * positive buttons save their own places with their own colour and type.
         */
        private void showThemeChoiceDialog(final int firstPlace,
                                           final int firstTextColor,
                                           final int firstButtonsType,
                                           final int secondPlace,
                                           final int secondTextColor,
                                           final int secondButtonsType,
                                           final int restorePlace) {
            // Each button applies a theme through applyTheme, which dismisses the chooser dialog,
            // and then cancels this alert; touching outside closes the alert without applying
            // anything.
            Dialog alert = new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle(context.getString(StringIds.themeChoiceTitle))
                    .setMessage(context.getString(StringIds.themeChoiceMessage))
                    .setNeutralButton(StringIds.themeChoiceNeutralButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            applyTheme(restorePlace, firstTextColor, firstButtonsType);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(StringIds.themeChoiceNegativeButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            applyTheme(firstPlace, firstTextColor, firstButtonsType);
                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(StringIds.themeChoicePositiveButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            applyTheme(secondPlace, secondTextColor, secondButtonsType);
                            dialog.cancel();
                        }
                    })
                    .create();

            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }

        /**
         * Opens the system wallpaper flow with the launcher offset extra set to 1.0f;
         * launchingActivity is not set here, so the dismissal below makes onDismiss finish this
         * task, and FLAG_ACTIVITY_NEW_TASK lets the picker start in its own task.
         */
        private void setSystemWallpaper(Dialog alertDialog) {
            Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
            intent.putExtra("com.zalrevio.launcher.WALLPAPER_OFFSET", 1.0f);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            try {
                // A start failure, such as no activity handling ACTION_SET_WALLPAPER, is only
                // logged; the dialog has already been dismissed by then.
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("ChooseBackgroundPref", "Error start activity intent", e);
            }
        }

        /**
         * The context must be an Activity or null: the cast throws for any other Context, and the
         * null check covers only null. finishAndRemoveTask also drops the task from the recents
         * list.
         */
        private void finishTask(Context context) {
            Activity activity = (Activity) context;
            if (activity != null) {
                activity.finishAndRemoveTask();
            }
        }

        /**
         * Shows or hides the extra controls on small screens. When enabled, only showAllButton
         * stays visible; when disabled, the wallpaper controls come back and solidModeEnabled is
         * reset so the solid mode toggle starts from its default state.
         */
        private void setWallpaperModeViews(boolean enabled) {
            if (enabled) {
                // Text colours are only changed for the full version, because the free version
                // keeps the grey set in onBindDialogView.
                if (fullVersion && defaultTextColors != null) {
                    // Scroll view visibility is not changed here, so the theme list keeps whatever
                    // visibility it had.
                    showAllButton.setTextColor(defaultTextColors);
                }
                showAllButton.setVisibility(View.VISIBLE);
                wallpaperButton.setVisibility(View.GONE);
                toggleButton.setVisibility(View.GONE);
                settingsButtonOne.setVisibility(View.GONE);
                settingsButtonTwo.setVisibility(View.GONE);
                setWallpaperButton.setVisibility(View.GONE);
                systemWallpaperCheckBox.setVisibility(View.GONE);
            } else {
                if (fullVersion && defaultTextColors != null) {
                    // Black text on showAllButton while the controls are expanded, default colours
                    // while they are collapsed.
                    showAllButton.setTextColor(Color.BLACK);
                }
                showAllButton.setVisibility(View.VISIBLE);
                wallpaperButton.setVisibility(View.VISIBLE);
                if (fullVersion && defaultTextColors != null) {
                    toggleButton.setTextColor(defaultTextColors);
                }
                toggleButton.setVisibility(View.VISIBLE);
                // Reset together with the toggle's default colour and the hidden settings buttons,
                // so that the next toggle tap moves to the settings-button layout.
                solidModeEnabled = true;
                settingsButtonOne.setVisibility(View.GONE);
                settingsButtonTwo.setVisibility(View.GONE);
                setWallpaperButton.setVisibility(View.VISIBLE);
                systemWallpaperCheckBox.setVisibility(View.VISIBLE);
            }
        }

        /**
         * When enabled, the theme list and most controls are hidden, leaving only the
         * set-wallpaper button and the checkbox; when disabled, the full layout returns with the
         * settings buttons hidden.
         */
        private void setSystemWallpaperViews(boolean enabled) {
            if (enabled) {
                scrollView.setVisibility(View.GONE);
                wallpaperButton.setVisibility(View.GONE);
                toggleButton.setVisibility(View.GONE);
                settingsButtonOne.setVisibility(View.GONE);
                settingsButtonTwo.setVisibility(View.GONE);
                setWallpaperButton.setVisibility(View.VISIBLE);
                systemWallpaperCheckBox.setVisibility(View.VISIBLE);
                showAllButton.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                wallpaperButton.setVisibility(View.VISIBLE);
                toggleButton.setVisibility(View.VISIBLE);
                settingsButtonOne.setVisibility(View.GONE);
                settingsButtonTwo.setVisibility(View.GONE);
                setWallpaperButton.setVisibility(View.VISIBLE);
                systemWallpaperCheckBox.setVisibility(View.VISIBLE);
                // On small screens the show-all button is brought back and wallpaperModeEnabled is
                // set to true.
                if (smallScreen) {
                    showAllButton.setVisibility(View.VISIBLE);
                    wallpaperModeEnabled = true;
                    if (fullVersion && defaultTextColors != null) {
                        toggleButton.setTextColor(Color.BLACK);
                    }
                }
            }
        }

        /**
         * enabled shows the theme list with the wallpaper controls; disabled keeps the list but
         * replaces the wallpaper button, set-wallpaper button and checkbox with the two settings
         * buttons. showAllButton is left as it is.
         */
        private void setSolidModeViews(boolean enabled) {
            if (enabled) {
                if (fullVersion && defaultTextColors != null) {
                    toggleButton.setTextColor(defaultTextColors);
                }
                scrollView.setVisibility(View.VISIBLE);
                wallpaperButton.setVisibility(View.VISIBLE);
                toggleButton.setVisibility(View.VISIBLE);
                settingsButtonOne.setVisibility(View.GONE);
                settingsButtonTwo.setVisibility(View.GONE);
                setWallpaperButton.setVisibility(View.VISIBLE);
                systemWallpaperCheckBox.setVisibility(View.VISIBLE);
            } else {
                if (fullVersion && defaultTextColors != null) {
                    toggleButton.setTextColor(Color.BLACK);
                }
                scrollView.setVisibility(View.VISIBLE);
                wallpaperButton.setVisibility(View.GONE);
                toggleButton.setVisibility(View.VISIBLE);
                settingsButtonOne.setVisibility(View.VISIBLE);
                settingsButtonTwo.setVisibility(View.VISIBLE);
                setWallpaperButton.setVisibility(View.GONE);
                systemWallpaperCheckBox.setVisibility(View.GONE);
            }
        }

        /**
         * Nothing is saved through the preference value; every effect happens in the click and
         * checkbox handlers.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
        }

        /**
         * Dispatches on view id through one if-else chain; ids not listed are ignored. Theme tiles
         * dismiss the dialog through applyTheme, while the mode toggles only change visibility and
         * keep it open.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(final View v) {
                Dialog dialog = getDialog();
                int id = v.getId();

                // Each item passes a background place, a text colour and a buttons type. Several
                // items share colour and type pairs but keep distinct places, so the place, not the
                // pair, tells the items apart.
                if (id == ViewIds.themeItem1) {
                    applyTheme(1, 1, 801);
                } else if (id == ViewIds.themeItem2) {
                    applyTheme(2, 2, 2);
                } else if (id == ViewIds.themeItem3) {
                    applyTheme(3, 1, 1);
                } else if (id == ViewIds.themeItem4) {
                    applyTheme(4, 4, 3);
                } else if (id == ViewIds.themeItem5) {
                    applyTheme(5, 1401, 4);
                } else if (id == ViewIds.themeItem14) {
                    applyTheme(14, 11, 10);
                } else if (id == ViewIds.themeItem6) {
                    applyTheme(6, 7, 602);
                } else if (id == ViewIds.themeItem15) {
                    // Passes sub-variant 4 instead of the default 1; the call reaches the callback
                    // as setTheme(14, 15, 11, 4) because of the argument reordering.
                    applyThemeWithFlag(15, 14, 11, 4);
                } else if (id == ViewIds.themeItem16) {
                    applyThemeWithFlag(16, 7, 12, 5);
                } else if (id == ViewIds.themeItem17) {
                    applyThemeWithFlag(17, 7, 14, 6);

                } else if (id == ViewIds.themeItem10004) {
                    applyTheme(10004, 401, 1003);
                } else if (id == ViewIds.themeItem10005) {
                    applyTheme(10005, 5, 1004);
                } else if (id == ViewIds.themeItem10006) {
                    applyTheme(10006, 7, 5);

                } else if (id == ViewIds.themeItem10012) {
                    applyTheme(10012, 9, 7);

                } else if (id == ViewIds.themeItem7) {
                    applyTheme(7, 12, 1);
                } else if (id == ViewIds.themeItem8) {
                    applyTheme(8, 2, 2);
                } else if (id == ViewIds.themeItem9) {
                    applyThemeWithFlag(9, 1, 1, 4);

                } else if (id == ViewIds.themeItem10013) {
                    // Example: neutral applies place 10014 with colour 10 and type 2, negative
                    // applies 10013 with 10 and 2, and positive applies 10010 with 1 and 1.
                    showThemeChoiceDialog(10013, 10, 2, 10010, 1, 1, 10014);
                } else if (id == ViewIds.themeItem10011) {
                    applyTheme(10011, 1, 1);

                } else if (id == ViewIds.themeItem100001) {
                    applyThemeWithFlag(100001, 7, 15, 4);
                } else if (id == ViewIds.themeItem100002) {
                    // Both variants share colour 18 and type 10, so the three buttons differ only
                    // by place: 100002, 100003 or 100004.
                    showThemeChoiceDialog(100002, 18, 10, 100003, 18, 10, 100004);
                } else if (id == ViewIds.themeItem100005) {
                    showThemeChoiceDialog(100005, 18, 1, 100006, 18, 1, 100007);
                } else if (id == ViewIds.themeItem100008) {
                    showThemeChoiceDialog(100008, 18, 7, 100009, 18, 7, 100010);
                } else if (id == ViewIds.themeItem1000011) {
                    showThemeChoiceDialog(100011, 18, 8, 100012, 18, 8, 100013);

                } else if (id == ViewIds.settingsButtonOne) {
                    // The early return leaves the chooser open under the purchase prompt.
                    if (!fullVersion) {
                        showPurchaseDialog();
                        return;
                    }
                    // The flag "s09" is passed as an extra to WPPreferencesActivity. Starting from
                    // the application context needs FLAG_ACTIVITY_NEW_TASK. launchingActivity is
                    // not set, so the dismissal finishes this task.
                    Intent intent = new Intent(context.getApplicationContext(), WPPreferencesActivity.class);
                    intent.putExtra("s09", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("ChooseBackgroundPref", "Error start activity intent", e);
                    }
                } else if (id == ViewIds.settingsButtonTwo) {
                    if (!fullVersion) {
                        showPurchaseDialog();
                        return;
                    }
                    Intent intent = new Intent(context.getApplicationContext(), WPPreferencesActivity.class);
                    // Same path as settingsButtonOne but with the extra "s08".
                    intent.putExtra("s08", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("ChooseBackgroundPref", "Error start activity intent", e);
                    }
                } else if (id == ViewIds.setWallpaperButton) {
                    // Not gated by purchase here; setSystemWallpaper dismisses the dialog and
                    // starts the picker.
                    setSystemWallpaper(dialog);
                } else if (id == ViewIds.wallpaperButton) {
                    // Set before the start and the dismissal so that onDismiss keeps the task.
                    // This path is open to free users too, and they also receive the price suffix;
                    // even if the start fails, the flag still spares the task and is then cleared.
                    launchingActivity = true;
                    Intent intent = new Intent(context, Choose3dBackgroundActivity.class);
                    intent.putExtra("fullVersion", fullVersion);
                    if (!fullVersion && preferencesActivity != null) {
                        intent.putExtra("fullVersionPrice", preferencesActivity.getFullVersionPriceSuffix());
                    }
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("ChooseBackgroundPref", "Error start startService", e);
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else if (id == ViewIds.toggleButton) {
                    // Paid only. Example: from the initial true, a first tap sets false and shows
                    // the settings buttons, and a second tap restores the wallpaper controls.
                    if (!fullVersion) {
                        showPurchaseDialog();
                        return;
                    }
                    if (solidModeEnabled) {
                        solidModeEnabled = false;
                    } else {
                        solidModeEnabled = true;
                    }
                    setSolidModeViews(solidModeEnabled);
                } else if (id == ViewIds.showAllButton) {
                    // Not gated by purchase. From the initial true, the first tap sets false and
                    // expands the hidden controls.
                    if (wallpaperModeEnabled) {
                        wallpaperModeEnabled = false;
                    } else {
                        wallpaperModeEnabled = true;
                    }
                    setWallpaperModeViews(wallpaperModeEnabled);
                }
            }
        };

        /**
         * Reacts to user changes of the system-wallpaper checkbox; programmatic checks made in
         * onBindDialogView happen before it is attached and do not reach it.
         */
        private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Free users cannot keep the box checked: a check is reverted and the purchase
                // prompt is shown.
                if (!fullVersion) {
                    if (isChecked && systemWallpaperCheckBox != null) {
                        systemWallpaperCheckBox.setChecked(false);
                    }
                    showPurchaseDialog();
                    return;
                }

                // The choice is saved before the views change, so the next onBindDialogView
                // restores it.
                SettingsManager.putBooleanPref("showSystemWallpaper", isChecked);
                setSystemWallpaperViews(isChecked);

                Dialog dialog = getDialog();
                if (dialog != null) {
                    // With a live wallpaper active, turning this on also opens the system picker.
                    // The dialog is then dismissed in every case, and because launchingActivity is
                    // not set, onDismiss finishes the task.
                    if (isChecked && WallpaperUtils.isLiveWallpaperActive(context)) {
                        setSystemWallpaper(dialog);
                    }
                    dialog.dismiss();
                }
            }
        };

        /**
         * Steps run in order: find the views, capture the colours, label the paid controls or
         * restore the saved checkbox, measure the screen, set the initial visibility, then attach
         * the listeners. The layout must provide every id with the cast type, otherwise the casts
         * or the listener calls throw.
         */
        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            scrollView = view.findViewById(ViewIds.scrollView);
            LinearLayout option1 = (LinearLayout) view.findViewById(ViewIds.themeItem1);
            LinearLayout option2 = (LinearLayout) view.findViewById(ViewIds.themeItem2);
            LinearLayout option3 = (LinearLayout) view.findViewById(ViewIds.themeItem3);
            LinearLayout option4 = (LinearLayout) view.findViewById(ViewIds.themeItem4);
            LinearLayout option5 = (LinearLayout) view.findViewById(ViewIds.themeItem5);
            LinearLayout option6 = (LinearLayout) view.findViewById(ViewIds.themeItem6);
            LinearLayout option7 = (LinearLayout) view.findViewById(ViewIds.themeItem10004);
            LinearLayout option8 = (LinearLayout) view.findViewById(ViewIds.themeItem10005);
            LinearLayout option9 = (LinearLayout) view.findViewById(ViewIds.themeItem10006);
            LinearLayout option10 = (LinearLayout) view.findViewById(ViewIds.themeItem10012);

            LinearLayout option11 = (LinearLayout) view.findViewById(ViewIds.themeItem7);
            LinearLayout option12 = (LinearLayout) view.findViewById(ViewIds.themeItem8);
            LinearLayout option13 = (LinearLayout) view.findViewById(ViewIds.themeItem9);

            LinearLayout option14 = (LinearLayout) view.findViewById(ViewIds.themeItem10013);
            LinearLayout option15 = (LinearLayout) view.findViewById(ViewIds.themeItem10011);

            LinearLayout option16 = (LinearLayout) view.findViewById(ViewIds.themeItem14);
            LinearLayout option17 = (LinearLayout) view.findViewById(ViewIds.themeItem15);
            LinearLayout option18 = (LinearLayout) view.findViewById(ViewIds.themeItem16);
            LinearLayout option19 = (LinearLayout) view.findViewById(ViewIds.themeItem17);

            LinearLayout option20 = (LinearLayout) view.findViewById(ViewIds.themeItem100001);
            LinearLayout option21 = (LinearLayout) view.findViewById(ViewIds.themeItem100002);
            LinearLayout option22 = (LinearLayout) view.findViewById(ViewIds.themeItem100005);
            LinearLayout option23 = (LinearLayout) view.findViewById(ViewIds.themeItem100008);
            LinearLayout option24 = (LinearLayout) view.findViewById(ViewIds.themeItem1000011);

            settingsButtonOne = view.findViewById(ViewIds.settingsButtonOne);
            settingsButtonTwo = view.findViewById(ViewIds.settingsButtonTwo);
            wallpaperButton = view.findViewById(ViewIds.wallpaperButton);
            toggleButton = view.findViewById(ViewIds.toggleButton);
            setWallpaperButton = view.findViewById(ViewIds.setWallpaperButton);
            systemWallpaperCheckBox = view.findViewById(ViewIds.systemWallpaperCheckBox);
            showAllButton = view.findViewById(ViewIds.showAllButton);
            // Attached early and again below, so tapping the toggle goes through clickListener
            // even if onBindDialogView returns early.
            toggleButton.setOnClickListener(clickListener);

            // Must run before the free-version branch, which overwrites toggleButton's colour with
            // grey.
            defaultTextColors = toggleButton.getTextColors();

            if (!fullVersion) {
                // Each paid control gets its label, a space and the full-version suffix, and turns
                // grey. The checkbox is forced off before its listener is attached, so no purchase
                // prompt appears.
                settingsButtonOne.setText(String.format("%s %s", settingsButtonOne.getText(), context.getString(StringIds.fullVersionSuffix)));
                settingsButtonOne.setTextColor(Color.GRAY);
                settingsButtonTwo.setText(String.format("%s %s", settingsButtonTwo.getText(), context.getString(StringIds.fullVersionSuffix)));
                settingsButtonTwo.setTextColor(Color.GRAY);
                wallpaperButton.setText(String.format("%s %s", wallpaperButton.getText(), context.getString(StringIds.fullVersionSuffix)));
                wallpaperButton.setTextColor(Color.GRAY);
                systemWallpaperCheckBox.setText(String.format("%s %s", systemWallpaperCheckBox.getText(), context.getString(StringIds.fullVersionSuffix)));
                systemWallpaperCheckBox.setTextColor(Color.GRAY);
                systemWallpaperCheckBox.setChecked(false);
                toggleButton.setText(String.format("%s %s", toggleButton.getText(), context.getString(StringIds.fullVersionSuffix)));
                toggleButton.setTextColor(Color.GRAY);
            } else {
                // When the prefs are null, this return skips the small-screen layout and all
                // listener attachment below, leaving only toggleButton wired.
                SharedPreferences prefs = SettingsManager.getPrefs();
                if (prefs == null) {
                    return;
                }
                boolean systemWallpaperEnabled = prefs.getBoolean("showSystemWallpaper", false);

                if (systemWallpaperEnabled) {
                    // A saved true is dropped while a live wallpaper is active, and then the box
                    // keeps its inflated state; otherwise the box mirrors the saved value.
                    if (WallpaperUtils.isLiveWallpaperActive(context)) {
                        SettingsManager.putBooleanPref("showSystemWallpaper", false);
                    } else {
                        systemWallpaperCheckBox.setChecked(true);
                    }
                } else {
                    systemWallpaperCheckBox.setChecked(false);
                }
                setSystemWallpaperViews(systemWallpaperCheckBox.isChecked());
            }

            smallScreen = false;
            // Height in dp is pixels divided by density, for the current orientation. Example:
            // 1280 px at density 2.0 gives 640 dp (not small), while 800 px at 2.0 gives 400 dp
            // (small).
            int heightDp = (int) (context.getResources().getDisplayMetrics().heightPixels
                    / context.getResources().getDisplayMetrics().density);
            if (heightDp < 550) {
                smallScreen = true;
            }

            // Runs only with the box unchecked, because a checked box has already collapsed the
            // layout through setSystemWallpaperViews(true). On small screens it overrides that
            // call's result with the collapsed layout matching wallpaperModeEnabled's initial
            // true.
            if (!systemWallpaperCheckBox.isChecked()) {
                if (smallScreen) {
                    showAllButton.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.VISIBLE);
                    wallpaperButton.setVisibility(View.GONE);
                    toggleButton.setVisibility(View.GONE);
                    settingsButtonOne.setVisibility(View.GONE);
                    settingsButtonTwo.setVisibility(View.GONE);
                    setWallpaperButton.setVisibility(View.GONE);
                    systemWallpaperCheckBox.setVisibility(View.GONE);
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    wallpaperButton.setVisibility(View.VISIBLE);
                    toggleButton.setVisibility(View.VISIBLE);
                    settingsButtonOne.setVisibility(View.GONE);
                    settingsButtonTwo.setVisibility(View.GONE);
                    setWallpaperButton.setVisibility(View.VISIBLE);
                    systemWallpaperCheckBox.setVisibility(View.VISIBLE);
                }
            }

            option1.setOnClickListener(clickListener);
            option2.setOnClickListener(clickListener);
            option3.setOnClickListener(clickListener);
            option4.setOnClickListener(clickListener);
            option5.setOnClickListener(clickListener);
            option6.setOnClickListener(clickListener);
            option7.setOnClickListener(clickListener);
            option8.setOnClickListener(clickListener);
            option9.setOnClickListener(clickListener);
            option10.setOnClickListener(clickListener);
            option11.setOnClickListener(clickListener);
            option12.setOnClickListener(clickListener);
            option13.setOnClickListener(clickListener);
            option14.setOnClickListener(clickListener);
            option15.setOnClickListener(clickListener);
            option16.setOnClickListener(clickListener);
            option17.setOnClickListener(clickListener);
            option18.setOnClickListener(clickListener);
            option19.setOnClickListener(clickListener);
            option20.setOnClickListener(clickListener);
            option21.setOnClickListener(clickListener);
            option22.setOnClickListener(clickListener);
            option23.setOnClickListener(clickListener);
            option24.setOnClickListener(clickListener);
            settingsButtonOne.setOnClickListener(clickListener);
            settingsButtonTwo.setOnClickListener(clickListener);
            setWallpaperButton.setOnClickListener(clickListener);
            wallpaperButton.setOnClickListener(clickListener);
            showAllButton.setOnClickListener(clickListener);

            // Attached last so that the setChecked calls above do not save prefs, dismiss the
            // dialog or prompt for purchase.
            systemWallpaperCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        /**
         * Null texts drop the default positive and negative buttons, so the dialog closes only
         * through its handlers, back or outside touch.
         */
        @Override
        protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);

            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, null);
        }

        /**
         * Every dismissal, including back, outside touch and applyTheme, finishes and removes the
         * task unless launchingActivity was set; the flag is cleared after sparing one dismissal.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (!launchingActivity) {
                finishTask(context);
            } else {
                launchingActivity = false;
            }
        }
    }

    /**
     * All three constructors end here, so every instance uses the background chooser layout.
     */
    public ChooseBackgroundPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setDialogLayoutResource(LayoutIds.chooseBackgroundDialog);
    }

    public ChooseBackgroundPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChooseBackgroundPreference(Context context, AttributeSet attrs) {
        // Falls back to the platform edit-text preference style when no style attribute is given.
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    @Override
    public androidx.fragment.app.DialogFragment createDialogFragment() {
        return new ChooseBackgroundDialog(this);
    }
}
