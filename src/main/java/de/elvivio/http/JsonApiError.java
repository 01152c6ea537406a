package de.elvivio.http;

import de.elvivio.json.JsonUtils;

/** An HTTP error status; the message is the raw response body, usually JSON. */
public class JsonApiError extends Exception {

    public JsonApiError(String body) {
        super(body);
    }

    /**
     * Parses the throwable's message as the given error response and returns its message, or null
     * when there is none.
     */
    public static String getMessage(Throwable caught, Class<? extends ApiErrorResponse> responseType) {
        ApiErrorResponse response = caught == null ? null : JsonUtils.readFromContent(caught.getMessage(), responseType);
        String message = response == null ? null : response.getErrorMessage();
        return message == null || message.isEmpty() ? null : message;
    }
}
