package com.seldalor.sdk.callback;

/**
 * Answer of an SDK request, on the UI thread.
 */
public interface UnionCallback {
    /** @param result the body, or for a download the file's path */
    void onSuccess(String result);

    void onFailure(String message);
}
