/*
 * Revokes an access token on a background thread by posting it as the token form field to the
 * revocation endpoint.
 */
package com.bratedex.swung.network;

import android.os.AsyncTask;

import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.Try;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class RevokeTokenNtw extends AsyncTask<Void, Void, Try<Void>> {

    private static final String PENPEN_URL = "https://service.example/oauth2/revoke";

    private final AccessToken token;

    public RevokeTokenNtw(AccessToken token) {
        this.token = token;
    }

    protected Try<Void> retrieve() {
        final Request request = new Request.Builder()
                .url(HttpUrl.parse(PENPEN_URL))
                .post(
                        new FormBody.Builder()
                                .add("token", token.token).build())
                .build();
        // Any HTTP status, including an error, counts as success. Only an IOException yields a
        // failed Try, and the response is closed without being read.
        try {
            HttpClientHolder.client().newCall(request).execute().close();
        } catch (IOException e) {
            return Try.exception(e);
        }

        // Success carries no value, so the Try holds null.
        return Try.of(null);
    }

    @Override
    protected Try<Void> doInBackground(Void... voids) {
        return retrieve();
    }
}
