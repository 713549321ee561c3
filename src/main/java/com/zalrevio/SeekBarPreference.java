/*
 * Presents an integer setting as a dialog with a message, a large value label and a seek bar,
 * reading its message, unit text, default and maximum from standard android XML attributes. The
 * bar's zero-based progress is what gets stored and persisted, while the value shown and passed to
 * PreferenceHelper.applyValue is progress plus minValue. onCreateDialogView builds the views and
 * loads the persisted progress, and onBindDialogView reapplies range and position. showDialog
 * reroutes the positive button to onClick, which saves, notifies and dismisses.
 */
package com.zalrevio;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	private SeekBar seekBar;
	private TextView messageView,valueView;
	private Context context;
	/**
	 * Offset added to the raw progress for display and for applyValue, so progress 0 appears as 1.
	 */
	private int minValue = 1;
	private int progress = 0, defaultValue, maxValue;
	private String dialogMessage, unitText;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        
        // Each attribute is tried first as a resource reference; a result of 0 means there is
        // none, so the literal string value is read instead.
        int resID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                "dialogMessage", 0);

        dialogMessage = resID == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "dialogMessage") : this.context.getString(resID);

        resID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
                "text", 0);

        unitText = resID == 0 ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "text") : this.context.getString(resID);

        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "defaultValue", 0);

        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                "max", 100);
    }
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// Relies on onCreateDialogView having already created seekBar for this dialog.
		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);
	}
	
	@Override
	public void onClick(View view) {
		if (shouldPersist()) {
				
			// Only reached when persistence is on; otherwise the chosen progress is neither stored
			// nor reported, and the dialog just closes.
			progress = seekBar.getProgress();
			persistInt(seekBar.getProgress());
			callChangeListener(Integer.valueOf((seekBar.getProgress())));
			PreferenceHelper.applyValue(context, progress+minValue);
		}

		// Dismiss the dialog
		((AlertDialog) getDialog()).dismiss();
	}

	@Override
	protected View onCreateDialogView() {
		
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

        messageView = new TextView(context);
        messageView.setPadding(30, 10, 30, 10);
        if (dialogMessage != null) {
            messageView.setText(dialogMessage);
        }
        layout.addView(messageView);
        
		valueView = new TextView(context);
		valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		valueView.setTextSize(32);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(valueView, params);
		  
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(this);
		// Disable the haptic feedback
		seekBar.setHapticFeedbackEnabled(false);
		layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Set the progress
		if (shouldPersist())
			progress = getPersistedInt(defaultValue);

		seekBar.setMax(maxValue);
		seekBar.setProgress(progress);

		return layout;
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {

		// With progress 49 the label reads "50", followed by the unit text if one was given; the
		// value is also applied on every change, before the user confirms.
		String valuetext = String.valueOf(value + minValue);

		if (unitText != null) {
			valuetext += " " + unitText;
		}

		valueView.setText(valuetext);
		PreferenceHelper.applyValue(context, value+minValue );

	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// On restore, the saved progress is used, or 0 when not persisting; otherwise the supplied
		// default is cast to Integer.
		progress = restore ? shouldPersist() ? this.getPersistedInt(this.defaultValue) : 0 : (Integer) defaultValue;
	}
	
	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
	
	// Route the positive button to this view's click handler so the dialog is dismissed there
	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		
		Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		// Replacing the listener after the dialog is shown keeps the default positive-button
		// handling from running, so onClick does the saving and the dismissal.
		positiveButton.setOnClickListener(this);
	}

}
