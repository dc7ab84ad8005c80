package com.evdelix.net_retry.callback;

import com.evdelix.net_retry.EvdelixRetryModel;

import java.io.IOException;

/**
 * Result of a retry. After onSuccess the stored task is gone; after onError it stays stored.
 */
public interface IRetryListener {
    void onSuccess(EvdelixRetryModel model, String response);

    void onError(EvdelixRetryModel model, IOException error);
}
