package de.elvivio.http;

/** Status and body text of a finished request. */
public class HttpResult {

    public final int statusCode;
    public final String body;

    public HttpResult(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public static boolean isStatusOK(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
