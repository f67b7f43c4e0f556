package com.valrorio.meridian.requests;

import org.json.JSONObject;

/**
 * A JSON request that follows the server's pages: each page's "next" address, until one has
 * none. Each page is one onResponse; isLastPage() tells whether the page just delivered was the
 * last.
 */
public abstract class MeridianJSONRequest<T> extends MeridianRequest<T> {

    /**
     * Written on the main thread through post() and read by callers, so it is volatile.
     */
    private volatile boolean lastPage = false;

    protected MeridianJSONRequest(Listener<T> listener, ErrorListener errorListener) {
        super(listener, errorListener);
    }

    protected MeridianJSONRequest(Builder<T, ?> builder) {
        super(builder);
    }

    /**
     * The first page's address.
     */
    protected abstract String getUrl();

    protected abstract T parse(JSONObject json) throws Exception;

    /**
     * What a 404 answer delivers; by default it is an error.
     */
    protected T onNotFound(HttpException e) throws HttpException {
        throw e;
    }

    @Override
    protected void execute() throws Exception {
        String url = getUrl();
        // Cancellation is checked only between pages. A page already being fetched is still
        // parsed, but post() drops its delivery.
        while (url != null && !isCanceled()) {
            JSONObject json;
            try {
                json = new JSONObject(new String(fetch(url, "GET"), "UTF-8"));
            } catch (HttpException e) {
                // Only a 404 goes to onNotFound. Other statuses and I/O errors fail the whole
                // request.
                if (e.getStatusCode() != 404) {
                    throw e;
                }
                // A 404 on any page ends the paging, and that page counts as the last.
                deliverPage(onNotFound(e), true);
                return;
            }
            // A missing or null "next" ends the loop. A relative "next" is resolved against the
            // API base, and an absolute one is used as is.
            String next = json.isNull("next") ? null : apiUrl(json.getString("next"));
            deliverPage(parse(json), next == null);
            url = next;
        }
    }

    private void deliverPage(final T page, final boolean last) {
        // Posted before deliver() posts the page. The main queue runs in order, so isLastPage()
        // inside onResponse already describes this page.
        post(new Runnable() {
            @Override
            public void run() {
                lastPage = last;
            }
        });
        deliver(page);
    }

    public boolean isLastPage() {
        return lastPage;
    }
}
