/*
 * Covers when opening the settings starts the rating reminder (AssessmentActivity) or the purchase
 * reminder (ConsiderPurchaseActivity), what their buttons write to the preferences, and the
 * feedback mail sent after a low rating. Tests seed timestamps relative to now, captured in setUp,
 * open the settings through SettingsTest.openSettings and read the class of the next started
 * activity with started. The feedback test sends mail to a local MailServer through the
 * zalrevio.mail.url property, which tearDown clears.
 */
package com.zalrevio;

import static com.zalrevio.SettingsTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.mail.MailServer;

/** The rating and purchase reminders the settings open, their buttons, and the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * One day in milliseconds; the 1000L makes the product a long, so 300 * DAY (about 2.6e10)
     * stays exact.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private SharedPreferences prefs;
    private long now;

    @Before
    public void setUp() {
        prefs = SettingsTest.prepareApp();
        // Timestamps the app writes during a test are checked against this as being at or after
        // it.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        System.clearProperty("zalrevio.mail.url");
        SettingsTest.releaseApp();
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // null when no activity was started, otherwise the started class's name.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void ratingReminderTwoDaysAfterTheFirstLaunch() {
        // First launch one day ago gives no reminder and three days ago gives one, bracketing the
        // due time between them.
        prefs.edit().putInt("assessmentState", 0).putLong("firstLaunchTimeStamp", now - DAY).commit();
        assertNull(started(openSettings("s101")));

        prefs.edit().putLong("firstLaunchTimeStamp", now - 3 * DAY).commit();
        assertEquals(AssessmentActivity.class.getName(), started(openSettings("s101")));
        // Opened from the wallpaper's own routes (s110) the settings show no reminder.
        assertNull(started(openSettings("s110")));
    }

    @Test
    public void purchaseReminderThirtyDaysApartWhileUnpaid() {
        // 29 days since the last purchase reminder gives none; 300 days gives one.
        prefs.edit().putLong("considerPurchaseTimeStamp", now - 29 * DAY).commit();
        assertNull(started(openSettings("s101")));

        prefs.edit().putLong("considerPurchaseTimeStamp", now - 300 * DAY).commit();
        assertEquals(ConsiderPurchaseActivity.class.getName(), started(openSettings("s101")));
        // The next one is due thirty days from now, however old the last one was.
        assertTrue(prefs.getLong("considerPurchaseTimeStamp", 0) >= now);
        // Opening the settings again right away finds the fresh timestamp and shows nothing.
        assertNull(started(openSettings("s101")));
    }

    @Test
    public void purchaseReminderButtons() {
        // The OK button opens the settings with the s112 extra and finishes the reminder.
        ConsiderPurchaseActivity reminder = Robolectric.buildActivity(ConsiderPurchaseActivity.class).setup().get();
        reminder.findViewById(ViewIds.okButton).performClick();
        Intent settings = shadowOf(reminder).getNextStartedActivity();
        assertEquals(WPPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("s112", false));
        assertTrue(reminder.isFinishing());

        // Reset to 0 so that the cancel button's write shows as a time at or after now.
        prefs.edit().putLong("considerPurchaseTimeStamp", 0).commit();
        ConsiderPurchaseActivity later = Robolectric.buildActivity(ConsiderPurchaseActivity.class).setup().get();
        later.findViewById(ViewIds.cancelButton).performClick();
        assertTrue(prefs.getLong("considerPurchaseTimeStamp", 0) >= now);
        assertTrue(later.isFinishing());
    }

    @Test
    public void ratingReminderButtons() {
        prefs.edit().putInt("assessmentState", 0).putLong("firstLaunchTimeStamp", 0).commit();
        AssessmentActivity later = Robolectric.buildActivity(AssessmentActivity.class).setup().get();
        // The secondary button keeps the state at 0 and restarts the first-launch clock, so the
        // reminder comes back later.
        later.findViewById(ResId.secondary_button).performClick();
        assertEquals(0, prefs.getInt("assessmentState", -1));
        assertTrue(prefs.getLong("firstLaunchTimeStamp", 0) >= now);

        AssessmentActivity never = Robolectric.buildActivity(AssessmentActivity.class).setup().get();
        // The dismiss button sets the state to 2 and finishes.
        never.findViewById(ResId.dismiss_button).performClick();
        assertEquals(2, prefs.getInt("assessmentState", -1));
        assertTrue(never.isFinishing());

        AssessmentActivity good = rate(5);
        // After five stars, the next primary press sets the state to 1 and opens the store page
        // for the app's package.
        good.findViewById(ResId.primary_button).performClick();
        assertEquals(1, prefs.getInt("assessmentState", -1));
        Intent store = shadowOf(good).getNextStartedActivity();
        assertEquals("market://details?id=com.zalrevio", store.getDataString());
    }

    /**
     * Sets the rating and presses the primary button once; callers press it again for the next
     * step.
     */
    private static AssessmentActivity rate(int stars) {
        AssessmentActivity activity = Robolectric.buildActivity(AssessmentActivity.class).setup().get();
        ((RatingBar) activity.findViewById(ResId.rating_bar)).setRating(stars);
        activity.findViewById(ResId.primary_button).performClick();
        return activity;
    }

    @Test
    public void feedbackReachesTheMailServiceOnlyWhenWritten() throws Exception {
        try (MailServer server = new MailServer()) {
            System.setProperty("zalrevio.mail.url", server.baseUrl("example.test"));

            // Two stars with no text written: the second press sets the state to 1, but no mail
            // arrives within 1.5 s.
            AssessmentActivity empty = rate(2);
            empty.findViewById(ResId.primary_button).performClick();
            assertEquals(1, prefs.getInt("assessmentState", -1));
            assertNull(server.take(1500));

            AssessmentActivity written = rate(2);
            ((EditText) written.findViewById(ResId.feedback_input)).setText("The clock digits are too small");
            written.findViewById(ResId.primary_button).performClick();
            // Once text is written, the mail reaches the server within 20 s, carrying the star
            // count and the text.
            MailServer.Message message = server.take(20000);
            assertNotNull(message);
            assertEquals("example.test", message.domain);
            assertEquals("user comment", message.subject);
            assertEquals("support@app.example", message.to);
            assertTrue(message.text.contains("STARS: 2.0"));
            assertTrue(message.text.contains("The clock digits are too small"));
        }
    }
}
