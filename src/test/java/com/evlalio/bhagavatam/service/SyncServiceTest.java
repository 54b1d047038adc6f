/*
 * Starts SyncService with an explicit SYNC intent for each kind of sync and checks the provider
 * tables it fills: books, events, single pages and answers, plus the status broadcasts it sends.
 * sync() builds the intent from a flag and an optional index, starts it and runs the started
 * services. The stored rows appear later than that call, so each check waits for a table count
 * and, where needed, for getSyncStatus() to return 0.
 */
package com.evlalio.bhagavatam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.evlalio.bhagavatam.BhagavathamMetaData.Answer;
import com.evlalio.bhagavatam.BhagavathamMetaData.Bhagavatham;
import com.evlalio.bhagavatam.BhagavathamMetaData.Events;
import com.evlalio.bhagavatam.BhagavathamMetaData.Page;
import com.evlalio.bhagavatam.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Each sync kind through SyncService, started as the host would, into the provider. */
public class SyncServiceTest extends HostTest {

    /**
     * The flags pick the kind of sync; the index extra is only added when one is given, so a null
     * leaves the service's own default.
     */
    private void sync(int flags, Integer index) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SyncService.class);
        i.setAction("android.intent.action.SYNC");
        i.setFlags(flags);
        if (index != null)
            i.putExtra("index", index);
        RuntimeEnvironment.getApplication().startService(i);
        runServices();
    }

    private static List<String> questions() {
        List<String> list = new ArrayList<String>();
        // Sorted by _id so that two lists of questions compare in stored order.
        Cursor c = resolver().query(Answer.CONTENT_URI, null, null, null, "_id");
        while (c.moveToNext())
            list.add(c.getString(c.getColumnIndex("Question")));
        c.close();
        return list;
    }

    @Test
    public void booksEventsAndMissingPagesAreFetchedWithStatusBroadcasts() throws Exception {
        sync(SyncService.FLAG_BHAGAVATHAM, null);
        waitFor(() -> count(Bhagavatham.CONTENT_URI) == 2);
        sync(SyncService.FLAG_EVENTS, null);
        waitFor(() -> count(Events.CONTENT_URI) == 3);
        // Index 4 asks for page 4, which is then counted through its own page URI.
        sync(SyncService.FLAG_PAGE, 4);
        waitFor(() -> count(Page.buildPageUri("4")) == 1);
        waitFor(() -> SyncService.getSyncStatus() == 0);

        // Two broadcasts a task, before and after; the service sends one Intent object each
        // time, which the host here keeps by reference, so the last values show in each.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Three syncs here yield only four broadcasts, all with the service's action; the last
        // carries the events flag and status 0.
        assertEquals(4, sent.size());
        for (Intent intent : sent)
            assertEquals(SyncService.BROADCAST_ACTION, intent.getAction());
        assertEquals(SyncService.FLAG_EVENTS, sent.get(3).getIntExtra("flag", -1));
        assertEquals(0, sent.get(3).getIntExtra("status", -1));
    }

    @Test
    public void answersArePagedByTenAndIndexMinusOneReloadsWhatWasLoaded() throws Exception {
        // The first sync without an index stores ten answers; index 2 adds the next page, two
        // more, for twelve.
        sync(SyncService.FLAG_QUESTION, null);
        waitFor(() -> count(Answer.CONTENT_URI) == 10);
        sync(SyncService.FLAG_QUESTION, 2);
        waitFor(() -> count(Answer.CONTENT_URI) == 12);
        waitFor(() -> SyncService.getSyncStatus() == 0);
        List<String> loaded = questions();

        // Deleting every row above _id 3 leaves three; index -1 then restores all twelve, with the
        // same questions in the same order.
        resolver().delete(Answer.CONTENT_URI, "_id > 3", null);
        sync(SyncService.FLAG_QUESTION, -1);
        waitFor(() -> count(Answer.CONTENT_URI) == 12);
        assertEquals(loaded, questions());
    }

    @Test
    public void aFailedFirstPageOfAnswersKeepsTheStoredOnes() throws Exception {
        sync(SyncService.FLAG_QUESTION, null);
        waitFor(() -> count(Answer.CONTENT_URI) == 10);
        // The network goes down: every post goes to a proxy on a closed port.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Setting both proxy properties makes plain HTTP connections go through the closed port,
        // so the post fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            // Index 1 asks for the first page again; four broadcasts are two from the earlier sync
            // and two from this failed one.
            sync(SyncService.FLAG_QUESTION, 1);
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 4);
        } finally {
            // Cleared in finally so later syncs, in this test or others, connect directly again.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Still ten: a failed first page does not clear what was stored.
        assertEquals(10, count(Answer.CONTENT_URI));
    }

    @Test
    public void anAnswerWithAnErrorStoresNothing() throws Exception {
        // Page 99 gets an error answer and page 5 is stored; a total of one page row shows that
        // page 99 left nothing behind.
        sync(SyncService.FLAG_PAGE, 99);
        sync(SyncService.FLAG_PAGE, 5);
        waitFor(() -> count(Page.buildPageUri("5")) == 1);
        assertEquals(1, count(Page.CONTENT_URI));
    }
}
