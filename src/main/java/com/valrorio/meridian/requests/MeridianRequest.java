/*
 * Runs a server call's execute() on a shared pool of daemon threads and hands its results to the
 * main thread through one Handler. Subclasses reach the server through apiUrl() and fetch() and
 * pass each result to deliver(); any throwable from execute() is posted to the error listener, and
 * onComplete is posted after it. Each posted task checks the canceled flag when it runs, not when
 * it is posted, so cancel() drops everything still queued. sendRequest() clears the flag, so a
 * canceled request can be sent again.
 */
package com.valrorio.meridian.requests;

import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A call to the server API. sendRequest() runs it off the main thread; responses and errors
 * arrive on the main thread, and a PageListener hears onComplete() last, after an error too.
 * After cancel() nothing more is delivered.
 */
public abstract class MeridianRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable error);
    }

    /**
     * Detected with instanceof in sendRequest, so a PageListener is passed to setListener like any
     * other listener.
     */
    public interface PageListener<T> extends Listener<T> {
        void onComplete();
    }

    /**
     * An HTTP error status from the server.
     */
    public static class HttpException extends IOException {
        /**
         * MeridianJSONRequest reads this to tell a 404 apart from other failures.
         */
        private final int statusCode;

        public HttpException(int statusCode, String url) {
            super("HTTP " + statusCode + " from " + url);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * A cached pool reuses idle threads and starts a new one only when none is free; daemon
     * threads do not keep the process from exiting while a call is pending.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MeridianRequest");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * A single handler on the main looper runs posts in the order they were made, which keeps
     * every response before the error and the completion that follow it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Listener<T> listener;
    private final ErrorListener errorListener;
    /**
     * Volatile so that a cancel() on the main thread is seen by the worker's isCanceled() checks.
     */
    private volatile boolean canceled = false;

    protected MeridianRequest(Listener<T> listener, ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    protected MeridianRequest(Builder<T, ?> builder) {
        this(builder.listener, builder.errorListener);
    }

    /**
     * Makes the call, delivering each response through deliver().
     */
    protected abstract void execute() throws Exception;

    public void sendRequest() {
        // Reset before scheduling, so a cancel made before this send does not block its results.
        canceled = false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Catching Throwable sends runtime exceptions and errors from execute() to the
                    // error listener as well.
                    execute();
                } catch (final Throwable error) {
                    // Posted before the completion task below, so with the handler's order onError
                    // always comes before onComplete.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (errorListener != null) {
                                errorListener.onError(error);
                            }
                        }
                    });
                }
                // Runs whether execute() returned or threw, so a PageListener always hears
                // onComplete unless the request is canceled.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Null fails instanceof, so no listener means no call.
                        if (listener instanceof PageListener) {
                            ((PageListener<T>) listener).onComplete();
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        canceled = true;
    }

    protected boolean isCanceled() {
        return canceled;
    }

    /**
     * With no listener the response is dropped on the main thread.
     */
    protected void deliver(final T response) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        });
    }

    /**
     * Runs r on the main thread unless the request is canceled by then.
     */
    protected void post(final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read at run time, so a cancel() after posting still stops a queued result.
                if (!canceled) {
                    r.run();
                }
            }
        });
    }

    /**
     * The address of path under Meridian's API base address; an absolute address stays as it is.
     */
    protected static String apiUrl(String path) {
        // Absolute addresses, such as the next links of later pages, pass through unchanged.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        // The base is read on every call; a base B with or without a trailing slash gives
        // B/apps/7/maps for apps/7/maps.
        String base = Meridian.getShared().getAPIBaseUri().toString();
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    /**
     * Fetches url with the given method, sending the editor token when one is set.
     */
    protected static byte[] fetch(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Both limits are in milliseconds: ten seconds to connect and ten seconds for each
            // read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String token = Meridian.getShared().getEditorToken();
            // A null or empty token sends no Authorization header.
            if (!Strings.isNullOrEmpty(token)) {
                connection.setRequestProperty("Authorization", "Token " + token);
            }
            // A POST sends an empty body by opening the output stream and closing it at once.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            int status = connection.getResponseCode();
            // Any status of 400 or above fails before the body is read.
            if (status >= 400) {
                throw new HttpException(status, url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the stream reports its end with -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs after both a return and a thrown exception, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /**
     * The self-typed parameter B lets the shared setters return the concrete builder, so calls
     * such as setListener can be chained with subclass setters like setAppId.
     */
    public abstract static class Builder<T, B extends Builder<T, B>> {
        Listener<T> listener;
        ErrorListener errorListener;

        @SuppressWarnings("unchecked")
        public B setListener(Listener<T> listener) {
            this.listener = listener;
            // The cast holds as long as each subclass names itself as B.
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return (B) this;
        }
    }
}
