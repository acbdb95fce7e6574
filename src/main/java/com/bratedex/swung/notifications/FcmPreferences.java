/*
 * Immutable snapshot of the last token upload, holding the messaging token, the access token and
 * the time. It is saved to preferences as JSON and compared with a fresh snapshot to decide
 * whether to upload again. of and toJson convert to and from the stored string, and shouldSync
 * holds the comparison rule.
 */
package com.bratedex.swung.notifications;

import androidx.annotation.NonNull;

import com.bratedex.swung.util.AccessToken;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmPreferences {

    /**
     * 1000*60*60*24 = 86,400,000 fits an int, and the trailing 7L makes the last product long:
     * 604,800,000 ms.
     */
    private static final Long ONE_WEEK = 1000*60*60*24*7L;

    private final String fcmToken;
    private final AccessToken accessToken;
    private final Long timestamp;

    public FcmPreferences(String fcmToken, AccessToken accessToken, Long timestamp) {
        this.fcmToken = fcmToken;
        this.accessToken = accessToken;
        this.timestamp = timestamp;
    }

    /**
     * Returns null for a null string or for JSON lacking fcmToken or timestamp, which shouldSync
     * treats as never synced.
     */
    public static FcmPreferences of(String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // isNull is also true for an absent key, which is how toJson stores a null access
            // token.
            return new FcmPreferences(
                    jsonObject.getString("fcmToken"),
                    jsonObject.isNull("accessToken") ? null : new AccessToken(jsonObject.getString("accessToken")),
                    jsonObject.getLong("timestamp")
            );
        } catch (JSONException e) {
            return null;
        }
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("fcmToken", fcmToken);
            if (accessToken != null) {
                object.put("accessToken", accessToken.token);
            }
            object.put("timestamp", timestamp);
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean shouldSync(FcmPreferences fcm) {
        // Objects.equals lets two nulls match, and abs makes the age check work whichever snapshot
        // is newer; e.g. 8 days apart is 691,200,000 > 604,800,000, so sync.
        return fcm == null ||
                !Objects.equals(this.fcmToken, fcm.fcmToken) ||
                !Objects.equals(this.accessToken, fcm.accessToken) ||
                Math.abs(this.timestamp - fcm.timestamp) > ONE_WEEK;
    }

    @NonNull
    @Override
    public String toString() {
        return "FcmPreferences{" +
                "fcmToken='" + fcmToken + '\'' +
                ", accessToken=" + accessToken +
                ", timestamp=" + timestamp +
                '}';
    }
}
