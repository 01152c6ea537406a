/*
 * Holds a request's URL, method and optional headers as public mutable fields that HttpClient
 * reads.
 */
package de.elvivio.http;

import java.util.Map;

public class HttpRequest {

    public String url;
    public String method;
    /** Null until set. */
    public Map<String, String> headers;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
