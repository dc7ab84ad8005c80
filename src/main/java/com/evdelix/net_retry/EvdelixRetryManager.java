/*
 * Persists delayed HTTP retry tasks in an SQLite table and feeds them to a RetryThread's queue.
 * init builds the store and a fresh thread, then reloads every stored row in _id order, so rows
 * that were never deleted are sent again after a restart. addTask writes a row and queues the
 * model at once. The row's _id travels with the model as its db id, and deleteTask uses it to drop
 * the row. The before and result listeners are kept here for the retry side to read.
 */
package com.evdelix.net_retry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdelix.net_retry.callback.IRetryBeforeListener;
import com.evdelix.net_retry.callback.IRetryListener;
import com.evdelix.net_retry.http.impl.RetryThread;
import com.evdelix.net_retry.http.request.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stores retry tasks in SQLite and hands them to the RetryThread, which sends each after its
 * delay. A stored task stays until it succeeds, and is queued again on the next init.
 */
public class EvdelixRetryManager {

    private static final String TABLE = "retry_task";

    private static final EvdelixRetryManager sInstance = new EvdelixRetryManager();

    private final Gson mGson = new Gson();

    private SQLiteOpenHelper mDbHelper;

    private RetryThread mRetryThread;

    private IRetryBeforeListener mRetryBeforeListener;

    private IRetryListener mRetryListener;

    public static EvdelixRetryManager getInstance() {
        return sInstance;
    }

    /**
     * Call on the main thread: the retries run on the looper of the thread that calls it. Opens
     * the store, starts the RetryThread and queues every stored task.
     */
    public synchronized void init(Context context) {
        // A second init quits the running thread first. Models in its queue are not moved over,
        // but the stored rows read below are queued again on the new thread.
        if (mRetryThread != null) {
            mRetryThread.quit();
        }
        mDbHelper = new SQLiteOpenHelper(context.getApplicationContext(), "evdelix_retry.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                        + " method TEXT, data_type TEXT, data TEXT, headers TEXT, delay INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        mRetryThread = new RetryThread(new LinkedBlockingQueue<EvdelixRetryModel>());
        mRetryThread.start();
        // No column list is given, so columns come back in table order: 0 _id, 1 url, 2 method, 3
        // data_type, 4 data, 5 headers, 6 delay. The getters below depend on this order, and
        // ordering by _id replays tasks in insertion order.
        Cursor cursor = mDbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Headers were written with Gson, and a null map is written as "null" and reads
                // back as null.
                Map<String, String> headers = mGson.fromJson(cursor.getString(5),
                        new TypeToken<Map<String, String>>() {}.getType());
                // valueOf expects the enum name that addTask stored; an unknown name throws
                // IllegalArgumentException and ends the reload.
                EvdelixRetryModel model = new EvdelixRetryModel(cursor.getString(1),
                        Request.RequestMethod.valueOf(cursor.getString(2)), Request.DataType.valueOf(cursor.getString(3)),
                        cursor.getString(4), headers, cursor.getLong(6));
                model.setDbId(cursor.getLong(0));
                mRetryThread.mQueue.add(model);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the task, sets its db id and queues it. init must have been called.
     */
    public synchronized void addTask(EvdelixRetryModel model) {
        ContentValues values = new ContentValues();
        values.put("url", model.getUrl());
        values.put("method", model.getRequestMethod().name());
        values.put("data_type", model.getDataType().name());
        values.put("data", model.getData());
        values.put("headers", mGson.toJson(model.getHeaderMap()));
        values.put("delay", model.getDelayMillis());
        // insert returns the new row's _id, or -1 if the row could not be written; the model is
        // queued in both cases.
        model.setDbId(mDbHelper.getWritableDatabase().insert(TABLE, null, values));
        mRetryThread.mQueue.add(model);
    }

    public synchronized void deleteTask(long dbId) {
        // A model that was never stored keeps db id 0, which no AUTOINCREMENT row has, so no row
        // is deleted.
        mDbHelper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(dbId)});
    }

    public IRetryBeforeListener getRetryBeforeListener() {
        return mRetryBeforeListener;
    }

    public void setRetryBeforeListener(IRetryBeforeListener retryBeforeListener) {
        mRetryBeforeListener = retryBeforeListener;
    }

    public IRetryListener getRetryListener() {
        return mRetryListener;
    }

    public void setRetryListener(IRetryListener retryListener) {
        mRetryListener = retryListener;
    }
}
