/*
 * Names the keys of a push message's data map; each constant carries the string used to read the
 * message data in FcmService and the intent extras in PushNotificationActivity.
 */
package com.bratedex.swung.notifications;

import androidx.annotation.NonNull;

public enum FcmNotificationKey {
    ACTION_KEY("action"),
    IMAGE_KEY("image"),
    LINK_KEY("link"),
    TITLE_KEY("title"),
    BODY_KEY("body"),
    NOTIFICATION_TYPE("notificationType"),
    ANDROID_CHANNEL_ID_KEY("androidChannelId");

    private final String key;

    FcmNotificationKey(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    @NonNull
    @Override
    public String toString() {
        return "FcmNotificationKey{" +
                "key='" + key + '\'' +
                '}';
    }
}
