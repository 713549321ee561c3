/*
 * Provides a preference whose dialog lets the user type a place name, search for matching
 * addresses and pick one, then stores the resulting text as the preference value. The preference
 * owns one EditText and one label TextView. The dialog fragment moves these in and out of a single
 * container as it switches between the entry, searching and result screens. A search runs through
 * SettingsManager LiveData: the fragment observes address results, a numeric search status and a
 * searching flag, and creates one SearchAddressesThread per query. Picking an address that has
 * coordinates writes latitude, longitude and a short title to settings, posts a LocationData, then
 * confirms and dismisses the dialog.
 */
package com.zalrevio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.location.Address;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.util.List;

import app.weather.LocationModels;

/**
 * The value is the location string, and setLocation is the only place it is assigned. A null or
 * empty value disables dependent preferences.
 */
public class SetLocationPreference extends CustomDialogPreference {
    /**
     * Created once per preference and reused by every dialog built from it, so it may still be
     * attached to a container from an earlier dialog when a new one starts.
     */
    private EditText editText;
    private TextView labelView;
    private String location;

    public SetLocationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The dialog layout must contain a view with the id ViewIds.locationContainer.
        // onBindDialogView uses that view as the parent for every view the fragment shows.
        setDialogLayoutResource(LayoutIds.setLocationDialog);

        // Passing the preference's attrs means XML attributes given to the preference are also
        // applied to this EditText.
        editText = new EditText(context, attrs);
        labelView = new TextView(context);

