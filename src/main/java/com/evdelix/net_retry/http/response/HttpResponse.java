package com.evdelix.net_retry.http.response;

import java.io.IOException;

/**
 * The parsed answer that a Request hands to its listener.
 */
public class HttpResponse<T> {

    private final T mResult;

    public HttpResponse(T result) {
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }

    /**
     * Callbacks of one request. onStart runs on the thread that calls execute, the others on the
     * UI thread; onFinish comes last.
     */
    public interface Listener<T> {
        void onStart();

        void onResponse(T response);

        void onError(IOException error);

        void onFinish();
    }
}
