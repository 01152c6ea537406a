package de.elvivio.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import de.elvivio.json.JsonUtils;

/** Keeps objects as JSON text in one SharedPreferences file. */
public class PreferencesStore implements KeyValueStore {

    private final SharedPreferences preferences;

    public PreferencesStore(Context context, String preferencesKey) {
        preferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /** Stores the data as JSON; null removes the key. */
    @Override
    public void storeData(String key, Object data) {
        if (data == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, JsonUtils.createFrom(data)).apply();
        }
    }

    /** Null when the key is missing or its data does not parse into the type. */
    public <T> T loadData(String key, Class<T> type) {
        Object json = preferences.getAll().get(key);
        return json instanceof String ? JsonUtils.readFromContent((String) json, type) : null;
    }
}
