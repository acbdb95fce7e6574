package com.bratedex.swung.network;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttpClient that every request of the app goes through. When the system property
 * bratedex.backend holds a base URL (e.g. http://localhost:8080), each request goes to its scheme,
 * host and port instead, with its path and query kept; without it requests go where the code says.
 */
public class HttpClientHolder {

    public static final String BACKEND_PROPERTY = "bratedex.backend";

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl backend = HttpUrl.parse(System.getProperty(BACKEND_PROPERTY, ""));
                if (backend != null) {
                    request = request.newBuilder()
                            .url(request.url().newBuilder()
                                    .scheme(backend.scheme())
                                    .host(backend.host())
                                    .port(backend.port())
                                    .build())
                            .build();
                }
                return chain.proceed(request);
            })
            .build();

    public static OkHttpClient client() {
        return client;
    }
}
