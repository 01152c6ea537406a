/*
 * Collects a content type and text body, and builds an HttpEntity with the text as UTF-8 bytes.
 */
package de.elvivio.http.entity;

import java.nio.charset.StandardCharsets;

public class HttpEntityBuilder {

    private String contentType;
    /**
     * The empty default gives a zero-length body. setContent must not be given null, because build
     * calls getBytes on it.
     */
    private String content = "";

    public HttpEntityBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpEntityBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    /** The content is sent as UTF-8. */
    public HttpEntity build() {
        return new HttpEntity(contentType, content.getBytes(StandardCharsets.UTF_8));
    }
}
