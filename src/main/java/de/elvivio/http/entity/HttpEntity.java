package de.elvivio.http.entity;

/** The body of a request and its content type. */
public class HttpEntity {

    public final String contentType;
    public final byte[] content;

    public HttpEntity(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }
}
