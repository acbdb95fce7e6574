/*
 * Sends debug log messages to a remote endpoint, but only after a configuration request has
 * switched logging on. The constructor queues that configuration fetch on a single-thread
 * executor, and report queues each message on the same executor. As a result, each message
 * reported after construction is checked against the flag only once the fetch has finished.
 * getInstance keeps one shared instance built from the stored access token.
 */
package com.bratedex.swung.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.bratedex.swung.BuildConfig;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.PreferencesManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RemoteLogsNtw {

    private static RemoteLogsNtw instance;
    private AccessToken accessToken;
    /**
     * One worker thread runs tasks in submission order, which keeps init ahead of any sendLog.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Stays false unless the configuration response is successful and its flag is true, so
     * messages are dropped until then.
     */
    private AtomicBoolean isTurnedOn = new AtomicBoolean(false);

    public RemoteLogsNtw(AccessToken accessToken) {
        this.accessToken = accessToken;
        init(accessToken);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the token read at that
     * point is used for the instance's whole lifetime.
     */
    public synchronized static RemoteLogsNtw getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new RemoteLogsNtw(PreferencesManager.getAccessToken(applicationContext));
        }
        return instance;
    }

    public void report(String message) {
        executor.execute(() -> {
            sendLog(message);
        });
    }

    private void sendLog(String message) {
        // Checked on the worker thread, after init's task has run.
        if (!isTurnedOn.get()) return;

        try {
            final JSONObject body = new JSONObject();

            final String androidModel = Build.MODEL;
            final int androidAPILevel = Build.VERSION.SDK_INT;

            body.put("message", message);
            body.put("android_version", androidAPILevel);
            body.put("android_model", androidModel);
            body.put("bratedex_app_version", Integer.toString(BuildConfig.VERSION_CODE));
            body.put("bratedex_app_version_name", BuildConfig.VERSION_NAME);

            final Request request = new Request.Builder()
                    .url(HttpUrl.parse("https://dev.service.example/api/v1/internal/debug/log"))
                    .addHeader("Authorization", "Bearer " + accessToken.token)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();

            // Written to logcat before the network call, so the message appears even if the upload
            // fails.
            Log.i("RemoteLogsNtw", message);
            HttpClientHolder.client()
                    .newCall(request)
                    .execute()
                    .close();

        } catch (Throwable e) {
        } // swallow
    }

    private void init(AccessToken accessToken) {
        executor.execute(() -> {
            try {
                final Request request = new Request.Builder()
                        .url(HttpUrl.parse("https://dev.service.example/api/v1/internal/debug/configuration"))
                        .addHeader("Authorization", "Bearer " + accessToken.token)
                        .get()
                        .build();

                Response response = HttpClientHolder
                        .client()
                        .newCall(request)
                        .execute();

                if (response.isSuccessful()) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    boolean isMobileLoggingEnabled = jsonObject.getBoolean("is_mobile_logging_enabled");
                    isTurnedOn.set(isMobileLoggingEnabled);
                }
                // The response is closed whether or not the status was successful.
                response.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

}
