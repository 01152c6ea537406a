package de.elvivio.cloud.push;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push notification from its data: "id", "title", "body", "deep_link" and any other keys. */
public class ElvivioNotification {

    private final Map<String, Object> dataMap = new HashMap<>();

    @SuppressWarnings("deprecation")
    public ElvivioNotification(Bundle data) {
        if (data != null) {
            for (String key : data.keySet()) {
                dataMap.put(key, data.get(key));
            }
        }
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public String getId() {
        return getString("id");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getText() {
        return getString("body");
    }

    /** The deep link, or null when there is none. */
    public Uri getLink() {
        String link = getString("deep_link");
        return link == null || link.isEmpty() ? null : Uri.parse(link);
    }

    private String getString(String key) {
        Object value = dataMap.get(key);
        return value == null ? null : value.toString();
    }
}
