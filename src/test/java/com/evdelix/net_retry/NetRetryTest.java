/*
 * Robolectric tests of the net_retry layer against a local TestServer. The plain request tests
 * check the listener order (start, then response or error, then finish) and what reaches the
 * server. The retry tests drive the singleton manager and check listener events and the row count
 * in the SQLite file. awaitMain runs the main looper with its clock moving, so retry delays of
 * seconds pass in little real time.
 */
package com.evdelix.net_retry;

import static com.evdelix.net_retry.TestServer.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evdelix.net_retry.callback.IRetryListener;
import com.evdelix.net_retry.http.impl.RetryThread;
import com.evdelix.net_retry.http.request.Request.DataType;
import com.evdelix.net_retry.http.request.Request.RequestMethod;
import com.evdelix.net_retry.http.request.StringRequest;
import com.evdelix.net_retry.http.response.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class NetRetryTest {

    /**
     * Written by callbacks and read by the test, possibly from different threads, so a
     * copy-on-write list is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * A process-wide singleton, so listener state set in one test carries into the next unless
     * setUp resets it.
     */
    private final EvdelixRetryManager manager = EvdelixRetryManager.getInstance();
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        // Clears the before-listener that beforeListenerCanDestroyRetry installs.
        manager.setRetryBeforeListener(null);
        manager.setRetryListener(new IRetryListener() {
            @Override
            public void onSuccess(EvdelixRetryModel model, String response) {
                events.add("success:" + response);
            }

            @Override
            public void onError(EvdelixRetryModel model, IOException error) {
                events.add("error");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpResponse.Listener<String> recorder() {
        return new HttpResponse.Listener<String>() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onResponse(String response) {
                events.add("response:" + response);
            }

            @Override
            public void onError(IOException error) {
                events.add("error");
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        };
    }

    private void send(StringRequest request) throws InterruptedException {
        events.clear();
        request.response(recorder()).execute();
        // onFinish comes last, so once "finish" is recorded the event list for this request is
        // complete.
        awaitMain(() -> events.contains("finish"));
    }

    private long storedTasks() {
        // Opens the manager's database file separately and read-only, so rows are counted without
        // going through the manager.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("evdelix_retry.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "retry_task");
        } finally {
            db.close();
        }
    }

    @Test
    public void getSendsDataAsQueryAndPostSendsJsonBodyAndHeaders() throws Exception {
        StringRequest get = new StringRequest(server.url("/get"), RequestMethod.GET, DataType.HTTP);
        get.setData("a=1&b=2");
        send(get);
        assertEquals(Arrays.asList("start", "response:ok", "finish"), events);
        assertEquals("GET", server.received.get(0).method);
        // For GET with the HTTP data type, the data is appended to the path after '?'.
        assertEquals("/get?a=1&b=2", server.received.get(0).uri);

        server.body = "posted";
        StringRequest post = new StringRequest(server.url("/post"), RequestMethod.POST, DataType.JSON);
        post.setData("{\"x\":1}");
        post.head("X-Token", "t1");
        send(post);
        assertEquals(Arrays.asList("start", "response:posted", "finish"), events);
        TestServer.Received received = server.received.get(1);
        assertEquals("POST", received.method);
        assertEquals("{\"x\":1}", received.body);
        // The JSON data type sends this Content-Type, and a header set with head passes through
        // unchanged.
        assertEquals("application/json; charset=UTF-8", received.headers.getFirst("Content-Type"));
        assertEquals("t1", received.headers.getFirst("X-Token"));

        // A POST with no data set is still sent as a POST.
        send(new StringRequest(server.url("/empty"), RequestMethod.POST, DataType.HTTP));
        assertEquals("POST", server.received.get(2).method);
    }

    @Test
    public void non2xxAndRefusedConnectionReachOnErrorBeforeOnFinish() throws Exception {
        server.status = 404;
        send(new StringRequest(server.url("/missing"), RequestMethod.GET, DataType.HTTP));
        // A 404 goes to onError instead of onResponse, and onFinish still follows.
        assertEquals(Arrays.asList("start", "error", "finish"), events);

        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        send(new StringRequest("http://127.0.0.1:" + closed.getLocalPort() + "/", RequestMethod.GET, DataType.HTTP));
        assertEquals(Arrays.asList("start", "error", "finish"), events);
    }

    @Test
    public void successfulRetryReportsBodyAndDeletesStoredTask() throws Exception {
        manager.init(RuntimeEnvironment.getApplication());
        // The delay is 5000 ms. Each awaitMain round moves the looper clock 100 ms, so the send
        // becomes due after about 50 rounds.
        manager.addTask(new EvdelixRetryModel(server.url("/retry"), RequestMethod.GET, DataType.HTTP, null, null, 5000));
        // The row exists as soon as addTask returns, before any send.
        assertEquals(1, storedTasks());
        awaitMain(() -> !events.isEmpty());
        assertEquals(Collections.singletonList("success:ok"), events);
        // A successful retry removes the row.
        assertEquals(0, storedTasks());
    }

    @Test
    public void failedRetryKeepsStoredTaskAndNextInitSendsItAgain() throws Exception {
        server.status = 500;
        manager.init(RuntimeEnvironment.getApplication());
        manager.addTask(new EvdelixRetryModel(server.url("/retry"), RequestMethod.POST, DataType.HTTP,
                "a=1", Collections.singletonMap("X-Retry", "1"), 1000));
        awaitMain(() -> events.size() == 1);
        // After a failed retry the row stays.
        assertEquals(1, storedTasks());

        // A second init reloads the stored row and sends it again on a new thread.
        manager.init(RuntimeEnvironment.getApplication());
        awaitMain(() -> events.size() == 2);
        assertEquals(Arrays.asList("error", "error"), events);
        assertEquals(2, server.received.size());
        // The body and header of the second send come from the database row, so they survived the
        // JSON and column round trip.
        assertEquals("a=1", server.received.get(1).body);
        assertEquals("1", server.received.get(1).headers.getFirst("X-Retry"));
        // Still one row: the resend reuses the stored row instead of adding another.
        assertEquals(1, storedTasks());
    }

    @Test
    public void beforeListenerCanDestroyRetry() throws Exception {
        manager.setRetryBeforeListener(model -> {
            events.add("before");
            // Setting destroy makes the retry side skip the send.
            model.setDestroy(true);
        });
        manager.init(RuntimeEnvironment.getApplication());
        manager.addTask(new EvdelixRetryModel(server.url("/retry"), RequestMethod.GET, DataType.HTTP, null, null, 1000));
        awaitMain(() -> !events.isEmpty());
        // Moves the looper clock 5 s past the 1 s delay and gives the network threads real time,
        // so a send that was not skipped would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        assertEquals(Collections.singletonList("before"), events);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void quitEndsLoopAndDropsPendingRetry() throws Exception {
        manager.setRetryBeforeListener(model -> events.add("before"));
        // A RetryThread built directly, without the manager or its database, so only the thread's
        // queue and quit are exercised.
        RetryThread thread = new RetryThread(new LinkedBlockingQueue<>());
        thread.start();
        thread.mQueue.add(new EvdelixRetryModel(server.url("/retry"), RequestMethod.GET, DataType.HTTP, null, null, 60000));
        // Waits until the main looper holds a scheduled task, so the 60 s retry is pending when
        // quit runs.
        awaitMain(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        thread.quit();
        thread.join(2000);
        assertFalse(thread.isAlive());
        // Two minutes of looper time pass the 60 s delay, so an empty event list means the pending
        // retry was dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(events.isEmpty());
    }
}
