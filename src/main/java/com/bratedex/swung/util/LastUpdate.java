/*
 * Builds a title-and-link pair from JSON object text. parseLastUpdate reads both keys with
 * getString, so text that is not an object, or a missing key, throws JSONException rather than
 * giving null fields.
 */
package com.bratedex.swung.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The latest news item, as the backend's news/latest answers it: {"title": …, "link": …}.
 */
public class LastUpdate {

    private final String title;
    private final String link;

    public LastUpdate(String title, String link) {
        this.title = title;
        this.link = link;
    }

    public static LastUpdate parseLastUpdate(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        return new LastUpdate(jsonObject.getString("title"), jsonObject.getString("link"));
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
