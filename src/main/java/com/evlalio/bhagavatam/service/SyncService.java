/*
 * Syncs questions, news, the book index and single pages from one HTTP endpoint into content
 * providers, doing all network work on one background thread. handleCommand accepts only
 * ACTION_SYNC intents and dispatches on the intent's flags. Question, index and news requests are
 * posted as Runnables to ServiceHandler, while page requests are sent as empty messages whose what
 * is the page index. Each Runnable sets its bit in the static syncStatus before its request and
 * clears it afterwards, broadcasting the new status both times. Because the single HandlerThread
 * is created in onCreate and quit in onDestroy, all tasks and page fetches run one at a time, in
 * queue order.
 */
package com.evlalio.bhagavatam.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.evlalio.bhagavatam.BhagavathamMetaData.Answer;
import com.evlalio.bhagavatam.BhagavathamMetaData.Bhagavatham;
import com.evlalio.bhagavatam.BhagavathamMetaData.Events;
import com.evlalio.bhagavatam.BhagavathamMetaData.Page;
import com.evlalio.bhagavatam.NetworkUtils;
import com.evlalio.bhagavatam.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
    final static public String BROADCAST_ACTION = "com.evlalio.bhagavatam.SendNotification";
    /**
     * Each flag is a distinct bit so several can be held together in syncStatus, but handleCommand
     * matches the intent flags exactly, so a combined value such as FLAG_QUESTION | FLAG_EVENTS =
     * 5 matches no case and is ignored.
     */
    public final static int FLAG_QUESTION = 1, FLAG_BHAGAVATHAM = 2,
            FLAG_EVENTS = 4, FLAG_PAGE = 8;
    final static public String baseUrl = "http://sync-server.example/mobile.php";

    /**
     * Shared by every instance; it is written only through addSyncFlag and removeSyncFlag while
     * holding lock.
     */
    public static int syncStatus = 0;
    /**
     * Guards syncStatus together with the broadcast of its new value, so broadcasts go out in the
     * same order as the updates.
     */
    private static Object lock = new Object();
    private HandlerThread mHandlerThread;
    private ServiceHandler mServiceHandler;
    /**
     * Highest question index requested so far; a request with index -1 reloads from index 1 with
     * count loadedQuestion * 10, so after index 3 it becomes index 1, count 30.
     */
    private int loadedQuestion = 0;
    /**
     * One Intent is reused, and each broadcast overwrites its "flag" and "status" extras, which is
     * why sendBroadcastMessage is synchronized.
     */
    final Intent broadcastIntent = new Intent(BROADCAST_ACTION);

    private void addSyncFlag(int flag) {
        synchronized (lock) {
            syncStatus |= flag;
            sendBroadcastMessage(syncStatus, flag);
        }
    }

    private void removeSyncFlag(int flag) {
        synchronized (lock) {
            syncStatus &= ~flag;
            sendBroadcastMessage(syncStatus, flag);
        }
    }

    public static int getSyncStatus() {
        synchronized (lock) {
            return syncStatus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        // One worker thread, so queued syncs and page fetches never overlap one another.
        mHandlerThread = new HandlerThread("Worker");
        mHandlerThread.start();
        mServiceHandler = new ServiceHandler(mHandlerThread.getLooper());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        handleCommand(i);
        // START_STICKY lets the system restart the service with a null intent, which handleCommand
        // ignores.
        return START_STICKY;
    }

    synchronized private void sendBroadcastMessage(int status, int type) {
        broadcastIntent.putExtra("flag", type);
        broadcastIntent.putExtra("status", status);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        mServiceHandler = null;
        // Quitting the looper drops any tasks and page messages still queued.
        mHandlerThread.quit();
        super.onDestroy();
    }

    /**
     * Returns true only when the server reports err 0 and the rows are inserted; a request at
     * index 1 first deletes all stored answers, so it replaces the list while later indexes
     * append.
     */
    private boolean syncQuestions(int index, int count) throws Exception {
        String requestString;
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("method", "get_faq");
        request.put("module", "FAQ");
        request.put("count", count);
        request.put("index", index);
        requestString = Utils.getJSON(request);
        String response = NetworkUtils.postUrl(baseUrl, requestString);
        if (!TextUtils.isEmpty(response)) {
            JSONObject obj = new JSONObject(response);
            if (obj.getInt("err") == 0) {
                ContentValues[] array = Answer.toContentValuesArray(obj
                        .getJSONArray("FAQ").toString());
                // The JSON is converted before the delete, so a malformed reply throws and keeps
                // the old questions.
                if (index == 1)
                    clearOldQuestions();
                getContentResolver()
                        .bulkInsert(Answer.CONTENT_URI, array);
                return true;
            }
        }
        return false;
    }

    private void syncNews(int index) throws Exception {
        String requestString;
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("method", "get_news");
        request.put("module", "LatestNews");
        // Always asks for five items, whatever count the caller gave.
        request.put("count", 5);
        request.put("index", index);
        requestString = Utils.getJSON(request);
        String response = NetworkUtils.postUrl(baseUrl, requestString);
        if (response != null) {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("err") == 0) {
                // Here the table is cleared before conversion, so an exception while converting
                // leaves no events stored.
                getContentResolver().delete(Events.CONTENT_URI, null, null);
                ContentValues[] valuesArray = Events.toContentValuesArray(jsonObject.getJSONArray("News").toString());
                getContentResolver().bulkInsert(Events.CONTENT_URI, valuesArray);
            }
        }
    }

    private void syncBhagavatham() throws Exception {
        String requestString;
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("method", "get_index");
        request.put("module", "BhagavathamBook");
        requestString = Utils.getJSON(request);
        String response = NetworkUtils.postUrl(baseUrl, requestString);
        if (response != null) {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("err") == 0) {
                // Conversion comes before the delete, so a bad reply throws and keeps the existing
                // index.
                ContentValues[] valuesArray = Bhagavatham.toContentValuesArray(jsonObject.getJSONArray("Index").toString());
                getContentResolver().delete(Bhagavatham.CONTENT_URI, null, null);
                getContentResolver().bulkInsert(Bhagavatham.CONTENT_URI, valuesArray);
            }
        }
    }


    private void clearOldQuestions() {
        getContentResolver().delete(Answer.CONTENT_URI, null, null);
    }

    /**
     * Runs on the main thread and only queues work; count defaults to 10 and index to 1.
     */
    private void handleCommand(Intent i) {
        if (i == null || i.getAction() == null || !i.getAction().equals(Intent.ACTION_SYNC))
            return;
        int count = i.getIntExtra("count", 10);
        int index = i.getIntExtra("index", 1);
        switch (i.getFlags()) {
            case FLAG_QUESTION:
                // An index of -1 asks for all question pages loaded so far to be fetched again in
                // one request.
                if (index == -1) {
                    index = 1;
                    count = loadedQuestion * 10;
                }

                mServiceHandler.post(new QuestionFetchingTask(index, count));

                if (index > loadedQuestion) {
                    loadedQuestion = index;
                }
                break;
            case FLAG_BHAGAVATHAM:
                mServiceHandler.post(new BhagavathamFetchingTask());
                break;
            case FLAG_EVENTS:
                mServiceHandler.post(new NewsFetchingTask(index, count));
                break;
            case FLAG_PAGE:
                // The page index doubles as the message code, so a page already waiting in the
                // queue is not queued twice.
                if (!mServiceHandler.hasMessages(index)) {
                    mServiceHandler.sendEmptyMessage(index);
                }
                break;

        }
    }

    private class NewsFetchingTask implements Runnable {
        int index;

        public NewsFetchingTask(int index, int count) {
            this.index = index;
        }

        @Override
        public void run() {
            // The catch covers every Exception, so the flag is always cleared after the sync
            // attempt and listeners see it end.
            addSyncFlag(FLAG_EVENTS);
            try {
                syncNews(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeSyncFlag(FLAG_EVENTS);
        }
    }

    private class BhagavathamFetchingTask implements Runnable {

        @Override
        public void run() {
            addSyncFlag(FLAG_BHAGAVATHAM);
            try {
                syncBhagavatham();
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeSyncFlag(FLAG_BHAGAVATHAM);

        }
    }

    private class QuestionFetchingTask implements Runnable {
        private int index, count;

        public QuestionFetchingTask(int index, int count) {
            this.index = index;
            this.count = count;
        }

        @Override
        public void run() {
            addSyncFlag(FLAG_QUESTION);

            try {
                syncQuestions(index, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeSyncFlag(FLAG_QUESTION);
        }
    }

    /**
     * Handler that receives messages from the thread
     **/
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the worker thread; a page already stored for this index means no request is
            // made.
            Cursor c = getContentResolver().query(Page.buildPageUri(msg.what + ""), null, null, null, null);

            //If page not found
            if (c.getCount() < 1) {
                c.close();
                //Fetch the page
                String requestString;
                Map<String, Object> request = new HashMap<String, Object>();
                request.put("method", "get_pages");
                request.put("module", "BhagavathamBook");
                request.put("count", 1);
                request.put("index", msg.what);
                requestString = Utils.getJSON(request);
                // Starting from an empty string makes an IOException fall through to the isEmpty
                // return without parsing.
                String response = "";
                try {
                    response = NetworkUtils.postUrl(baseUrl, requestString);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(response)) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(response);
                    // When err is non-zero nothing is stored, so the page is still missing and a
                    // later request for it fetches it again.
                    if (obj.getInt("err") == 0) {
                        ContentValues[] array = Page.toContentValuesArray(obj
                                .getJSONArray("Pages").toString());
                        getContentResolver().bulkInsert(Page.CONTENT_URI, array);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                c.close();
            }


        }
    }

}
