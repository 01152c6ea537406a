/*
 * Stores an object under a string key; implementations decide how.
 */
package de.elvivio.preferences;

public interface KeyValueStore {
    void storeData(String key, Object data);
}
