/*
 * Static accessors for one private SharedPreferences file whose name and keys come from string
 * resources. It holds the last monitor address, the saved token-sync snapshot as JSON, the access
 * token and the time of the last notification-permission prompt. Writes use apply, so a read right
 * after sees the new value while the disk write happens later. Setting or removing the access
 * token also refreshes the Sentry user.
 */
package com.bratedex.swung.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratedex.swung.R;
import com.bratedex.swung.notifications.FcmPreferences;

public class PreferencesManager {
    public static void setLastConnectedMonitorAddress(Context context, String address) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        settingsEditor.putString(context.getString(R.string.preference_last_connected_monitor_address),
                address).apply();
    }

    public static String getLastConnectedMonitorAddress(Context context) {
        return context.getSharedPreferences(
                        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.preference_last_connected_monitor_address), null);
    }

    public static void removeLastConnectedMonitorAddress(Context context) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        settingsEditor.remove(context.getString(R.string.preference_last_connected_monitor_address)).apply();
    }

    public static void setFcmPreferences(Context context, FcmPreferences fcm) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        // If toJson returns null, putString with null removes the key, and the next read yields
        // null, i.e. never synced.
        settingsEditor.putString(context.getString(R.string.preference_fcm),
                fcm.toJson()).apply();
    }

    public static FcmPreferences getFcmPreferences(Context context) {
        String json = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.preference_fcm), null);

        // Passing the raw string lets FcmPreferences.of map both an absent key and broken JSON to
        // null.
        return FcmPreferences.of(json);
    }

    public static AccessToken getAccessToken(Context context) {
        String token = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.preference_access_token), null);
        // No stored token means signed out; callers test for null.
        if (token == null) {
            return null;
        } else {
            return new AccessToken(token);
        }
    }

    public static void setAccessToken(Context context, AccessToken accessToken) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        // Stored as the bare token string; getAccessToken wraps it in a new AccessToken on every
        // read.
        settingsEditor.putString(context.getString(R.string.preference_access_token),
                accessToken.token).apply();

        // Called after apply, so the background Sentry task reads the new token.
        SentryUtils.synchronizeUser(context);
    }

    public static void remove(Context context) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        // Only the access token is removed; the monitor address, token-sync snapshot and prompt
        // time stay.
        settingsEditor.remove(context.getString(R.string.preference_access_token)).apply();

        SentryUtils.synchronizeUser(context);
    }

    public static void setRequestedNotificationPermissionAt(Context context) {
        SharedPreferences.Editor settingsEditor = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();

        // Records the current time, not a value from the caller.
        settingsEditor.putLong(context.getString(R.string.preference_notification_permission_requested_at),
                System.currentTimeMillis()).apply();
    }

    public static long getRequestedNotificationPermissionAtMillis(Context context) {
        // Returns 0 when never set, so any elapsed-time check against it passes.
        return context.getSharedPreferences(
                        context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getLong(context.getString(R.string.preference_notification_permission_requested_at), 0L);
    }
}
