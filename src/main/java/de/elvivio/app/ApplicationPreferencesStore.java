package de.elvivio.app;

import android.content.SharedPreferences;

import de.elvivio.preferences.PreferencesStore;

/**
 * The application's preferences: raw values (storeValue/loadValue) and JSON data
 * (storeData/loadData) side by side.
 */
public class ApplicationPreferencesStore extends PreferencesStore {

    private static ApplicationPreferencesStore instance;

    private final BaseApplication application;

    private ApplicationPreferencesStore(BaseApplication application) {
        super(application, application.getPreferencesStoreName());
        this.application = application;
    }

    /** The store of the current application instance. */
    public static synchronized ApplicationPreferencesStore getInstance() {
        if (instance == null || instance.application != BaseApplication.getInstance()) {
            instance = new ApplicationPreferencesStore(BaseApplication.getInstance());
        }
        return instance;
    }

    /** Stores a String, Integer, Long, Float or Boolean as it is; null removes the key. */
    public void storeValue(String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /** The stored value as it is, or the default when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T loadValue(String key, T defaultValue) {
        Object value = getSharedPreferences().getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }

    /** The stored JSON read as the default's class, or the default when missing or unreadable. */
    @SuppressWarnings("unchecked")
    public <T> T loadData(String key, T defaultValue) {
        T data = (T) loadData(key, defaultValue.getClass());
        return data == null ? defaultValue : data;
    }
}
