/*
 * Runs a rating prompt as a small state machine: the mode field decides what the primary and
 * secondary buttons do. Five stars leads to a review request and then the store page. One to four
 * stars leads to a feedback box, whose text is sent on a background thread, and then a site
 * invitation. The assessmentState setting is written as 1 once the user reaches the store or
 * submits feedback, and as 2 when they dismiss. Postponing from the first screen only resets
 * firstLaunchTimeStamp.
 */
package com.zalrevio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

public class AssessmentActivity extends Activity implements View.OnClickListener {

    private TextView messageView;
    private RatingBar ratingBar;
    private EditText feedbackInput;
    private Button primaryButton, secondaryButton, dismissButton;

    /**
     * The modes move from RATING to RATED_GOOD or RATED_BAD, and from RATED_BAD to SITE_INVITE.
     */
    private enum DialogMode {
        RATING,
        RATED_GOOD,
        RATED_BAD,
        SITE_INVITE
    }
    /**
     * The mode lives only in this field, so a newly created instance starts again at RATING.
     */
    private DialogMode mode = DialogMode.RATING;

    private int getAccentColor() {
        TypedValue outValue = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value, so data holds the
        // color itself.
        getTheme().resolveAttribute(ResAttr.accent_color, outValue, true);
        return outValue.data;
    }

    private void dismissAssessment() {
        // The value 2 marks a dismissed assessment, while 1 is written after a review or feedback
        // step.
        SettingsManager.putIntPref("assessmentState", 2);
        finishAndRemoveTask();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResId.primary_button) {
            switch (mode) {
                case RATING:
                    // Math.round rounds half up, so 4.5 becomes 5 and counts as good, 3.4 becomes
                    // 3 and counts as bad, and a rating under 0.5 becomes 0, which matches neither
                    // branch and leaves the mode at RATING.
                    int rating = Math.round(ratingBar.getRating());

                    if (rating == 1 || rating == 2 || rating == 3 || rating == 4) {
                        // Ask for feedback
                        mode = DialogMode.RATED_BAD;

                        ratingBar.setVisibility(View.GONE);
                        dismissButton.setVisibility(View.GONE);

                        secondaryButton.setText(ResString.no_thanks);
                        feedbackInput.setVisibility(View.VISIBLE);
                        feedbackInput.requestFocus();
                        messageView.setText(ResString.feedback_request);
                    } else if (rating == 5) {
                        // Ask for review
                        mode = DialogMode.RATED_GOOD;

                        ratingBar.setVisibility(View.GONE);
                        dismissButton.setVisibility(View.GONE);

                        secondaryButton.setText(ResString.no_thanks);
                        messageView.setText(ResString.review_request);
                    }
                    break;

                case RATED_GOOD:
                    SettingsManager.putIntPref("assessmentState", 1);
                    String appPackageName = getPackageName();
                    try {
                        // The market scheme targets the store app; if no activity handles it, the
                        // web URL below is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    finishAndRemoveTask();
                    break;

                case RATED_BAD:
                    // Save new state, feedback and send it
                    mode = DialogMode.SITE_INVITE;
                    SettingsManager.putIntPref("assessmentState", 1);

                    // The text is read before the input is hidden.
                    String feedbackValue = feedbackInput.getText().toString();

                    feedbackInput.setVisibility(View.GONE);
                    secondaryButton.setText(ResString.site_invite_button);
                    primaryButton.setText(ResString.ok);

                    messageView.setText(ResString.site_invite_message);

                    // Only text longer than 8 characters is sent: "too short" (9 characters) goes
                    // out, but "bad app" (7 characters) does not, although the state and mode
                    // change either way.
                    if (feedbackValue.length() > 8) {
                        StringBuilder msgText = new StringBuilder();
                        msgText.append("\nSTARS: ").append(ratingBar.getRating()).append("\n\n");
                        msgText.append(feedbackValue).append("\n\n");
                        msgText = WallpaperUtils.appendSystemInfo(this, msgText);
                        String passedMsg = msgText.toString();
                        try {
                            // The send runs off the UI thread, and this catch covers only failures
                            // to start the thread, not errors raised inside the sender.
                            new Thread(new FeedbackSender(passedMsg)).start();
                        } catch (Exception ex) {
                            Log.e("AssessmentActivity", "Assessment: Unable to send message", ex);
                        }
                    }
                    break;

                case SITE_INVITE:
                    finishAndRemoveTask();
                    break;
            }
        } else if (id == ResId.secondary_button) {
            switch (mode) {
                case RATING:
                    // Writes the current time and finishes, without touching assessmentState.
                    SettingsManager.putLongPref("firstLaunchTimeStamp", System.currentTimeMillis());
                    finishAndRemoveTask();
                    break;

                case RATED_BAD:
                case RATED_GOOD:
                    dismissAssessment();
                    break;

                case SITE_INVITE:
                    try {
                        // The activity is not finished here, so the user can return and press the
                        // primary button to close it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(ResString.site_url))));
                    } catch (Exception ex) {
                        Log.e("AssessmentActivity", "Error start activity intent", ex);
                    }
                    break;
            }
        } else if (id == ResId.dismiss_button) {
            dismissAssessment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResLayout.activity_assessment);

        // Pan mode shifts the window so the focused feedback input stays above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        primaryButton = findViewById(ResId.primary_button);
        primaryButton.setOnClickListener(this);

        secondaryButton = findViewById(ResId.secondary_button);
        secondaryButton.setOnClickListener(this);

        dismissButton = findViewById(ResId.dismiss_button);
        dismissButton.setOnClickListener(this);

        ratingBar = findViewById(ResId.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The accent tint is applied on the first rating change and again on each later
                // change.
                primaryButton.setBackgroundTintList(ColorStateList.valueOf(getAccentColor()));
            }
        });

        messageView = findViewById(ResId.message_text);
        feedbackInput = findViewById(ResId.feedback_input);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
