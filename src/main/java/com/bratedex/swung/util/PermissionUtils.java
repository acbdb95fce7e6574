/*
 * Limits the notification permission prompt to once a month, storing the time of each granted
 * permit in preferences.
 */
package com.bratedex.swung.util;

import android.content.Context;
import android.util.Log;

public class PermissionUtils {
    /**
     * 2,629,800,000 ms is 30.4375 days.
     */
    private static long ONE_MONTH = 2629800000L;

    public static boolean acquireRequestNotificationPermissionPermit(Context context) {

        long requestedNotificationPermissionAt = PreferencesManager.getRequestedNotificationPermissionAtMillis(context);
        long now = System.currentTimeMillis();

        // The stored default is 0, so the first call always passes; a call 10 days after the last
        // granted permit fails.
        if (now - requestedNotificationPermissionAt > ONE_MONTH) {
            Log.i("PermissionUtils", "request notification permit is ACQUIRED");

            // The time is stored when the permit is granted, so the next month counts from now.
            PreferencesManager.setRequestedNotificationPermissionAt(context);
            return true;
        }

        Log.i("PermissionUtils", "request notification permit is NOT acquired");

        return false;
    }
}
