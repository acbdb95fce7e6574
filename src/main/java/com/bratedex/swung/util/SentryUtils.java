/*
 * Keeps the Sentry user in step with the stored access token. Each call queues a task that clears
 * the user when signed out. Otherwise the task asks the backend to validate the token and sets the
 * returned profile id as the user.
 */
package com.bratedex.swung.util;

import android.content.Context;

import com.bratedex.swung.network.HttpClientHolder;

import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SentryUtils {

    /**
     * One thread, so queued syncs run in order and the last one decides the user.
     */
    static Executor executor = Executors.newSingleThreadExecutor();

    public static void synchronizeUser(Context context) {
        executor.execute(() -> {
            // Every Throwable in this block is swallowed, so a failed network call or bad JSON
            // leaves the Sentry user as it was.
            try {
                // Read inside the task, so it sees the token as of when the task runs.
                AccessToken token = PreferencesManager.getAccessToken(context);
                if (token == null) {
                    Sentry.setUser(null);
                } else {
                    Request request = new Request.Builder()
                            .url(HttpUrl.parse("https://dev.heartrate.example/api/v1/token/validate"))
                            .get()
                            .addHeader("Authorization", "Bearer " + token.token)
                            .build();


                    Response response = HttpClientHolder.client().newCall(request).execute();

                    // A failed validation leaves the previous user in place.
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        JSONObject jsonObject = new JSONObject(body);

                        User user = new User();
                        user.setId(jsonObject.getString("profile_id"));

                        Sentry.setUser(user);
                    }
                    response.close();
                }
            } catch (Throwable e) { }
        });
    }
}
