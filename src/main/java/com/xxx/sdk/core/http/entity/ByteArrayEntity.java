package com.xxx.sdk.core.http.entity;

/**
 * A request body given as bytes, with its content type.
 */
public class ByteArrayEntity {

    private final byte[] body;
    private final String contentType;

    /**
     * The array is stored as given, not copied; either argument may be null.
     */
    public ByteArrayEntity(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }
}
