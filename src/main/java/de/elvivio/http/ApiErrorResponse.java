package de.elvivio.http;

/** The JSON error body of an API, as read by JsonApiError.getMessage. */
public interface ApiErrorResponse {
    String getErrorMessage();
}
