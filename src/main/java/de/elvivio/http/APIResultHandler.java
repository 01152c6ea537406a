package de.elvivio.http;

/**
 * Receives the outcome of an API call on the main thread: the HTTP status (-1 without one), the
 * parsed result or null, and null or the error.
 */
public interface APIResultHandler<T> {
    void done(int resultCode, T result, Throwable error);
}
