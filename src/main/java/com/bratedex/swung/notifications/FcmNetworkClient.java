/*
 * Makes the two notification calls the app sends to its backend: registering this device's
 * messaging token with device metadata, and reporting that a notification was opened. Both build a
 * JSON body with org.json and post it through the shared OkHttp client with a blocking execute, so
 * callers must run them off the main thread, as FcmManager does on its executor. Failures are
 * handled inside: the sync returns a flag, and the report sends the error to Sentry.
 */
package com.bratedex.swung.notifications;

import android.os.Build;
import android.util.Log;

import com.bratedex.swung.BuildConfig;
import com.bratedex.swung.network.HttpClientHolder;
import com.bratedex.swung.util.AccessToken;

import io.sentry.Sentry;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmNetworkClient {

    /**
     * Returns false when JSON or network errors kept the sync from the backend, after printing
     * their stack trace; true otherwise.
     */
    public boolean syncFcmToken(FcmPreferences fcm) {
        try {
            // The access token is added only when a user is signed in; logged-out syncs send the
            // messaging token alone.
            JSONObject body = new JSONObject();
            body.put("fcm_token", fcm.getFcmToken());
            if (fcm.getAccessToken() != null) {
                body.put("access_token", fcm.getAccessToken().token);
            }

            JSONObject metadata = new JSONObject();
            metadata.put("platform", "android");
            metadata.put("phone_name", Build.MODEL);
            // Numbers are sent as strings, e.g. SDK 33 becomes "33".
            metadata.put("os_version", Integer.toString(Build.VERSION.SDK_INT));
            metadata.put("bratedex_app_version", Integer.toString(BuildConfig.VERSION_CODE));
            body.put("metadata", metadata);

            Request request = new Request.Builder()
                    .url("https://dev.heartrate.example/api/v1/internal/push-notification-tokens")
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();
            // Try-with-resources closes the response; its status is only logged, so a reply of any
            // status still reaches the true return.
            try (Response response = HttpClientHolder.client().newCall(request).execute()) {
                Log.i("FcmNetworkClient", "Sync response " + response.code());
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return false;
        }

        Log.i("FcmNetworkClient", String.format("going to sync %s ", fcm.toString()));

        return true;
    }

    public void reportOpenedNotification(AccessToken accessToken, String type, String link) {
        Log.i("FcmNetworkClient", "reporting " + type);

        try {
            // Body shape: {"push_notification_opened": {"notification_type", "platform", optional
            // "link"}}.
            HttpUrl url = HttpUrl.parse("https://dev.heartrate.example/api/v1/internal/bi");

            JSONObject pushNotificationOpened = new JSONObject();
            pushNotificationOpened.put("notification_type", type);
            pushNotificationOpened.put("platform", "android");
            if (link != null) {
                pushNotificationOpened.put("link", link);
            }

            JSONObject body = new JSONObject();
            body.put("push_notification_opened", pushNotificationOpened);

            // The report sends the user's access token as a bearer header, while the sync carries
            // it in the JSON body.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + accessToken.token)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();

            // The reply is closed unread; only transport or JSON errors reach the catch.
            HttpClientHolder.client().newCall(request).execute().close();

            Log.i("FcmNetworkClient", "Successfully sent report for opened notification");
        } catch (IOException | JSONException e) {
            // Errors are wrapped and sent to Sentry instead of being thrown, so the executor task
            // ends normally.
            Sentry.captureException(new RuntimeException("Exception while sending push notification opened", e));
        }
    }
}
