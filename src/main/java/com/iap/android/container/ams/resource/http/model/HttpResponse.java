/*
 * Immutable holder for one fetched response: status, reason phrase, headers and whole body. The
 * constructor keeps the map and array it is given without copying them, so changes to those
 * objects show through the getters.
 */
package com.iap.android.container.ams.resource.http.model;

import java.util.Map;

public class HttpResponse {
    /**
     * Boxed status; arithmetic on it unboxes it, so a null status would throw there.
     */
    private final Integer statusCode;
    private final String reasonPhrase;
    private final Map<String, String> headers;
    private final byte[] data;

    public HttpResponse(Integer statusCode, String reasonPhrase, Map<String, String> headers, byte[] data) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.data = data;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }
}
