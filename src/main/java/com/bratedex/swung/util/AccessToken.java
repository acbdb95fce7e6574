/*
 * Holds one bearer token string as a value: equality and hash come from the text alone, so equal
 * tokens match in sets and maps.
 */
package com.bratedex.swung.util;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * The backend's bearer token. Two tokens are equal when their text is.
 */
public class AccessToken {

    public final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessToken)) return false;
        AccessToken that = (AccessToken) o;
        // Objects.equals lets a null token compare without a NullPointerException, and two null
        // tokens count as equal.
        return Objects.equals(token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(token);
    }

    @NonNull
    @Override
    public String toString() {
        return "AccessToken{token='" + token + "'}";
    }
}
