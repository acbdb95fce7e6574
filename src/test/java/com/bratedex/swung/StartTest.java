/*
 * Checks what app start-up leaves behind before any screen opens: the news and heart-rate
 * notification channels, the heart-rate one at minimum importance, Conscrypt as the first security
 * provider, and LoginActivity as the launcher activity.
 */
package com.bratedex.swung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Intent;

import com.bratedex.swung.activities.login.LoginActivity;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Phone {

    @Test
    public void startCreatesBothChannelsInstallsConscryptAndLaunchesLogin() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.bratedex_news_notification_channel_id)));
        assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel(
                app.getString(R.string.bratedex_heart_rate_notification_channel_id)).getImportance());
        // Index 0 is the provider consulted first, so Conscrypt has to sit at the front of the
        // list and not merely be present.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());

        // Resolves the launcher intent the way a home screen does, limited to this package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(),
                app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    }
}
