/*
 * Runs one request per execute call on the calling thread. It opens an HttpURLConnection and
 * applies the client's timeouts and content type. For write requests it sends the entity bytes,
 * then reads the whole response or error body as UTF-8 text into an HttpResult. The setters change
 * volatile fields that each later request reads.
 */
package de.elvivio.http;

import android.content.Context;

import de.elvivio.http.entity.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends requests through HttpURLConnection, so an installed HttpResponseCache applies. Safe to
 * share between threads.
 */
public class HttpClient {

    private volatile String defaultContentType;
    /**
     * Both timeouts default to 0, which HttpURLConnection treats as no timeout.
     */
    private volatile int readTimeout;
    private volatile int connectTimeout;

    /** The context is not needed: the response cache is process-wide. */
    public HttpClient(Context context) {
    }

    public void setDefaultContentType(String contentType) {
        defaultContentType = contentType;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    /** Sends the request and returns its status and body, the error body for error statuses. */
    public HttpResult execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // A null method is sent as GET. ApiHelper sets the method before each call.
            connection.setRequestMethod(request.method == null ? "GET" : request.method);
            HttpEntity entity = request instanceof HttpWriteRequest ? ((HttpWriteRequest) request).entity : null;
            // The entity's own content type wins over the default. With neither, no Content-Type
            // header is sent.
            String contentType = entity != null && entity.contentType != null ? entity.contentType : defaultContentType;
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    // These run after the header above, so a Content-Type in the request headers
                    // replaces it.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request instanceof HttpWriteRequest) {
                // A write request without an entity sends a zero-length body.
                byte[] content = entity == null ? new byte[0] : entity.content;
                // Buffered, not streamed: a streamed body turns a 401 answer into an exception without its message.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content);
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up read the error stream. When that stream is null, the body is
            // null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResult(status, in == null ? null : read(in));
        } finally {
            // This runs after the body has been read fully or an exception was thrown, and it
            // releases the connection.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
