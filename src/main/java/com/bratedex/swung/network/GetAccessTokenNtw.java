/*
 * Obtains an OAuth access token with the password grant on a background thread. retrieve posts a
 * form with the client id, username and password to the token endpoint, then reads access_token
 * from the JSON reply. Every failure, including a non-success status, comes back as a failed Try
 * instead of being thrown.
 */
package com.bratedex.swung.network;

import android.os.AsyncTask;

import com.bratedex.swung.util.AccessToken;
import com.bratedex.swung.util.Try;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GetAccessTokenNtw extends AsyncTask<Void, Void, Try<AccessToken>> {

    private String username;
    private String password;

    private static final String PENPEN_URL = "https://service.example/oauth2/token";
    private HttpUrl tokenUrl = HttpUrl.parse(PENPEN_URL);

    public GetAccessTokenNtw(String username, String password) {
        this.username = username;
        this.password = password;
    }

    protected Try<AccessToken> retrieve(HttpUrl url) {

        final RequestBody requestBody = new FormBody.Builder()
                .add("client_id", "YOUR_CLIENT_ID")
                .add("username", username.replace(" ", ""))
                .add("password", password)
                .add("grant_type", "password")
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // try-with-resources closes the response on every path.
        try (Response response = HttpClientHolder.client().newCall(request).execute()) {
            if (response.isSuccessful()) {
                final JSONObject jsonObject = new JSONObject(response.body().string());
                return Try.of(new AccessToken(jsonObject.getString("access_token")));
            } else {
                // This is thrown inside the try, so the catch below wraps it again and returns it
                // as a failed Try.
                throw new RuntimeException("Login request failed for " + username + " " + response.toString() + " " + request.toString());
            }
        } catch (Throwable e) {
            return Try.exception(new RuntimeException("Login request failed for " + username, e));
        }
    }

    @Override
    protected Try<AccessToken> doInBackground(Void... voids) {

        return retrieve(tokenUrl);
    }
}
