/*
 * Handles the tap on a notification: turns the intent extras into a payload keyed by
 * FcmNotificationKey, hands it to FcmManager and closes itself at once.
 */
package com.bratedex.swung.notifications;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PushNotificationActivi", "ON_CREATE");

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            Map<FcmNotificationKey, String> payload = new HashMap<>();
            // Every key is put, with null where the extra is absent, so the map always holds all
            // seven keys.
            for(FcmNotificationKey entry: FcmNotificationKey.values()) {
                payload.put(entry, extras.getString(entry.key()));
            }
            // A new FcmManager gets its own executor, separate from the shared instance's.
            new FcmManager().handleNotification(this, payload);
        }

        // Runs even when there is no intent or no extras, so the activity never stays open.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("PushNotificationActivity", "ON_DESTROY");
    }
}
