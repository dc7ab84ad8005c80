package com.evdelix.net_retry.callback;

import com.evdelix.net_retry.EvdelixRetryModel;

/**
 * Called before each retry is sent; setDestroy(true) on the model skips it.
 */
public interface IRetryBeforeListener {
    void onBefore(EvdelixRetryModel model);
}
