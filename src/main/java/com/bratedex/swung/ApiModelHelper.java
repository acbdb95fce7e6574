/*
 * Static one-line wrappers that pass platform calls to the given context: permission checks,
 * permission requests and rationale queries, notification channel creation, foreground service
 * start and typed system service lookup. Each method accepts only one concrete caller type, and
 * noOp does nothing.
 */
package com.bratedex.swung;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;

import com.bratedex.swung.activities.device.BleDeviceActivity;
import com.bratedex.swung.activities.login.LoginActivity;
import com.bratedex.swung.activities.scan.DeviceScanActivity;

public final class ApiModelHelper {

    public static int checkPermission(DeviceScanActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * The NotificationChannel constructor exists only from API 26, so callers must check the SDK
     * version before calling this.
     */
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    /**
     * Context.startForegroundService exists from API 26; it returns the component of the started
     * service.
     */
    public static ComponentName startForegroundService(BleDeviceActivity context, Intent intent)
    {
        return context.startForegroundService(intent);
    }

    public static <T> T getSystemService(BleService context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static <T> T getSystemService(BratedexApplication context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static void noOp() {}

    public static void requestPermissions(DeviceScanActivity context, String[] permissions, int requestCode) {
        context.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(LoginActivity context, final String permission) {
        return context.shouldShowRequestPermissionRationale(permission);
    }
}
