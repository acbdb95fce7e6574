/*
 * Receives push traffic from Firebase Messaging. A new token triggers a token sync. Each data
 * message becomes a system notification whose tap opens PushNotificationActivity with the
 * message's data copied into the intent extras. Title, body and channel come from the data map,
 * and an image URL, when given, is downloaded and shown as a big picture and large icon.
 */
package com.bratedex.swung.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bratedex.swung.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class FcmService extends FirebaseMessagingService {

    FcmManager manager = new FcmManager();

    public FcmService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // syncToken fetches the current token itself and uploads it if it differs from the saved
        // snapshot; the token argument is only logged.
        new FcmManager().syncToken(this);
        Log.i("FCM", "TOKEN generated '" + token + "'");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent(this, PushNotificationActivity.class);

        // Every data entry becomes a string extra, so PushNotificationActivity can read them by
        // FcmNotificationKey.key().
        for (String s : data.keySet()) {
            intent.putExtra(s, data.get(s));
        }

        int FLAG_MUTABILITY = 0;
        // From Android 12 (API 31, S) a PendingIntent must declare its mutability; older versions
        // get no extra flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            FLAG_MUTABILITY = PendingIntent.FLAG_IMMUTABLE;
        }
        // A random request code gives each notification its own PendingIntent with its own
        // message's extras, and ONE_SHOT lets it fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, ThreadLocalRandom.current().nextInt(), intent,
                FLAG_MUTABILITY | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id comes from the message itself; a message without one passes null to the
        // builder.
        String channelId = data.get(FcmNotificationKey.ANDROID_CHANNEL_ID_KEY.key());
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(data.get(FcmNotificationKey.TITLE_KEY.key()))
                        .setContentText(data.get(FcmNotificationKey.BODY_KEY.key()))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

        // The image is fetched with a blocking read inside this callback before the notification
        // is posted, so a slow server delays the notification.
        if (data.get(FcmNotificationKey.IMAGE_KEY.key()) != null) {
            Bitmap bitmap;
            try {
                URL url = new URL(data.get(FcmNotificationKey.IMAGE_KEY.key()));
                try (InputStream stream = url.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(stream);
                }
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap));
                builder.setLargeIcon(bitmap);
            } catch (IOException e) {
                // A failed download only prints the trace; the notification is still shown,
                // without a picture.
                e.printStackTrace();
            }
        }


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // random id so that each notification is shown separately
        notificationManager.notify(ThreadLocalRandom.current().nextInt(), builder.build());

        Log.i("FcmServices", "going to show notifications");
    }
}
