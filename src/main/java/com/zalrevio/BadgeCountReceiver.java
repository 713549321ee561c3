package com.zalrevio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Passes badge-count broadcasts on to the renderer holder. The weak reference lets the holder be
 * collected while the receiver is still registered.
 */
public class BadgeCountReceiver extends BroadcastReceiver {
    private WeakReference<WPRendererHolder> holderRef;

    BadgeCountReceiver(WPRendererHolder rendererHolder) {
        holderRef = new WeakReference<>(rendererHolder);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equalsIgnoreCase("android.intent.action.BADGE_COUNT_UPDATE")) {
            // Extras b03 and b04 carry the package and activity names, and b02 carries the count,
            // which defaults to 0. A missing b03 becomes an empty string.
            String packageName = intent.getStringExtra("b03");
            if (packageName == null) packageName = "";
            String activityName = intent.getStringExtra("b04");
            int newCount = intent.getIntExtra("b02", 0);

            WPRendererHolder rendererHolder = holderRef.get();
            // The holder may already have been collected, and in that case the broadcast is
            // dropped.
            if (rendererHolder != null) {
                rendererHolder.updateWpBadges(packageName, activityName, newCount, false);
                rendererHolder.sendAppBadgesToLauncher(packageName, activityName, newCount);
            }
        }


    }
}
