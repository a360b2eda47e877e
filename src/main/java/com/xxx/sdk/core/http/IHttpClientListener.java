package com.xxx.sdk.core.http;

/**
 * Answer of an HttpClient request: the body of a 2xx response, or a failure (no connection,
 * timeout, other status).
 */
public interface IHttpClientListener {

    /**
     * The body is decoded as UTF-8 and may be empty.
     */
    void onSuccess(String body);

    void onFail();
}
