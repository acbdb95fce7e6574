/*
 * Signs the user out: revokes the access token remotely, deletes it locally, tells the watch,
 * re-syncs the push token and returns to login.
 */
package com.bratedex.swung.util;

import android.app.Activity;
import android.content.Intent;

import com.bratedex.swung.activities.login.LoginActivity;
import com.bratedex.swung.network.RevokeTokenNtw;
import com.bratedex.swung.notifications.FcmManager;
import com.bratedex.swung.wear.WearCommunication;

public class LogoutUtils {
    public static void logout(Activity activity) {
        AccessToken accessToken = PreferencesManager.getAccessToken(activity);
        if (accessToken != null) {
            new RevokeTokenNtw(accessToken).execute();
        }

        // remove locally
        PreferencesManager.remove(activity);
        new WearCommunication().notifyLogout(activity);
        // Must come after the local removal: the sync reads the access token later, finds null and
        // so uploads the device token without a user.
        FcmManager.getInstance().syncToken(activity);

        activity.startActivity(new Intent(activity, LoginActivity.class));
        // Finishing keeps the signed-in screen off the back stack.
        activity.finish();
    }
}
