package com.xxx.sdk.core.http;

import android.os.Handler;
import android.os.Looper;

import com.xxx.sdk.core.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared HTTP client (HttpURLConnection, 15 s timeouts, UTF-8).
 * <p>
 * Called on a worker thread (or a timer thread), a request runs right there and the listener is
 * called on that thread before the call returns. Called on the main thread, the request runs on
 * a background thread and the listener is then called on the main thread.
 * <p>
 * init()/destroy() only start and stop the background threads used for main-thread calls; they
 * are started again on demand, so the client stays usable after destroy() (the pay screens call
 * both while the SDK keeps using the same instance). isWaiting() is true while any request is
 * in flight.
 */
public class HttpClient {

    private static final int TIMEOUT = 15000;
    private static final String FORM_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    private static HttpClient instance;

    /**
     * Raised in request() before any thread hop, so isWaiting() is already true when request()
     * returns; lowered only at the end of execute().
     */
    private final AtomicInteger waiting = new AtomicInteger(0);
    private ExecutorService executor;

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    private HttpClient() {
    }

    /**
     * Does nothing when the pool already exists; request() also calls it on demand.
     */
    public synchronized void init() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Stops the background threads once their requests are done.
     */
    public synchronized void destroy() {
        if (executor != null) {
            // shutdown() lets queued and running requests finish; clearing the field makes the
            // next main-thread request build a new pool through init().
            executor.shutdown();
            executor = null;
        }
    }

    public boolean isWaiting() {
        return waiting.get() > 0;
    }

    /**
     * POSTs params as a form (null values sent as empty strings).
     */
    public void post(String url, Map<String, String> params, IHttpClientListener listener) {
        byte[] body;
        try {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            body = encode(params).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        request("POST", url, body, FORM_TYPE, listener);
    }

    /**
     * POSTs the entity's bytes with its content type; a null entity posts an empty body.
     */
    public void post(String url, ByteArrayEntity entity, IHttpClientListener listener) {
        // The body is never null here, so execute() always writes one; a missing entity sends a
        // POST with Content-Length 0.
        byte[] body = entity == null || entity.getBody() == null ? new byte[0] : entity.getBody();
        String type = entity == null ? null : entity.getContentType();
        request("POST", url, body, type, listener);
    }

    /**
     * GETs url with params appended as a query string.
     */
    public void get(String url, Map<String, String> params, IHttpClientListener listener) {
        String query = encode(params);
        if (query.length() > 0) {
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        request("GET", url, null, null, listener);
    }

    private void request(final String method, final String url, final byte[] body, final String contentType,
                         final IHttpClientListener listener) {
        // Counted before the branch so both paths are balanced by the single decrement in
        // execute().
        waiting.incrementAndGet();
        // Off the main thread the calling thread blocks until the answer arrives or a timeout ends
        // it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            deliver(execute(method, url, body, contentType), listener);
            return;
        }
        ExecutorService ex;
        // init() and the read share one lock, so destroy() cannot clear the field between them.
        synchronized (this) {
            init();
            ex = executor;
        }
        ex.execute(new Runnable() {
            @Override
            public void run() {
                final String result = execute(method, url, body, contentType);
                // Only the listener call moves to the main thread; the network work stays on the
                // pool thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, listener);
                    }
                });
            }
        });
    }

    private static void deliver(String result, IHttpClientListener listener) {
        if (listener == null) {
            return;
        }
        // An empty 2xx body arrives as "" and still counts as success; only null means failure.
        if (result != null) {
            listener.onSuccess(result);
        } else {
            listener.onFail();
        }
    }

    /**
     * Runs the request; the body of a 2xx answer, or null on any failure. Ends the "waiting" state.
     */
    private String execute(String method, String url, byte[] body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            if (body != null) {
                conn.setDoOutput(true);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                // Sends a Content-Length header and streams without buffering; it must be set
                // before getOutputStream().
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // Any other status, including a redirect that was not followed, is a failure and its
            // body is not read.
            if (code < 200 || code >= 300) {
                android.util.Log.w("XSDK", method + " " + url + " answered " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
                return new String(buf.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            android.util.Log.w("XSDK", method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Runs on every path, exceptions included, so each request lowers the counter exactly
            // once.
            waiting.decrementAndGet();
        }
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value becomes "key=" rather than being dropped. Example: {a="x y",
                // b=null} gives "a=x+y&b=" in the map's iteration order.
                String value = e.getValue() == null ? "" : e.getValue();
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
