/*
 * Static helpers that put an empty value or a given default in place of null strings, arrays,
 * objects and lists.
 */
package de.elvivio.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Replaces null values with defaults. */
public final class Defaulter {

    private Defaulter() {
    }

    public static String get(String value) {
        return value != null ? value : "";
    }

    public static <T> List<T> get(T[] array) {
        // Returns a new ArrayList in both cases, so callers may change it without touching the
        // array.
        return array != null ? new ArrayList<>(Arrays.asList(array)) : new ArrayList<>();
    }

    public static <T> T get(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static <T> T[] get(List<T> list, T[] defaultValue) {
        // List.toArray fills defaultValue when the list fits in it, and otherwise returns a new
        // array of that type.
        return list != null ? list.toArray(defaultValue) : defaultValue;
    }
}
