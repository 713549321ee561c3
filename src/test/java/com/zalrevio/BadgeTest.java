package com.zalrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.badge.BadgeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    /**
     * Saved and restored in end(), so a handler set while the wallpaper runs does not leak into
     * later tests.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    private WallpaperServiceTest.Wallpaper wallpaper;

    @Before
    public void startWallpaper() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Button 0 is the phone button by default.
        wallpaper = WallpaperServiceTest.start();
    }

    @After
    public void end() {
        wallpaper.end();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /** Sends the broadcast another app sends when its unread count changes. */
    private void sendBadge(String pkg, String activity, int count) {
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("b03", pkg);
        if (activity != null) badge.putExtra("b04", activity);
        badge.putExtra("b02", count);
        RuntimeEnvironment.getApplication().sendBroadcast(badge);
        // Idling the main looper delivers the broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int counter(int button) {
        // buttonCounters is read by reflection and indexed by button id.
        return ((int[]) ReflectionHelpers.getField(wallpaper.renderer, "buttonCounters"))[button];
    }

    @Test
    public void badgeMarksTheButtonAndZeroClearsIt() {
        sendBadge("com.android.phone", null, 4);
        List<BadgeInfo> badges = wallpaper.holder.getWpBadgeInfos();
        assertEquals(1, badges.size());
        assertEquals("com.android.phone", badges.get(0).getPackageName());
        assertEquals(4, badges.get(0).getCount());
        assertEquals(4, counter(0));

        sendBadge("com.android.phone", null, 0);
        // A count of 0 removes the entry instead of storing zero.
        assertTrue(wallpaper.holder.getWpBadgeInfos().isEmpty());
        assertEquals(0, counter(0));

        // Buttons 2 to 4 have no app yet; the app chosen on button 8 still gets its count.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Inbox");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        wallpaper.holder.setButton(8, 2, "Mail", new Intent().setComponent(mail));
        sendBadge("com.example.mail", null, 3);
        assertEquals(3, counter(8));
    }

    /** A new count replaces the entry of the same package and activity, not those of others. */
    @Test
    public void countsAreKeptPerActivity() {
        sendBadge("com.example.mail", "com.example.mail.Inbox", 2);
        sendBadge("com.example.mail", "com.example.mail.Outbox", 1);
        sendBadge("com.example.mail", "com.example.mail.Inbox", 5);
        // This list is checked again after a later broadcast without being fetched anew. That
        // relies on the holder updating the same list in place.
        List<BadgeInfo> badges = wallpaper.holder.getWpBadgeInfos();
        assertEquals(2, badges.size());
        sendBadge("com.example.mail", "com.example.mail.Outbox", 0);
        assertEquals(1, badges.size());
        assertEquals("com.example.mail.Inbox", badges.get(0).getActivityName());
        assertEquals(5, badges.get(0).getCount());
    }
}
