/*
 * Consumes queued retry models and schedules each one as a delayed HTTP retry. execute only posts
 * a RetryRunnable on a Handler with the model's delay, so the loop returns to the queue at once.
 * The runnable later builds a StringRequest from the model and reports the outcome to the
 * manager's listeners. onDestroy clears every pending post, so retries that have not started yet
 * are dropped when the thread quits.
 */
package com.evdelix.net_retry.http.impl;

import android.os.Handler;

import com.evdelix.net_retry.EvdelixRetryManager;
import com.evdelix.net_retry.EvdelixRetryModel;
import com.evdelix.net_retry.callback.IRetryBeforeListener;
import com.evdelix.net_retry.http.request.Request;
import com.evdelix.net_retry.http.request.StringRequest;
import com.evdelix.net_retry.http.response.HttpResponse;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class RetryThread extends BaseThread<EvdelixRetryModel> {

    /**
     * Created with the no-argument constructor while RetryThread is being constructed. It is
     * therefore bound to that thread's Looper, and the runnables run there, not on this worker
     * thread.
     */
    private Handler handler = new Handler();


    public RetryThread(BlockingQueue<EvdelixRetryModel> queue) {
        super(queue);
    }


    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void execute(EvdelixRetryModel evdelixRetryModel) {
        handler.postDelayed(new RetryRunnable(evdelixRetryModel), evdelixRetryModel.getDelayMillis());
    }

    @Override
    protected void beforeRun() {

    }

    private static class RetryRunnable implements Runnable {

        private EvdelixRetryModel mModel;

        private RetryRunnable(EvdelixRetryModel model) {
            this.mModel = model;
        }

        @Override
        public void run() {
            // onBefore runs before the isDestroy check, so any change the listener makes to the
            // model is seen by that check.
            IRetryBeforeListener retryBeforeListener = EvdelixRetryManager.getInstance().getRetryBeforeListener();
            if (retryBeforeListener != null) {
                retryBeforeListener.onBefore(mModel);
            }
            if (mModel.isDestroy()) {
                return;
            }
            // Method, data type, body and headers are copied from the model; execute then hands
            // the request on like any other request.
            StringRequest request = new StringRequest(mModel.getUrl(), mModel.getRequestMethod(), mModel.getDataType());
            request.setData(mModel.getData());
            buildHeader(request);
            request.response(new HttpResponse.Listener<String>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResponse(String response) {
                    // deleteTask is called only on success, with the model's database id; on error
                    // the stored task is not deleted here.
                    EvdelixRetryManager.getInstance().deleteTask(mModel.getDbId());
                    if (EvdelixRetryManager.getInstance().getRetryListener() != null) {
                        EvdelixRetryManager.getInstance().getRetryListener().onSuccess(mModel, response);
                    }
                }

                @Override
                public void onError(IOException error) {
                    if (EvdelixRetryManager.getInstance().getRetryListener() != null) {
                        EvdelixRetryManager.getInstance().getRetryListener().onError(mModel, error);
                    }
                }

                @Override
                public void onFinish() {

                }
            }).execute();
        }

        private void buildHeader(Request request) {
            if (mModel.getHeaderMap() != null) {
                Map<String, String> headMap = mModel.getHeaderMap();
                Set<String> keys = headMap.keySet();
                for (String key : keys) {
                    String value = headMap.get(key);
                    // Null values are skipped because Request.head throws NullPointerException for
                    // them.
                    if (value == null) {
                        continue;
                    }
                    request.head(key, value);
                }
            }
        }
    }
}
