/*
 * Sets up process-wide state when the app starts and answers token requests from a paired
 * wearable. onCreate registers the application as a Wear OS message listener, creates two
 * notification channels on Android 8.0 and later, installs Conscrypt as the first security
 * provider, and then initializes Firebase. When a wearable message arrives on the access-token
 * request path, the sender's node id is handed to WearCommunication so the reply goes back to that
 * node.
 */
package com.bratedex.swung;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.FirebaseApp;
import com.bratedex.swung.wear.WearCommunication;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class BratedexApplication extends Application implements MessageClient.OnMessageReceivedListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is added on the Application object, so wearable messages are handled for
        // the whole process lifetime rather than only while some activity is open.
        Wearable.getMessageClient(this).addListener(this);

        createBratedexNewsNotificationChannel();
        createBratedexHeartRateNotificationChannel();

        // Position 1 puts Conscrypt ahead of every installed provider, so lookups that name no
        // provider pick it first; it is inserted before Firebase initializes.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);

        FirebaseApp.initializeApp(this);
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        // The payload bytes are turned into text with the platform default charset only for this
        // log line.
        Log.i("onMessageReceived", event.getPath() + new String(event.getData()));
        if (event.getPath().equals(WearCommunication.ACCESS_TOKEN_FROM_WEARABLE_REQUEST)) {
                // Only this path gets a reply; any other path is logged and ignored.
                new WearCommunication().respondWithToken(this, event.getSourceNodeId());
        }
    }

    private void createBratedexNewsNotificationChannel() {
        // NotificationChannel exists only from API 26, so older versions create no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.bratedex_news_notification_channel_name);
            String description = getString(R.string.bratedex_news_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Notifications meant for this channel must post with this same resource id.
            NotificationChannel channel = new NotificationChannel(getString(R.string.bratedex_news_notification_channel_id), name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createBratedexHeartRateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel serviceChannel = new NotificationChannel(
                    getString(R.string.bratedex_heart_rate_notification_channel_id),
                    "Heart Rate Status",
                    NotificationManager.IMPORTANCE_MIN
            );

            // API 26 alone gets vibration enabled with the pattern {0}, one zero-millisecond delay
            // and no vibrate segment; every later version has vibration switched off.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                serviceChannel.setVibrationPattern(new long[]{0});
                serviceChannel.enableVibration(true);
            } else {
                serviceChannel.enableVibration(false);
            }

            serviceChannel.enableLights(true);
            serviceChannel.setLightColor(Color.RED);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


    private void registerBroadcastReceiver() {
        // Create BroadcastReceiver
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

    }
}
