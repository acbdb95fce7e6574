/*
 * Fetches the latest news item with a bearer token on a background thread and hands it to a Footer
 * on the main thread. The first successful result is kept in a static field shared by every
 * instance, so later tasks in the same process return it without making a request.
 */
package com.bratedex.swung.network;

import android.os.AsyncTask;

import com.bratedex.swung.activities.device.Footer;
import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.LastUpdate;
import com.bratedex.swung.util.Try;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class LastUpdateNtw extends AsyncTask<Void, Void, Try<LastUpdate>> {

    /**
     * Shared across instances and null until a fetch succeeds, so after a failure the next task
     * tries the request again.
     */
    private static LastUpdate lastUpdate;

    private Footer footer;
    private final AccessToken accessToken;

    public LastUpdateNtw(Footer footer, AccessToken accessToken) {
        this.footer = footer;
        this.accessToken = accessToken;
    }

    @Override
    protected Try<LastUpdate> doInBackground(Void... voids) {
        try {
            if (lastUpdate != null) {
                return Try.of(lastUpdate);
            }

            final Request request = new Request.Builder()
                    .url(HttpUrl.parse("https://dev.service.example/api/v1/internal/news/latest"))
                    .get()
                    .addHeader("Authorization", "Bearer " + accessToken.token)
                    .build();

            Response response = HttpClientHolder.client().newCall(request).execute();
            if (response.isSuccessful()) {
                lastUpdate = LastUpdate.parseLastUpdate(response.body().string());
                return Try.of(lastUpdate);
            } else {
                response.close();
                throw new RuntimeException("Req isn't successful" + response + request.toString());
            }
        } catch (Exception e) {
            return Try.exception(e);
        }
    }

    @Override
    protected void onPostExecute(Try<LastUpdate> result) {
        // Failures are not shown; the footer is updated only on success.
        if (result.isOk()) {
            footer.showLastUpdate(result.getValue());
        }
    }
}
