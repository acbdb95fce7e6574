/*
 * Uploads this device's messaging token to the backend when the token or the signed-in user
 * changes, and acts on opened push notifications. syncToken asks Firebase Messaging for the token.
 * On the single-thread executor it then compares a fresh snapshot with the one saved in
 * preferences, and saves the new snapshot after a successful upload. handleNotification takes a
 * payload keyed by FcmNotificationKey, opens the link of an "open_link" action and queues a report
 * of the open on the same executor, so network calls leave the caller's thread and run one at a
 * time.
 */
package com.bratedex.swung.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PreferencesManager;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FcmManager {

    private static final String OPEN_LINK_ACTION = "open_link";

    private FcmNetworkClient client = new FcmNetworkClient();

    /**
     * One worker with an unbounded queue, so token syncs and open reports run in submission order
     * and never on the caller's thread.
     */
    private ThreadPoolExecutor tasks = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory("FcmManagerThreadPool")
    );

    private final String TAG = "FCMManager";

    /**
     * Holder class: the instance is built when getInstance first touches this class.
     */
    static class FcmManagerInstance {
        public static FcmManager instance = new FcmManager();
    }

    public static FcmManager getInstance() {
        return FcmManagerInstance.instance;
    }

    public void syncToken(Context context) {

        Log.i("FcmManager", "Firebase project id " + FirebaseApp.getInstance().getOptions().getProjectId());

        // The listener runs on tasks, so the blocking upload below stays off the main thread.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(tasks, token -> {
            // The access token is read when the messaging token arrives; after logout it is null,
            // which differs from a snapshot that held one.
            FcmPreferences fcm = new FcmPreferences(
                    token,
                    PreferencesManager.getAccessToken(context),
                    System.currentTimeMillis()
            );

            Log.i(TAG, String.format("fcm preference %s", fcm));
            // The snapshot is saved only when the upload reports success, so a failed upload keeps
            // the old one and the next call tries again. Example: same token and user, saved 8
            // days ago, so shouldSync is true and the upload runs.
            if (fcm.shouldSync(PreferencesManager.getFcmPreferences(context)) && client.syncFcmToken(fcm)) {
                PreferencesManager.setFcmPreferences(context, fcm);
            }
        });
    }

    public void handleNotification(Context context, Map<FcmNotificationKey, String> payload) {
        String action = payload.get(FcmNotificationKey.ACTION_KEY);

        Log.i(TAG, String.format("resolved action %s", action));

        // Comparing from the constant keeps a null action from throwing; any other action is
        // ignored.
        if (OPEN_LINK_ACTION.equals(action)) {
            handleOpenLink(context, payload);
        }
    }

    private void handleOpenLink(Context context, Map<FcmNotificationKey, String> payload) {
        String link = payload.get(FcmNotificationKey.LINK_KEY);
        if (link != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // NEW_TASK lets the activity start from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            AccessToken accessToken = PreferencesManager.getAccessToken(context);
            // The report is queued when the payload has a notification-type key and a user is
            // signed in; containsKey is true even for a key mapped to null, and the token is read
            // here, before the task is queued.
            if (payload.containsKey(FcmNotificationKey.NOTIFICATION_TYPE) &&  accessToken != null) {
                tasks.execute(() -> client.reportOpenedNotification(accessToken,
                        payload.get(FcmNotificationKey.NOTIFICATION_TYPE),
                        payload.get(FcmNotificationKey.LINK_KEY)));
            }
        }
    }
}
