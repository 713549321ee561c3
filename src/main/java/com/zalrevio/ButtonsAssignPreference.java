/*
 * Provides a settings preference whose stored string is a button's title, and a dialog that
 * assigns an action type to one numbered button slot. The preference keeps the title in a field
 * and in persisted storage, and notifies dependents when the title switches between empty and
 * non-empty. The dialog reads the slot number in onBindDialogView and builds its views in onStart.
 * It then swaps its content area between the main form, a loading view and app lists that
 * background tasks fill. Confirming writes the chosen app intent or folder contents through
 * SettingsManager and the folder helper, informs launcher callbacks, and stores the title through
 * setValue.
 */
package com.zalrevio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.folders.FoldersDbHelper;
import app.folders.ThemeUtils;
import apps.AppEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the button title as a string preference and hands its editing to a ButtonsAssignDialog.
 */
public class ButtonsAssignPreference extends CustomDialogPreference
{
	public ButtonsAssignPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		// Every other constructor chains to this one, so the dialog layout is set whichever
		// constructor inflation uses.
		setDialogLayoutResource(LayoutIds.dialog_buttons_assign);
	}
	/**
	 * Current title; stays null until onSetInitialValue or a state restore assigns it.
	 */
	private String value;
	
	@Override
	public boolean shouldDisableDependents()
	{
		// An empty or null title disables dependent preferences, in addition to whatever the base
		// class decides.
		return TextUtils.isEmpty(value)||super.shouldDisableDependents();
	}

	/**
	 * Created lazily on first request and reused, so repeated calls return the same fragment
	 * instance.
	 */
	private ButtonsAssignDialog dialogFragment = null;

    @Override
    public DialogFragment createDialogFragment()
    {
        if (dialogFragment == null) dialogFragment = new ButtonsAssignDialog(this);
        return dialogFragment;
    }

	public void setValue(String text)
	{
		// Blocking state is compared before and after the change so dependents hear only of a
		// flip, e.g. going from "" to "Mail" turns blocking from true to false and sends one
		// notifyDependencyChange(false).
		final boolean wasBlocking=shouldDisableDependents();
		value=text;
        // The field is updated before persisting, so getValue returns the new title even when
        // nothing is written to storage.
        persistString(text);
		final boolean isBlocking=shouldDisableDependents();
		if (isBlocking!=wasBlocking)
		{
			notifyDependencyChange(isBlocking);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a,int index)
	{
        // The XML default is read as a string, which onSetInitialValue then casts back.
        return a.getString(index);
	}

	public String getValue()
	{
		return value;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Only a state of exactly this saved-state class carries a title; anything else, including
		// null, goes to the base class untouched.
		if (state == null||!state.getClass().equals(ButtonsAssignSavedState.class))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		ButtonsAssignSavedState myState=(ButtonsAssignSavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Going through setValue also persists the restored title and notifies dependents.
		setValue(myState.value);
	}
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState=super.onSaveInstanceState();
		// A persistent preference can reread its title from storage, so only the base state is
		// saved; otherwise the title travels inside the saved state.
		if (isPersistent())
		{
			return superState;
		}
		ButtonsAssignSavedState myState=new ButtonsAssignSavedState(superState);
		myState.value=getValue();
		return myState;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// On restore the stored string is read with the current field as fallback; otherwise the
		// XML default is used, and both paths notify dependents through setValue.
		setValue(restoreValue?getPersistedString(value):(String)defaultValue);
	}
	
	/**
	 * Parcelable state that carries the title for a non-persistent preference.
	 */
	private static class ButtonsAssignSavedState extends Preference.BaseSavedState
	{
		
		String value;
		
		public ButtonsAssignSavedState(Parcel source)
		{
			super(source);
			// Fields are read in the order writeToParcel writes them: base state first, then the
			// title.
			value=source.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}
		
		public ButtonsAssignSavedState(Parcelable source)
		{
			super(source);
		}
		
		/**
		 * Lets the platform rebuild this state from a parcel when the preference is restored.
		 */
		public static final Parcelable.Creator<ButtonsAssignSavedState> CREATOR= new Parcelable.Creator<ButtonsAssignSavedState>()
		{
			@Override
			public ButtonsAssignSavedState createFromParcel(Parcel in)
			{
				return new ButtonsAssignSavedState(in);
			}
			
			@Override
			public ButtonsAssignSavedState[] newArray(int size)
			{
				return new ButtonsAssignSavedState[size];
			}
			
		};
		
	}
	public ButtonsAssignPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public ButtonsAssignPreference(Context context, AttributeSet attrs)
	{
		// Uses the platform edit-text preference style as the default style attribute.
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}

	/**
	 * Dialog that picks an action type for one button slot, edits its title, and chooses a single
	 * app or a set of apps; each step rebuilds the same content area instead of opening another
	 * dialog.
	 */
	public static class ButtonsAssignDialog extends PreferenceDialogFragmentCompat 
	{

		private ViewGroup contentView;
		private ViewGroup scrollView,parentLayout;
		private EditText nameEditText;
		private Button okButton,cancelButton;
		private SharedPreferences preferences;
		/**
		 * Background app-list loads are kept in fields so onDismiss can cancel them while they
		 * run.
		 */
		private LoadSingleSelectAppsTask singleLoadTask;
		private LoadMultiSelectAppsTask multiLoadTask;
		private Button singleSelectButton,multiSelectButton,confirmButton;
		private RelativeLayout singleSelectLayout,multiSelectLayout,confirmLayout;
		private RelativeLayout buttonsLayout;
		private TextView selectedAppName,selectedCountText;
		/**
		 * Launch intent for the single-app type; it is null until taken from the activity or
		 * picked from the list, and OK reopens the list while it is null.
		 */
		private Intent selectedIntent;
		private String selectedAppLabel;
		/**
		 * selectionType mirrors the spinner position: values below 2 are plain types, 2 is a
		 * single other app and 3 a folder of apps; slotIndex is the button number.
		 */
		private int selectionType,slotIndex;
		private FoldersDbHelper folderHelper;
		private LinearLayout mainLayout,loadingLayout,listContainer;
		/**
		 * appList is the full list shown on the list screens, indexed by row tag; selectedApps
		 * holds the apps checked on the multi-select screen.
		 */
		private List<AppEntry> selectedApps,appList;
		/**
		 * Margins for the scroll view while a list is shown; they are reset to zero when the main
		 * form returns.
		 */
		private LinearLayout.LayoutParams listParams;
		private String selectedKey;
		/**
		 * Flattened component names of the folder's apps, used to pre-check boxes on the
		 * multi-select screen.
		 */
		private Set<String> selectedIds;
		/**
		 * usingDefaultName marks a slot with no saved app label; inMultiSelectList makes OK finish
		 * the checkbox list; firstSelection skips list opening on the spinner's first callback;
		 * multiSelectDone means the checked apps replace the folder contents on save.
		 */
		private boolean usingDefaultName,inMultiSelectList,firstSelection,multiSelectDone;

		private ButtonsAssignPreference preference;

		private WPPreferencesActivity activity;

		private final Context context;  
	
		/**
		 * Construction stops early when the settings activity, the settings manager or the folder
		 * helper is missing; in those cases no key argument is set.
		 */
		public ButtonsAssignDialog(ButtonsAssignPreference preference)  
		{  
			appList= new ArrayList<>();
			selectedApps= new ArrayList<>();
			selectedIds=null;
			usingDefaultName=false;
			multiSelectDone=false;
			firstSelection=true;

			this.preference=preference;
		
			context=preference.getContext();

			activity = WPPreferencesActivity.fromContext(context);
			if ( activity!=null )
			{
                SettingsManager manager = SettingsManager.peekInstance();
				if (manager==null)
				{
					return;
				}
				folderHelper=manager.getFoldersDbHelper();
				if (folderHelper==null)
				{
					return;
				}
				Bundle args = new Bundle();
				// The preference dialog base class looks up its preference through this key
				// argument.
				args.putString("key", preference.getKey());
				setArguments(args);
			}
			else
				Log.e("ButtonsAssignPref", "PreferencesActivity = NULL. " +
						"Is there set preferences to default?");
		}
		
		@Override  
		protected void onBindDialogView(View view)  
		{  
			super.onBindDialogView(view);

			listContainer=view.findViewById(ViewIds.list_container);

			// The dialog message holds the slot number as text, e.g. "5" gives slotIndex 5 and the
			// key appSelected5; text that is not a number makes parseInt throw.
			slotIndex=Integer.parseInt(preference.getDialogMessage().toString());
			selectedKey = "appSelected"+slotIndex;
		} 
	
		@Override  
		public void onDialogClosed(boolean positiveResult)  
		{
			// Only a positive close saves, and the change listener can veto the new title before
			// setValue stores it.
			if (positiveResult)
			{
				String newText = nameEditText.getText().toString();
				if (preference.callChangeListener(newText)){
					preference.setValue(newText);
				}
			}  
		}  
	
		@Override  
		protected void onPrepareDialogBuilder(AlertDialog.Builder builder)  
		{  
			super.onPrepareDialogBuilder(builder);
			// Clears the builder's own buttons; the dialog supplies its own OK and Cancel views
			// inside its layout.
			builder.setPositiveButton(null, null);
			builder.setNegativeButton(null, null); 
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);

			// Status is compared by its enum name, and only tasks still running are cancelled, so
			// their onPostExecute does not rebuild views of a dismissed dialog.
			if ( (singleLoadTask!=null) && (singleLoadTask.getStatus().toString().equals("RUNNING")))
				singleLoadTask.cancel(true);

			if ( (multiLoadTask!=null) && (multiLoadTask.getStatus().toString().equals("RUNNING")))
				multiLoadTask.cancel(true);

			// When an assessment was requested or the button height changed, both flags are
			// cleared and the hosting activity's task is finished as the dialog goes away.
			if ( (activity!=null) && (activity.isAssessmentRequested()||activity.isButtonsHeightChanged()) )
			{
				activity.setAssessmentRequested(false);
				activity.setButtonsHeightChanged(false);
				Activity ctx = (Activity)context;
				if (ctx!=null)
				{
					ctx.finishAndRemoveTask();
				}
			}
		}
		@Override
		public void onStart()
		{
			// Each start rebuilds the view tree: the scroll view goes into the list container,
			// then the main form and the button bar go into its content layout.
			super.onStart();

			// The scrollable content is inflated into the dialog's list container
			scrollView = (ScrollView)getDialog()
					.getLayoutInflater()
					.inflate(LayoutIds.dialog_scroll, listContainer, false);
			listContainer.addView(scrollView);

			contentView=scrollView.findViewById(ViewIds.content_layout);
			mainLayout= (LinearLayout)getDialog().getLayoutInflater()
					.inflate(LayoutIds.dialog_main, contentView, false);
			attachView(mainLayout);
			// Looked up only after mainLayout is attached, since the name field belongs to that
			// layout.
			nameEditText = contentView.findViewById(ViewIds.name_edit_text);
			nameEditText.setEnabled(true);
			// Starts from the stored title; later branches may replace it with the slot's title,
			// subtitle or spinner text.
			nameEditText.setText(preference.getValue());
			buttonsLayout = (RelativeLayout)getDialog().getLayoutInflater()
					.inflate(LayoutIds.dialog_buttons,scrollView,false);
			attachView(buttonsLayout);
			cancelButton = buttonsLayout.findViewById(ViewIds.cancel_button);
			okButton = buttonsLayout.findViewById(ViewIds.ok_button);

			cancelButton.setText(preference.getNegativeButtonText());
			okButton.setText(preference.getPositiveButtonText());

			cancelButton.setOnClickListener(clickListener);
			okButton.setOnClickListener(clickListener);

			final Spinner spinner=contentView.findViewById(ViewIds.type_spinner);
			ArrayAdapter adapter;

			// Slot 5 gets a separate list of types when this app is the default launcher.
			if ( (slotIndex==5) && WallpaperUtils.isDefaultLauncher(context))
				adapter = ArrayAdapter.createFromResource(context,
						ArrayIds.button_types_launcher, android.R.layout.simple_spinner_item);
			else
				adapter = ArrayAdapter.createFromResource(context,
					ArrayIds.button_types, android.R.layout.simple_spinner_item);

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// The remaining setup depends on saved preferences; without them only the form and its
			// buttons are shown.
			preferences= SettingsManager.getPrefs();
			if ( preferences!=null )
			{
				// The slot's current type, taken from the activity, sets the spinner's start
				// position.
				final int currSelection = activity.getButtonActionTypes()[slotIndex];
				spinner.setSelection(currSelection);
				// Both selection rows are inflated once here and later added to or removed from
				// the button bar as the type changes.
				singleSelectLayout = (RelativeLayout)getDialog().getLayoutInflater()
						.inflate(LayoutIds.single_select,buttonsLayout,false);
				singleSelectButton = singleSelectLayout.findViewById(ViewIds.select_app_button);
				singleSelectButton.setOnClickListener(clickListener);
				multiSelectLayout = (RelativeLayout)getDialog().getLayoutInflater()
						.inflate(LayoutIds.multi_select,buttonsLayout,false);
				multiSelectButton = multiSelectLayout.findViewById(ViewIds.select_apps_button);
				multiSelectButton.setOnClickListener(clickListener);
				selectedAppName = singleSelectLayout.findViewById(ViewIds.app_name_text);
				selectedCountText = multiSelectLayout.findViewById(ViewIds.apps_count_text);
				// The loading view and the list's Cancel bar are prepared now for the app-list
				// screens.
				loadingLayout = (LinearLayout)getDialog().getLayoutInflater()
						.inflate(LayoutIds.loading, contentView, false);
				confirmLayout = (RelativeLayout)getDialog().getLayoutInflater()
						.inflate(LayoutIds.list_buttons,contentView,false);
				confirmButton = confirmLayout.findViewById(ViewIds.list_cancel_button);
				confirmButton.setText(preference.getNegativeButtonText());
				confirmButton.setOnClickListener(clickListener);

				// Type 2 shows the single-app row and type 3 loads the folder and shows the count
				// row; any other type shows neither row.
				if ( currSelection==2 )
					setupAnotherAppView();
				else
					detachSingleSelectView();

				if ( currSelection==3 )
				{
					// If the folder cannot be read, the dialog has already been cancelled, so
					// setup stops here.
					if (!loadFolderSelection()) return;
					setupMultiSelectView();
				}
				else
					detachMultiSelectView();
				// Lets the name field bring up the soft keyboard
				Dialog dl = getDialog();
				if ( (dl!=null) && (dl.getWindow()!=null) )
				{
					dl.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				}
				spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
											   int position, long id)
					{
						selectionType=position;
						// Plain types take their title from the spinner entry text and hide both
						// selection rows.
						if ( position < 2 )
						{
							nameEditText.setText(spinner.getSelectedItem().toString());
							detachSingleSelectView();
							detachMultiSelectView();
						}
						else if ( position==2 )
						{
							setupAnotherAppView();
							// The spinner reports its initial position once after setup; skipping
							// that first call keeps the dialog from jumping straight into a list
							// when it opens.
							if ( !firstSelection )
							{
								// Starting the list through a delay task lets it open from
								// onPostExecute after this selection callback has returned.
								new SingleSelectDelayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
						else if ( position==3 )
						{
							if ( !loadFolderSelection() ) return;
							setupMultiSelectView();
							if ( !firstSelection )
							{
								new MultiSelectDelayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
						firstSelection=false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
				// A pending assessment goes straight to the folder type and opens the multi-select
				// list; a slot of another type first loads its folder contents, as choosing the
				// folder type does.
				if (activity.isAssessmentRequested())
				{
					// Set directly, because the spinner may still show the slot's old type.
					selectionType=3;
					if ( (currSelection!=3) && !loadFolderSelection() ) return;
					new MultiSelectDelayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		/**
		 * Shows the single-app row and fills it from storage and the activity: the saved app label
		 * for this slot or the no-app text, the slot's title and its current intent.
		 */
		private void setupAnotherAppView()
		{
			detachSingleSelectView();
			detachMultiSelectView();
			buttonsLayout.addView(singleSelectLayout);
			String spKey="anotherAppName"+slotIndex;
			selectedAppLabel = preferences.getString(spKey, context.getString(StringIds.no_app_selected));
			// Records that no app label was saved, which later lets OK show a notice once an app
			// is actually chosen.
			if (selectedAppLabel.equals(context.getString(StringIds.no_app_selected))) usingDefaultName=true;
			selectedAppName.setText(selectedAppLabel);
			nameEditText.setText(activity.getButtonTitles()[slotIndex]);
			selectedIntent = activity.getButtonIntents()[slotIndex];
		}

		/**
		 * Moves a view into the content layout, first detaching it from any current parent because
		 * addView rejects a view that already has one.
		 */
		private void attachView(View vw)
		{
			ViewParent vp = vw.getParent();
			if( (vp!=vw)&&(vp!=null) ) ((ViewGroup)vp).removeView(vw);
			if (contentView!=null) contentView.addView(vw,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		private void setupMultiSelectView()
		{
			detachSingleSelectView();
			detachMultiSelectView();
			buttonsLayout.addView(multiSelectLayout);
		}

		/**
		 * Shows an error toast, then closes the dialog through the negative path so nothing is
		 * saved.
		 */
		private void showErrorAndDismiss()
		{
			if ( context!=null )
				Toast.makeText(context,StringIds.load_error,
						Toast.LENGTH_SHORT).show();
			onDialogClosed(false);
			Dialog dl = getDialog();
			if ( dl!=null )
				dl.cancel();
		}

		/**
		 * Sets the title to the slot's subtitle, clears earlier checked apps, and fills
		 * selectedIds and the count text; when the activity, helper or folder data is missing, it
		 * cancels the dialog and returns false.
		 */
		private boolean loadFolderSelection()
		{
			if (activity!=null && folderHelper!=null)
			{
				nameEditText.setText(activity.getButtonSubtitles()[slotIndex]);
				selectedApps.clear();
				ArrayList folderComponents = folderHelper.getFolder(slotIndex);
				if (folderComponents==null)
				{
					showErrorAndDismiss();
					return false;
				}
				// The set drops repeated entries, so the count shows distinct components, e.g. a
				// folder list of 4 names with one repeat shows 3 followed by the suffix.
				selectedIds = new HashSet<>(folderComponents);
				String suffix = context.getString(StringIds.apps_suffix);
				selectedCountText.setText(selectedIds.size()+" "+suffix);
				return true;
			}
			showErrorAndDismiss();
			return false;
		}

		/**
		 * Shows the loading view at once; the task's onPostExecute later replaces it with the
		 * list.
		 */
		private void showSingleSelectList()
		{
			contentView.removeAllViews();
			contentView.addView(loadingLayout);

			singleLoadTask= new LoadSingleSelectAppsTask();
			singleLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		private void showMultiSelectList()
		{
			contentView.removeAllViews();
			contentView.addView(loadingLayout);

			multiLoadTask= new LoadMultiSelectAppsTask();
			multiLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		/**
		 * Removes the row from whichever parent holds it and does nothing when it is not attached.
		 */
		private void detachSingleSelectView()
		{
			ViewParent vp = singleSelectLayout.getParent();
			if( (vp!=singleSelectLayout)&&(vp!=null) )
			{
				((ViewGroup)vp).removeView(singleSelectLayout);
			}
		}

		private void detachMultiSelectView()
		{
			ViewParent vp = multiSelectLayout.getParent();
			if( (vp!=multiSelectLayout)&&(vp!=null) )
			{
				((ViewGroup)vp).removeView(multiSelectLayout);
			}
		}

		/**
		 * One handler serves the form buttons, both selection buttons, the list Cancel button and
		 * every row of the single-select list.
		 */
		private final View.OnClickListener clickListener =
				new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				final int id = v.getId();
				if (id==ViewIds.ok_button)
				{
					// OK saves from the main form, but while the checkbox list is showing it only
					// finishes the selection.
					if( !inMultiSelectList )
					{
						preference.setSummary(nameEditText.getText().toString());
						// Type 2 cannot be saved without an intent, so OK opens the app list
						// instead and the dialog stays open.
						if ( selectionType==2 )
						{
							String intentKey="anotherAppIntent"+slotIndex;
							String nameKey="anotherAppName"+slotIndex;
							if (selectedIntent==null)
							{
								showSingleSelectList();
								return;
							}
							else
							{
								// The intent is stored as an intent-scheme URI string next to its
								// label, both keyed by slot number.
								SettingsManager.putStringPref(intentKey,
										selectedIntent.toUri(Intent.URI_INTENT_SCHEME));
								SettingsManager.putStringPref(nameKey,
										selectedAppLabel);
							}
						}
						else if (selectionType==3)
						{
							String folderName = nameEditText.getText().toString();
							SettingsManager.putStringPref("folderName"+slotIndex,folderName);
							// Folder items are rewritten only after the user finished the checkbox
							// list; otherwise only the folder name is saved and the stored items
							// stay.
							if( multiSelectDone )
							{
								List<String> itemNames = new ArrayList<>();
								List<String> itemLabels = new ArrayList<>();
								List<Intent> itemIntents = new ArrayList<>();
								// selectedIds is rebuilt from the checked apps so it matches the
								// items written to the folder.
								selectedIds.clear();
								for (AppEntry ai : selectedApps)
								{
									String flatComponent = ai.component.flattenToString();
									itemNames.add(ai.component.flattenToString());
									itemLabels.add(ai.label.toString());
									{
										// Each folder item gets a launcher intent aimed at its
										// component.
										Intent launchIntent = new Intent(Intent.ACTION_MAIN);
										launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
										launchIntent.setComponent(ai.component);
										itemIntents.add(launchIntent);
									}
									selectedIds.add(flatComponent);
								}
								folderHelper.replaceFolderItems(slotIndex,itemNames,itemLabels,
										itemIntents,folderName);
							}
						}
						SettingsManager.putIntPref(selectedKey, selectionType);
						// Launcher callbacks receive the button's type, title and intent, except
						// on a folder save that has just rewritten the items.
						if ((selectionType!=3)||(!multiSelectDone))
						{
							SettingsManager.LauncherCallbacks callbacks = SettingsManager.getLauncherCallbacks();
							if (callbacks!=null)
							{
								callbacks.setButton(slotIndex, selectionType,
										nameEditText.getText().toString(),selectedIntent);
							}
						}

						// The notice shows when the slot started without a saved app label, unless
						// the type is single-app and still has no app chosen.
						if ((usingDefaultName)&&(selectionType!=2||
								(!selectedAppLabel.equals(context.getString(StringIds.no_app_selected)))))
							Toast.makeText(context, StringIds.assign_notice,
								Toast.LENGTH_LONG).show();
						// Called directly because the builder's positive button was removed; this
						// is where the title reaches setValue.
						onDialogClosed(true);
						Dialog dl = getDialog();
						if ( dl!=null )
							dl.dismiss();
					}
					else
					{
						// Checked rows are found by the tags "0", "1" and so on until a tag is
						// missing; with three rows and boxes 0 and 2 checked, selectedApps gets
						// appList entries 0 and 2.
						multiSelectDone=true;
						inMultiSelectList=false;
						selectedApps.clear();
						boolean finished=false;
						int index=0;
						while(!finished)
						{
							CompoundButton wdg =
									(CheckBox)contentView.findViewWithTag(""+index);
							if (wdg==null) finished=true;
							else
							{
								if ( wdg.isChecked() )
									selectedApps.add(appList.get(index));
								index++;
							}
						}
						// Brings back the main form: the button bar leaves the list's parent, the
						// margins reset, and the form, the button bar and the count row are
						// reattached.
						parentLayout.removeView(buttonsLayout);
						listContainer.removeAllViews();
						listContainer.addView(scrollView);
						listParams.setMargins(0,0,0,0);
						contentView.removeAllViews();
						attachView(mainLayout);
						attachView(buttonsLayout);
						setupMultiSelectView();
						selectedCountText.setText(selectedApps.size()+" "+context.getString(StringIds.apps_suffix));
					}
				}
				else if ( (id==ViewIds.cancel_button) || (id==ViewIds.list_cancel_button) )
				{
					// Both Cancel buttons close the dialog without saving.
					onDialogClosed(false);
					Dialog dl = getDialog();
					if ( dl!=null )
						dl.cancel();
				}
				else if (id== ViewIds.select_app_button)
					showSingleSelectList();
				else if (id==ViewIds.select_apps_button)
					showMultiSelectList();

				// Rows of the single-select list carry their position as tag
				if ((v.getTag()!=null))
				{
					// The tag is an index into appList, so appList must still be the list that
					// built these rows.
					int tag = Integer.parseInt(v.getTag().toString());
					AppEntry ai = appList.get(tag);
					selectedIntent = new Intent(Intent.ACTION_MAIN);
					selectedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					selectedIntent.setComponent(ai.component);
					selectedAppLabel=ai.label.toString();
					// Labels are cut to 14 characters, e.g. a 20-character label keeps its first
					// 14, before becoming both the row text and the title.
					if (selectedAppLabel.length()>14)
						selectedAppLabel=selectedAppLabel.substring(0,14);
					selectedAppName.setText(selectedAppLabel);
					nameEditText.setText(selectedAppLabel);
					// Returns from the list to the main form, removing the list's Cancel bar.
					parentLayout.removeView(confirmLayout);
					listParams.setMargins(0,0,0,0);
					contentView.removeAllViews();
					attachView(mainLayout);
					attachView(buttonsLayout);
				}

			}
		}; 

		/**
		 * Loads the launcher apps on a worker thread, then builds a checkbox list with apps from
		 * selectedIds pre-checked, and moves the dialog's button bar under the list so OK finishes
		 * the selection.
		 */
		private class LoadMultiSelectAppsTask extends AsyncTask<Void,Void,Void>
		{
			final PackageManager manager= context.getPackageManager();
			

			@Override
			protected Void doInBackground(Void... params)
			{
				// appList is replaced by a fresh copy; the row tags built afterwards index into
				// that copy.
				appList.clear();
				appList = new ArrayList<>(WallpaperUtils.loadLauncherApps(context));
				return null;
			}

			@Override
			protected void onCancelled()
			{
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				inMultiSelectList=true;
				LinearLayout lytAppList = new LinearLayout(context);
				lytAppList.setOrientation(LinearLayout.VERTICAL);
				// Once the list has been finished before, the checked apps rather than the stored
				// folder decide which boxes start checked.
				if ( selectedApps.size()!=0 )
				{
					selectedIds.clear();
					for (AppEntry ai : selectedApps)
					{
						selectedIds.add(ai.component.flattenToString());
					}
				}
				int index=0;
				for(AppEntry ri:appList)
				{
					String lytText= ri.label.toString();
					Drawable lytImage;

					lytImage = ri.info.loadIcon(manager);

					LinearLayout lytItem = new LinearLayout(context);
					lytItem.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams lytItemParams = new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lytItemParams.setMargins(lytItemParams.leftMargin,
							(int)context.getResources().getDimension(DimenIds.item_vertical_margin),
							lytItemParams.rightMargin,
							(int)context.getResources().getDimension(DimenIds.item_vertical_margin));
					lytItem.setLayoutParams(lytItemParams);
					lytItem.setGravity(Gravity.CENTER_VERTICAL);

					CheckBox cb = new CheckBox(context);
					// The tag string is the row index, which the OK handler uses to find each
					// checkbox and map it back to appList.
					cb.setTag(""+index);
					lytItem.addView(cb);
					String flatComponent = ri.component.flattenToString();
					boolean checked=false;
					// Compares the flattened component with every id in selectedIds; a match
					// checks the box.
					for(String id:selectedIds)
					{
						if (flatComponent.equals(id))
						{
							checked=true;
							break;
						}
					}
					cb.setChecked(checked);

					final ImageView appIcon = new ImageView(context);
					appIcon.setAdjustViewBounds(true);
					appIcon.setMaxHeight((int)context.getResources().getDimension(DimenIds.icon_max_height));
					appIcon.setMaxWidth((int)context.getResources().getDimension(DimenIds.icon_max_width));
					appIcon.setPadding(0,0,(int)context.getResources().getDimension(DimenIds.icon_padding_end),0);
					appIcon.setImageDrawable(lytImage);
					lytItem.addView(appIcon);

					TextView appTextView = new TextView(context);
					appTextView.setTextColor(ThemeUtils.getAttrColor(getContext(),
							android.R.attr.textColorPrimary));
					appTextView.setText(lytText);
					lytItem.addView(appTextView);

					lytAppList.addView(lytItem);
					index++;
				}

				listContainer.removeAllViews();
				listContainer.addView(scrollView);
				contentView.removeAllViews();
				attachView(lytAppList);

				// Top and bottom margins keep the scroll view clear of the views around it while
				// the list is shown.
				listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listParams.setMargins(0,(int)context.getResources().getDimension(DimenIds.list_margin_top),
						0,(int)context.getResources().getDimension(DimenIds.list_margin_bottom));
				scrollView.setLayoutParams(listParams);
				// Both list screens add their button bars to the list container's parent, and the
				// click handler removes them from there again.
				parentLayout = (ViewGroup)listContainer.getParent();
				detachMultiSelectView();
				parentLayout.addView(buttonsLayout);
			}

		}

		/**
		 * Loads the same app list as the multi-select task, but its rows have no checkboxes and
		 * are clickable; clickListener's tag branch handles a pick.
		 */
		private class LoadSingleSelectAppsTask extends AsyncTask<Void,Void,Void>
		{
			final PackageManager manager= context.getPackageManager();
			

			@Override
			protected Void doInBackground(Void... params)
			{
				appList.clear();
				appList = new ArrayList<>(WallpaperUtils.loadLauncherApps(context));
				return null;
			}

			@Override
			protected void onCancelled()
			{
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);

				LinearLayout lytAppList = new LinearLayout(context);
				lytAppList.setOrientation(LinearLayout.VERTICAL);

				int index=0;
				for(AppEntry ri:appList)
				{
					String lytText= ri.label.toString();
					Drawable lytImage;

					lytImage = ri.info.loadIcon(manager);

					LinearLayout lytItem = new LinearLayout(context);
					lytItem.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams lytItemParams = new LinearLayout.LayoutParams
							(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					lytItemParams.setMargins(lytItemParams.leftMargin,
							(int)context.getResources().getDimension(DimenIds.item_vertical_margin),
							lytItemParams.rightMargin,
							(int)context.getResources().getDimension(DimenIds.item_vertical_margin));
					lytItem.setLayoutParams(lytItemParams);
					lytItem.setGravity(Gravity.CENTER_VERTICAL);

					final ImageView appIcon = new ImageView(context);
					appIcon.setAdjustViewBounds(true);
					appIcon.setMaxHeight((int)context.getResources().getDimension(DimenIds.icon_max_height));
					appIcon.setMaxWidth((int)context.getResources().getDimension(DimenIds.icon_max_width));
					appIcon.setPadding(0,0,(int)context.getResources().getDimension(DimenIds.icon_padding_end),0);
					appIcon.setImageDrawable(lytImage);
					lytItem.addView(appIcon);

					TextView appTextView = new TextView(context);
					appTextView.setTextColor(ThemeUtils.getAttrColor(getContext(),
							android.R.attr.textColorPrimary));
					appTextView.setText(lytText);
					lytItem.addView(appTextView);
					// The tag and the shared listener make a click on the row select this app by
					// its index.
					lytItem.setTag(""+index);
					lytItem.setOnClickListener(clickListener);

					lytAppList.addView(lytItem);
					index++;
				}
				contentView.removeAllViews();
				attachView(lytAppList);

				listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listParams.setMargins(0,(int)context.getResources().getDimension(DimenIds.list_margin_top),
						0,(int)context.getResources().getDimension(DimenIds.list_margin_bottom));
				scrollView.setLayoutParams(listParams);

				parentLayout = (ViewGroup)listContainer.getParent();
				// This list screen offers only a Cancel bar; choosing a row is what returns to the
				// form.
				parentLayout.addView(confirmLayout);

			}

		}

		// Opens the single-select app list after a short background pause
		private class SingleSelectDelayTask extends AsyncTask<Void,Void,Void>
		{
			/**
			 * The one-millisecond sleep runs on a worker thread, so the list opens from
			 * onPostExecute on the UI thread after the current callbacks finish.
			 */
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					Thread.sleep(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				showSingleSelectList();
			}
		}

		// Opens the multi-select app list after a short background pause
		private class MultiSelectDelayTask extends AsyncTask<Void,Void,Void>
		{
			/**
			 * Same short pause as the single-select delay, after which the multi-select list opens
			 * on the UI thread.
			 */
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					Thread.sleep(1);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				showMultiSelectList();
			}
		}
	}
}
