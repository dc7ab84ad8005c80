/*
 * Runs a consumer loop: run calls beforeRun once, then blocks on the queue and hands each taken
 * item to execute, in queue order. quit sets a flag, interrupts a blocked take so the loop
 * returns, then calls onDestroy.
 */
package com.evdelix.net_retry.http.impl;

import java.util.concurrent.BlockingQueue;

public abstract class BaseThread<T> extends Thread {

    public BlockingQueue<T> mQueue;

    private boolean mQuit;

    public BaseThread(BlockingQueue<T> queue) {
        mQueue = queue;
    }

    public final void quit() {
        mQuit = true;
        interrupt();
        onDestroy();
    }

    @Override
    public void run() {
        beforeRun();
        while (true) {
            T request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                if (mQuit) {
                    return;
                }
                continue;
            }
            execute(request);
        }
    }


    protected abstract void beforeRun();

    protected abstract void execute(T request);

    public abstract void onDestroy();
}
