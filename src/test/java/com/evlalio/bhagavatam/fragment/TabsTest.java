/*
 * Opens MainActivity, selects one of its action bar tabs and checks the fragment behind it: the
 * one sync it starts, the rows it lists and, for answers, the footer that loads the next page.
 * open() finds the fragment by tag and returns its list, or null for a tab without one.
 * runOneSync() asserts that exactly one service was started and hands back its intent, whose flags
 * and extras tell which sync was asked for.
 */
package com.evlalio.bhagavatam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalio.bhagavatam.HostTest;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The Answers, News and About tabs, reached from the main screen. */
public class TabsTest extends HostTest {
    private MainActivity activity;

    private ListView open(int tab, String tag) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is Answers, 2 is News and 3 is About; idling lets the selected fragment's view be
        // created.
        activity.getActionBar().getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return tag == null ? null : (ListView) activity.getSupportFragmentManager()
                .findFragmentByTag(tag).getView().findViewById(android.R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the started services, which must be one sync, and returns its intent. */
    private Intent runOneSync() {
        List<Intent> started = runServices();
        assertEquals(1, started.size());
        return started.get(0);
    }

    @Test
    public void answersSyncOnceListAndLoadTheNextPageOfTen() throws Exception {
        ListView list = open(1, "answers");
        assertEquals(1, runOneSync().getFlags());
        // 11 rows are ten answers plus the footer, which sits at position 10.
        waitFor(() -> list.getAdapter().getCount() == 11);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        assertEquals("What does the book teach about the soul?", text(row, R.id.question));
        assertEquals("By Reader 1", text(row, R.id.user));
        // The date is shown with a leading " on ".
        assertEquals(" on 2012-01-01", text(row, R.id.date));

        View footer = adapter.getView(10, null, list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // A footer click changes its text to "Loading..." and starts a sync for index 2, the
        // second page of ten.
        footer.performClick();
        assertEquals("Loading...", text(footer, R.id.text));
        assertEquals(2, runOneSync().getIntExtra("index", 0));
        // 13 rows are twelve answers plus the footer, whose text returns to "Load more.." once the
        // page arrives.
        waitFor(() -> list.getAdapter().getCount() == 13 && text(footer, R.id.text).equals("Load more.."));

        // After that page a further click keeps the text and starts no sync.
        footer.performClick();
        assertEquals("Load more..", text(footer, R.id.text));
        assertEquals(0, runServices().size());
    }

    @Test
    public void newsSyncsOnceAndListsTitleAndContent() throws Exception {
        ListView list = open(2, "events");
        // The news tab starts its own sync; its list shows three events, the third with a title
        // and content line.
        assertEquals(4, runOneSync().getFlags());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("New canto", text(row, R.id.title));
        assertEquals("The Second Canto is now in the app.", text(row, R.id.subtitle));
    }

    @Test
    public void aboutShowsTheAboutPage() throws Exception {
        open(3, null);
        // About has no list, so open() returns null and the check looks for its about view
        // instead.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("about").getView()
                .findViewById(R.id.about));
    }
}
