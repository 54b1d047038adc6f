/*
 * Drives the provider only through the application's ContentResolver: it inserts rows parsed from
 * JSON text, reads them back by table and row URIs, and watches change notifications.
 */
package com.evlalio.bhagavatam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.evlalio.bhagavatam.BhagavathamMetaData.Bhagavatham;
import com.evlalio.bhagavatam.BhagavathamMetaData.Page;

import org.junit.Test;

/** The data layer, through the provider as the app uses it. */
public class BhagavathamProviderTest extends HostTest {

    @Test
    public void jsonRowsAreReadBackByTheirUriAndReplacedUnderTheSameId() throws Exception {
        // Every JSON value is stored as a string, yet page_count "12" reads back as the int 12
        // because the column has INTEGER affinity. Querying the row URI for 7 returns only book 7,
        // not book 8.
        resolver().bulkInsert(Bhagavatham.CONTENT_URI, Bhagavatham.toContentValuesArray(
                "[{\"_id\":7,\"name\":\"Canto\",\"page_count\":12,\"start_page\":40},"
                        + "{\"_id\":8,\"name\":\"Other\",\"page_count\":1,\"start_page\":52}]"));
        Cursor c = resolver().query(Bhagavatham.buildBhagavathamUri("7"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("Canto", c.getString(c.getColumnIndex("name")));
        assertEquals(12, c.getInt(c.getColumnIndex("page_count")));
        assertEquals(40, c.getInt(c.getColumnIndex("start_page")));
        c.close();

        resolver().bulkInsert(Page.CONTENT_URI, Page.toContentValuesArray("[{\"_id\":40,\"Content\":\"old\"}]"));
        // The second insert with _id 40 replaces the first, so the row URI still finds exactly one
        // row, now holding "new".
        resolver().bulkInsert(Page.CONTENT_URI, Page.toContentValuesArray("[{\"_id\":40,\"Content\":\"new\"}]"));
        c = resolver().query(Page.buildPageUri("40"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals("new", c.getString(c.getColumnIndex(Page.Content)));
        c.close();
        assertEquals(0, count(Page.buildPageUri("41")));
    }

    @Test
    public void deleteClearsTheTableAndChangesNotifyItsUri() throws Exception {
        final boolean[] changed = new boolean[1];
        // The observer runs on the main looper, which waitFor idles. With descendants enabled, it
        // would also hear row-URI notifications.
        resolver().registerContentObserver(Page.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed[0] = true;
                    }
                });
        resolver().bulkInsert(Page.CONTENT_URI, Page.toContentValuesArray("[{\"_id\":1,\"Content\":\"a\"}]"));
        waitFor(() -> changed[0]);
        changed[0] = false;
        // This insert goes to the books table, whose sibling URI does not reach the pages
        // observer. The flag set again below can only come from the delete.
        resolver().bulkInsert(Bhagavatham.CONTENT_URI, Bhagavatham.toContentValuesArray("[{\"_id\":1,\"name\":\"b\"}]"));
        assertEquals(1, resolver().delete(Page.CONTENT_URI, null, null));
        waitFor(() -> changed[0]);
        assertEquals(0, count(Page.CONTENT_URI));
        assertEquals(1, count(Bhagavatham.CONTENT_URI));
        assertFalse(resolver().query(Page.CONTENT_URI, null, null, null, null).moveToFirst());
    }
}