        editText.setId(android.R.id.edit);
        editText.setEnabled(true);
        labelView.setEnabled(true);
    }

    public SetLocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SetLocationPreference(Context context, AttributeSet attrs) {
        // When no style is given, the platform's edit-text preference style is the default.
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    @Override
    public boolean shouldDisableDependents() {
        // Example: a null or "" location disables dependents whatever the base class says, while a
        // non-empty value defers to super.
        return TextUtils.isEmpty(location) || super.shouldDisableDependents();
    }

    @Override
    public DialogFragment createDialogFragment() {
        // Each call builds a fresh fragment bound to this preference, and the fragment reads its
        // views and current value from it.
        return new LocationDialogFragment(this);
    }

    public void setLocation(String location) {
        // The blocking state is captured before the change, so dependents are notified only when
        // empty/non-empty flips. Example: null to "Paris" calls notifyDependencyChange(false);
        // "Paris" to "Rome" calls nothing.
        final boolean wasBlocking = shouldDisableDependents();

        this.location = location;

        // persistString writes only when the preference is persistent, so a non-persistent value
        // lives only in location and in LocationSavedState.
        persistString(location);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as a string, and onSetInitialValue casts it back to
        // String.
        return a.getString(index);
    }

    public EditText getEditText() {
        return editText;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public String getLocation() {
        return this.location;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class must match exactly, so any other Parcelable, including the base class's own
        // state, goes to super unchanged.
        if (state == null || !state.getClass().equals(LocationSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        LocationSavedState myState = (LocationSavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restoring goes through setLocation, so dependents are notified if the restored value
        // changes between empty and non-empty.
        setLocation(myState.locationValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state
            return superState;
        }

        // A non-persistent value would otherwise be lost when the view is recreated, so the
        // current location is wrapped around the base state.
        final LocationSavedState myState = new LocationSavedState(superState);
        myState.locationValue = getLocation();
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field value is the fallback if nothing was persisted.
        // Otherwise the XML default is cast to String, so a missing default gives a null location,
        // which blocks dependents.
        setLocation(restoreValue ? getPersistedString(location) : (String) defaultValue);
    }

    /**
     * Screens are switched by removing views from the shared container and appending others, not
     * by visibility. Entry shows the label, the edit field and the search panel. Searching shows
     * the progress row and the cancel panel. Results shows the status text and a list of tappable
     * rows. A failure or a stop returns to entry, with a message under the edit field.
     */
    public static class LocationDialogFragment extends PreferenceDialogFragmentCompat {
        /**
         * Built in onStart. It holds the spinner, and the status text joins it while a search
         * runs.
         */
        private LinearLayout progressRow;
        /**
         * searchPanel holds the cancel and search buttons, and cancelPanel holds the stop button
         * shown during a search.
         */
        private RelativeLayout searchPanel, cancelPanel;

        /**
         * Handles fetched from SettingsManager. Each is non-null only while its observer is
         * registered, because removeObservers sets them back to null.
         */
        private MutableLiveData stateData, resultsData, searchingData;
        /**
         * The last result list handed to showResults. A result row's tag is an index into it.
         */
        private List<Address> addresses;

        private Context context;
        /**
         * The locationContainer view found in onBindDialogView. addToContainer adds nothing while
         * it is null.
         */
        private ViewGroup container;

        private Button cancelButton, confirmButton, stopButton;
        private String query;
        private TextView statusText;
        private ProgressBar progressBar;

        SetLocationPreference preference;

        /**
         * The current or last search. A new one is created only when none exists or the previous
         * one has terminated.
         */
        private SearchAddressesThread searchThread;

        /**
         * observeForever registrations are tied to no lifecycle, so they stay active until removed
         * here. Setting the fields to null makes the next observe call fetch the LiveData again.
         */
        private void removeObservers() {
            if (resultsData != null) {
                resultsData.removeObserver(resultsObserver);
                resultsData = null;
            }
            if (stateData != null) {
                stateData.removeObserver(stateObserver);
                stateData = null;
            }
            if (searchingData != null) {
                searchingData.removeObserver(searchingObserver);
                searchingData = null;
            }
        }

        /**
         * One listener serves the three buttons and every result row. Buttons are told apart by
         * id, and rows by their tag.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int viewId = view.getId();

                if (viewId == ViewIds.searchButton) {
                    final EditText editText = preference.getEditText();
                    final TextView textLabel = preference.getLabelView();

                    query = editText.getText().toString();

                    if (query.equals("")) {
                        // Empty query: accept the value and close the dialog
                        onDialogClosed(true);
                        final Dialog dialog = getDialog();
                        if(dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        // Switches to the searching screen: the entry views are removed, and the
                        // status text, centred, is moved into the progress row beside the spinner.
                        container.removeView(editText);
                        container.removeView(textLabel);
                        container.removeView(searchPanel);

                        statusText.setText(StringIds.searchingAddresses);
                        statusText.setGravity(Gravity.CENTER);

                        // statusText may still sit in the container from an earlier status or
                        // results screen, and addView rejects a child that already has a parent.
                        final ViewParent viewParent = statusText.getParent();

                        if (viewParent != null) {
                            ((ViewGroup) viewParent).removeView(statusText);
                        }

                        progressRow.addView(statusText);

                        addToContainer(progressRow);
                        addToContainer(cancelPanel);

                        // observeForever must be called on the main thread, so a caller on another
                        // thread posts the registration through MainHandler.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            observeResults();
                        } else {
                            new MainHandler().execute(new Runnable() {
                                @Override
                                public void run() {
                                    observeResults();
                                }
                            });
                        }

                        // Example: the first search sees null and creates a thread. A second tap
                        // while that thread is in any state but TERMINATED logs an error and shows
                        // a toast instead.
                        final Thread.State searchThreadState = searchThread == null ? null : searchThread.getState();

                        if (searchThreadState == null ||
                                searchThreadState == Thread.State.TERMINATED) {
                            searchThread = new SearchAddressesThread(query);
                        } else {
                            Log.e("SetLocationPrefDlg", "searchAddressesThread already running");
                            Toast.makeText(context, context.getString(StringIds.locationError),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (viewId == ViewIds.cancelButton) {
                    final Dialog dialog = getDialog();
                    if (dialog != null) {
                        // Cancels the dialog without copying anything from the edit field into the
                        // preference.
                        dialog.cancel();
                    }
                } else if (viewId == ViewIds.stopButton) {
                    if (searchThread != null &&
                            searchThread.getState() != Thread.State.TERMINATED) {
                        // Cancelling only signals the thread. The screen returns to entry at once
                        // with the canceled message, code 4.
                        searchThread.cancel();
                    }
                    showStatus(4);
                }

                // Each result row built in showResults carries its position as a string tag, which
                // is parsed back into an index. Example: the third row has tag "2" and selects
                // addresses.get(2).
                if (view.getTag() != null) {
                    int index = Integer.parseInt(view.getTag().toString());
                    showAddress(addresses.get(index));
                }
            }
        };

        /**
         * Codes 1 to 4 select the load-failed, search-failed, no-result and canceled messages, and
         * any other code keeps the current text. In every case the searching views are removed and
         * the entry screen is rebuilt, with the status text between the edit field and the search
         * panel.
         */
        private void showStatus(int status) {
            final EditText editText = preference.getEditText();
            final TextView labelView = preference.getLabelView();

            switch (status) {
                case 1:
                    statusText.setText(StringIds.addressLoadFailed);
                    break;
                case 2:
                    statusText.setText(StringIds.addressSearchFailed);
                    break;
                case 3:
                    statusText.setText(StringIds.noAddressFound);
                    break;
                case 4:
                    statusText.setText(StringIds.searchCanceled);
                    break;
            }

            container.removeView(progressRow);
            container.removeView(cancelPanel);

            addToContainer(labelView);
            addToContainer(editText);

            statusText.setGravity(Gravity.START);

            // addToContainer first detaches statusText from the progress row, so it moves rather
            // than being duplicated.
            addToContainer(statusText);

            addToContainer(searchPanel);
        }

        /**
         * query is the full text put in the edit field. shortName leaves out the country unless
         * nothing else is known, and it becomes the stored title. Example: locality Lyon, admin
         * area Rhone, country France gives query "Lyon, Rhone, France" and shortName "Lyon,
         * Rhone". An admin area equal to the locality, ignoring case, is not repeated.
         */
        private void showAddress(Address address) {
            final EditText editText = preference.getEditText();
            query = "";

            String shortName = "";

            String locality = address.getLocality();
            if (locality != null) {
                query = shortName = locality;
            }

            String adminArea = address.getAdminArea();
            if (adminArea != null && !adminArea.equalsIgnoreCase(locality)) {
                if (!query.isEmpty()) {
                    query += ", ";
                    shortName += ", ";
                }
                query += adminArea;
                shortName += adminArea;
            }

            String countryName = address.getCountryName();
            if (countryName != null) {
                if (!query.isEmpty()) query += ", ";
                query += countryName;
                if (shortName.isEmpty())
                    shortName = countryName;
            }

            // With no named parts, the first address line is used for both texts, or the
            // unnamed-location string when that line is empty or missing.
            if (query.isEmpty()) {
                String addressLine = address.getAddressLine(0);
                if (addressLine == null || addressLine.isEmpty()) addressLine = context.getString(StringIds.unnamedLocation);
                query = addressLine;
                shortName = addressLine;
            }

            // The edit field carries the chosen name, so that onDialogClosed(true) stores it as
            // the preference value.
            editText.setText(query);

            // Without both coordinates nothing is saved, and the dialog stays open after the error
            // toast.
            if (address.hasLatitude() && address.hasLongitude()) {
                String latitude = String.valueOf(address.getLatitude());
                String longitude = String.valueOf(address.getLongitude());
                if (!latitude.isEmpty() && !longitude.isEmpty()) {
                    // When there is no SettingsManager instance the method returns here, before
                    // any setting is written and before the dialog is confirmed.
                    final SettingsManager settingsManager = SettingsManager.peekInstance();
                    if (settingsManager == null) {
                        return;
                    }
                    // Coordinates are stored as the decimal strings from String.valueOf, and the
                    // same three values are then posted to the location LiveData.
                    SettingsManager.putStringPref("latitude", latitude);
                    SettingsManager.putStringPref("longitude", longitude);
                    SettingsManager.putStringPref("titleLocationName", shortName);

                    Log.i("SetLocationPrefDlg", "Location data (manual) saved: " + shortName);

                    settingsManager.getLocationLiveData().postValue(new LocationModels.LocationData(latitude, longitude, shortName));
                } else {
                    Toast.makeText(context, context.getString(StringIds.locationError), Toast.LENGTH_LONG).show();
                    Log.e("SetLocationPrefDlg", "Error: extracting coordinates from location");
                }

                // Trigger dialog confirmation
                onDialogClosed(true);
                // Dismissed only after onDialogClosed has copied the edit text into the preference
                // and removed the observers.
                final Dialog dialog = getDialog();
                if(dialog != null) {
                    dialog.dismiss();
                }
                return;
            }

            Toast.makeText(context, context.getString(StringIds.locationError), Toast.LENGTH_LONG).show();
            Log.e("SetLocationPrefDlg", "Error: wrong location coordinates");

        }

        /**
         * A single match is taken at once, with no list. Otherwise the searching views are
         * replaced by the choose-address prompt and one row per address. The edit field and search
         * panel are not re-added on this screen, and an empty list shows only the prompt.
         */
        private void showResults(List<Address> addresses) {
            this.addresses = addresses;

            if (addresses.size() == 1) {
                showAddress(addresses.get(0));
                return;
            }

            container.removeView(progressRow);
            container.removeView(cancelPanel);

            statusText.setText(StringIds.chooseAddress);
            statusText.setGravity(Gravity.START);

            addToContainer(statusText);

            final LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            for (int i = 0; i < addresses.size(); i++) {
                final TextView textView = new TextView(context);
                textView.setPadding(0, (int) context.getResources().getDimension(DimenIds.dialogPadding),
                        0, (int) context.getResources().getDimension(DimenIds.dialogPadding));
                textView.setTextColor(app.folders.ThemeUtils.getAttrColor(getContext(), android.R.attr.textColorPrimary));

                Address address = addresses.get(i);

                String shownAddress = "";

                String locality = address.getLocality();
                if (locality != null) shownAddress = locality;

                // Unlike showAddress, the admin area is not compared with the locality. Example:
                // locality Paris, admin area Paris and country France show "Paris, Paris, France"
                // here, while showAddress fills in "Paris, France".
                String adminArea = address.getAdminArea();
                if (adminArea != null) {
                    if (!shownAddress.isEmpty()) shownAddress += ", ";
                    shownAddress += adminArea;
                }

                String countryName = address.getCountryName();
                if (countryName != null) {
                    if (!shownAddress.isEmpty()) shownAddress += ", ";
                    shownAddress += countryName;
                }

                // A row whose address has none of the three parts shows the unnamed-location text.
                if (shownAddress.isEmpty()) shownAddress = context.getString(StringIds.unnamedLocation);

                textView.setText(shownAddress);
                textView.setTag("" + i);
                textView.setOnClickListener(clickListener);
                linearLayout.addView(textView);
            }

            addToContainer(linearLayout);
        }

        /**
         * Registers the searching-flag observer. When there is no SettingsManager instance,
         * nothing is observed.
         */
        private void observeSearching() {
            final SettingsManager settingsManager = SettingsManager.peekInstance();
            if (settingsManager == null) {
                return;
            }

            if (searchingData == null)
                searchingData = settingsManager.getSearchingLiveData();

            searchingData.observeForever(searchingObserver);
        }

        /**
         * Results and status are always observed together. When there is no SettingsManager
         * instance, neither is observed and the searching screen gets no updates.
         */
        private void observeResults() {
            final SettingsManager settingsManager = SettingsManager.peekInstance();
            if (settingsManager == null) {
                return;
            }

            if (resultsData == null)
                resultsData = settingsManager.getAddressesLiveData();

            if (stateData == null)
                stateData = settingsManager.getSearchStatusLiveData();

            resultsData.observeForever(resultsObserver);
            stateData.observeForever(stateObserver);
        }

        /**
         * Runs while the dialog is created, before onStart. The edit field is refilled from the
         * stored location, and the label and field are attached ahead of the search panel that
         * onStart appends.
         */
        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            final EditText editText = preference.getEditText();
            editText.setText(preference.getLocation());

            final TextView textView = preference.getLabelView();
            textView.setText(StringIds.enterLocation);

            container = view.findViewById(ViewIds.locationContainer);

            addToContainer(textView);
            addToContainer(editText);
        }

        /**
         * A positive close copies the edit text into the preference unless the change listener
         * returns false. Every close removes the observers on the main thread. A negative close
         * casts the context to AppCompatActivity and finishes its task, so cancelling the dialog
         * also ends the hosting activity.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
            if (positiveResult) {
                final EditText editText = preference.getEditText();

                String value = editText.getText().toString();
                if (value == null) {
                    value = "";
                }

                if (preference.callChangeListener(value)) {
                    preference.setLocation(value);
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                removeObservers();
            } else {
                new MainHandler().execute(new Runnable() {
                    @Override
                    public void run() {
                        removeObservers();
                    }
                });
            }

            if (!positiveResult) {
                final AppCompatActivity activity = (AppCompatActivity) context;
                if(activity != null) {
                    activity.finishAndRemoveTask();
                }
            }
        }

        /**
         * Clearing both builder buttons leaves the search panel as the only button row. Its
         * buttons reuse the preference's positive and negative texts.
         */
        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, null);
        }

        /**
         * The view is detached from its current parent first, since addView refuses a child that
         * already has one. It is then appended with MATCH_PARENT width and WRAP_CONTENT height.
         */
        protected void addToContainer(View view) {
            final ViewParent parent = view.getParent();
            if (parent != view) {
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
            if (container != null) {
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        /**
         * The context is taken from the preference at construction. The arguments carry getKey()
         * under "key".
         */
        public LocationDialogFragment(SetLocationPreference preference) {
            this.preference = preference;
            this.context = preference.getContext();

            final Bundle bundle = new Bundle();
            bundle.putString("key", preference.getKey());
            this.setArguments(bundle);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        /**
         * A search still running when the dialog goes away is cancelled, whichever path closed the
         * dialog.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (searchThread != null && searchThread.getState() != Thread.State.TERMINATED) {
                searchThread.cancel();
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            // The searching observer is registered on every onStart, on the main thread as
            // observeForever requires.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                observeSearching();
            } else {
                new MainHandler().execute(new Runnable() {
                    @Override
                    public void run() {
                        observeSearching();
                    }
                });
            }

            // Panels and the progress row are built on the first onStart only; a later onStart
            // (the dialog shown again after the app was in the background) keeps the views already
            // in container. They are inflated against container for layout params but not attached
            // to it.
            if (searchPanel != null) return;
            searchPanel = (RelativeLayout) getDialog().getLayoutInflater().inflate(LayoutIds.searchPanel, container, false);

            addToContainer(searchPanel);

            // The search button is the panel's confirm button. Both buttons go to the shared click
            // listener.
            cancelButton = searchPanel.findViewById(ViewIds.cancelButton);
            confirmButton = searchPanel.findViewById(ViewIds.searchButton);

            cancelButton.setText(preference.getNegativeButtonText());
            confirmButton.setText(preference.getPositiveButtonText());

            cancelButton.setOnClickListener(clickListener);
            confirmButton.setOnClickListener(clickListener);

            // Inflated now, but attached to the container only when a search starts.
            cancelPanel = (RelativeLayout) getDialog().getLayoutInflater().inflate(LayoutIds.cancelPanel, container, false);
            stopButton = cancelPanel.findViewById(ViewIds.stopButton);
            stopButton.setText(preference.getNegativeButtonText());
            stopButton.setOnClickListener(clickListener);

            progressRow = new LinearLayout(context);
            progressRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            progressRow.setOrientation(LinearLayout.HORIZONTAL);
            progressRow.setPadding((int) context.getResources().getDimension(DimenIds.dialogPadding),
                    (int) context.getResources().getDimension(DimenIds.progressPaddingVertical),
                    (int) context.getResources().getDimension(DimenIds.dialogPadding),
                    (int) context.getResources().getDimension(DimenIds.progressPaddingVertical));

            statusText = new TextView(context);

            // Side margins of dialogPadding keep the status text off the spinner and the row edge
            // while it sits in the progress row.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(
                    (int) context.getResources().getDimension(DimenIds.dialogPadding),
                    layoutParams.topMargin,
                    (int) context.getResources().getDimension(DimenIds.dialogPadding),
                    layoutParams.bottomMargin);
            statusText.setLayoutParams(layoutParams);

            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressRow.addView(progressBar);
        }

        /**
         * Receives Integer status codes for showStatus. observeForever hands the latest value to
         * each new observer, so a handled code is cleared by posting null. Otherwise an old status
         * would replay on the next search. The null that arrives afterwards is ignored.
         */
        private final Observer stateObserver = new Observer() {
            @Override
            public void onChanged(Object o) {
                handleState((Integer) o);
            }

            public void handleState(Integer state) {
                if (state != null) {
                    if (stateData != null) stateData.postValue(null);
                    showStatus(state);
                }
            }
        };

        private final Observer searchingObserver = new Observer() {
            @Override
            public void onChanged(Object o) {
                handleSearching((Boolean) o);
            }

            public void handleSearching(Boolean searching) {

            }
        };

        /**
         * Receives address lists from the search. A handled list is cleared to null in the same
         * way as the status, so a later registration does not show an old list.
         */
        private final Observer resultsObserver = new Observer() {
            @Override
            public void onChanged(Object o) {
                handleResults((List) o);
            }

            public void handleResults(List results) {
                if (results != null) {
                    if (resultsData != null) resultsData.postValue(null);
                    showResults(results);
                }
            }
        };
    }

    /**
     * Holds the location across state saves when isPersistent() is false. The read in the Parcel constructor
     * must follow the same order as writeToParcel.
     */
    private static class LocationSavedState extends Preference.BaseSavedState {
        String locationValue;

        public LocationSavedState(Parcel source) {
            super(source);
            locationValue = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(locationValue);
        }

        public LocationSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Lets the system rebuild the state from a Parcel through the Parcel constructor.
         */
        public static final Parcelable.Creator<LocationSavedState> CREATOR =
                new Parcelable.Creator<LocationSavedState>() {
                    public LocationSavedState createFromParcel(Parcel in) {
                        return new LocationSavedState(in);
                    }

                    public LocationSavedState[] newArray(int size) {
                        return new LocationSavedState[size];
                    }
                };
    }
}
