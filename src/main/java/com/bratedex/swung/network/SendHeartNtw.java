/*
 * Posts heart rate readings and two kinds of analytics events to the backend, each as a JSON body
 * with a bearer token. Every method is synchronized on the instance, so calls through one
 * SendHeartNtw run one at a time. Network and JSON errors are reported to Sentry rather than
 * thrown, and only send returns an outcome to its caller.
 */
package com.bratedex.swung.network;

import android.os.Build;
import android.util.Log;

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

public class SendHeartNtw {

    private final AccessToken token;

    public SendHeartNtw(AccessToken token) {
        this.token = token;
    }

    /**
     * Reports which monitor model connected; the event name is the single key of the body, and it
     * wraps the model and platform.
     */
    public synchronized void sendMonitorConnected(String model) {

        try {
            final HttpUrl url = HttpUrl.parse("https://dev.service.example/api/v1/internal/bi");
            final JSONObject dataObject = new JSONObject();
            dataObject.put("name", model);
            dataObject.put("platform", "android");

            final JSONObject body = new JSONObject();
            body.put("monitor_connected", dataObject);

            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token.token)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();
            // The response is closed without checking its status.
            HttpClientHolder.client().newCall(request).execute().close();

        } catch (IOException | JSONException e) {
            // Failures are only captured by Sentry; the caller gets no signal.
            Sentry.captureException(new RuntimeException("Exception while sending monitor connected", e));
        }
    }

    /**
     * Returns false on network or JSON errors and true for any other response code except 401. A
     * 401 throws BratedexForbiddenException.
     */
    public synchronized boolean send(HeartData data) {
        try {
            final JSONObject dataObject = new JSONObject();
            // The rate is truncated to a whole number, so 72.9 is sent as 72.
            dataObject.put("heart_rate", Double.valueOf(data.heartRate).intValue());

            final JSONObject body = new JSONObject();
            body.put("data", dataObject);
            // The timestamp is taken at send time in epoch milliseconds, not from the reading.
            body.put("measured_at", System.currentTimeMillis());

            final Request request = new Request.Builder()
                    .url("https://dev.service.example/api/v1/data")
                    .addHeader("Authorization", "Bearer " + token.token)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();

            final Response response = HttpClientHolder.client().newCall(request).execute();
            // The body is never read. Closing first still works because the status code remains
            // available on the closed response.
            response.close();

            if (response.code() == 401) {
                // Not caught by the JSON and IO handler below, so it propagates to the caller.
                throw new BratedexForbiddenException();
            }

            return true;
        } catch (JSONException | IOException e) {
            Sentry.captureException(new RuntimeException("Exception while sending data", e));
            return false;
        }
    }

    /**
     * Reports the device manufacturer and model under the start_foreground_service_crashed key and
     * logs the server's response.
     */
    public synchronized void sendStartForegroundServiceCrashed() {

        try {
            final HttpUrl url = HttpUrl.parse("https://dev.service.example/api/v1/internal/bi");
            final JSONObject dataObject = new JSONObject();
            dataObject.put("manufacturer", Build.MANUFACTURER);
            dataObject.put("model", Build.MODEL);
            dataObject.put("platform", "android");

            final JSONObject body = new JSONObject();
            body.put("start_foreground_service_crashed", dataObject);

            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token.token)
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .build();
            final Response response = HttpClientHolder.client().newCall(request).execute();
            Log.i("SendHeartNtw", "sendStartForegroundServiceCrashed: " + response.toString());
            response.close();

        } catch (IOException | JSONException e) {
            Sentry.captureException(new RuntimeException("Exception while sending monitor connected", e));
        }
    }
}
