package de.elvivio.http;

import de.elvivio.http.entity.HttpEntity;

/** A request that may carry a body; without an entity it is sent with an empty one. */
public class HttpWriteRequest extends HttpRequest {

    public HttpEntity entity;

    public HttpWriteRequest(String url) {
        super(url);
    }
}
