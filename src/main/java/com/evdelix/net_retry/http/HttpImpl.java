/*
 * Queues requests for a fixed pool of network threads that all take from one shared queue. The
 * pool is created lazily by the first execute.
 */
package com.evdelix.net_retry.http;

import com.evdelix.net_retry.http.impl.NetworkThread;
import com.evdelix.net_retry.http.request.Request;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The request queue. Its NetworkThreads are started on first use and serve every request.
 */
public class HttpImpl {

    /** 网络线程数 */
    private static final int THREAD_COUNT = 3;

    private static final BlockingQueue<Request<?>> sQueue = new LinkedBlockingQueue<>();

    private static boolean sStarted;

    public static void execute(Request<?> request) {
        request.sendStart();
        start();
        sQueue.add(request);
    }

    private static synchronized void start() {
        if (sStarted) {
            return;
        }
        // start is synchronized and sets the flag only after this loop, so concurrent first calls
        // still create the threads just once.
        for (int i = 0; i < THREAD_COUNT; i++) {
            new NetworkThread(sQueue).start();
        }
        sStarted = true;
    }
}
