/*
 * Collects name/value pairs in insertion order and joins them into a URL-encoded query string.
 */
package de.elvivio.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a URL-encoded query such as "a=1&b=2", without the leading '?'. */
public class HttpParamsBuilder {

    private final Map<String, String> params = new LinkedHashMap<>();

    public HttpParamsBuilder set(String name, String value) {
        // Setting a name again replaces its value but keeps its first position, since the map is a
        // LinkedHashMap.
        params.put(name, value);
        return this;
    }

    public String build() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return query.toString();
    }

    private static String encode(String text) {
        try {
            // A null value encodes as empty, so name "a" with null gives "a=".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this line is not reached in practice.
            throw new AssertionError(e);
        }
    }
}
