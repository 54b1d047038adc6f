package com.evlalio.bhagavatam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.HostTest;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.fragment.AskQuestionFragment;
import com.evlalio.bhagavatam.fragment.ShowQr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The Book tab, the reader and its page list on a large screen. */
public class BhagavathamBookActivityTest extends HostTest {
    private BhagavathamBookActivity reader;

    /** Syncs the books from the server stand-in as the launch does. */
    @Before
    public void syncBooks() throws Exception {
        Intent sync = new Intent(RuntimeEnvironment.getApplication(), com.evlalio.bhagavatam.service.SyncService.class);
        // Flags 2 is also what the refresh test in MainActivityTest expects from the Book tab.
        // Nothing runs until runServices, because Robolectric only records startService.
        RuntimeEnvironment.getApplication().startService(sync.setAction("android.intent.action.SYNC").setFlags(2));
        runServices();
        waitFor(() -> count(BhagavathamMetaData.Bhagavatham.CONTENT_URI) == 2);
    }

    private BhagavathamBookActivity open(long key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BhagavathamBookActivity.class);
        reader = Robolectric.buildActivity(BhagavathamBookActivity.class, intent.putExtra("key", key))
                .setup().get();
        // The condition also accepts finishing, so opening an unknown key returns instead of
        // waiting out the full ten seconds.
        waitFor(() -> reader.isFinishing() || ((ViewPager) reader.findViewById(R.id.gallery)).getAdapter() != null);
        return reader;
    }

    private ViewPager pager() {
        return (ViewPager) reader.findViewById(R.id.gallery);
    }

    private ShadowWebView page(int position) {
        // Uses the tag FragmentPagerAdapter gives the item at a position, in the form
        // android:switcher:<pager id>:<position>. It returns null until the pager has created that
        // page.
        Fragment f = reader.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.gallery + ":" + position);
        return f == null ? null : shadowOf((WebView) f.getView().findViewById(R.id.web));
    }

    @Test
    public void theBookTabListsTheSyncedBooksAndATapOpensTheReader() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag("bhagavatham")
                .getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Books load in _id order, so position 1 is book 2, "Second Canto", and its item id is the
        // key the tap must send.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Second Canto", ((TextView) row.findViewById(R.id.title)).getText().toString());
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BhagavathamBookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2L, started.getLongExtra("key", -1));
    }

    @Test
    public void theReaderFetchesAMissingPageThroughSyncServiceAndShowsIt() throws Exception {
        open(1);
        assertEquals("First Canto", ((TextView) reader.findViewById(R.id.title)).getText().toString());
        assertEquals("3", ((TextView) reader.findViewById(R.id.count)).getText().toString());
        assertEquals(3, pager().getAdapter().getCount());
        waitFor(() -> page(0) != null);
        // peekNextStartedService leaves the intent in place for runServices below. Index 1 at
        // pager position 0 is the page number, start_page + position, so book 1 starts at page 1.
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(8, fetch.getFlags());
        assertEquals(1, fetch.getIntExtra("index", 0));
        runServices();
        // The page appears only after the service stores it and the provider notifies the pages
        // table. The progress view is gone by then.
        waitFor(() -> page(0).getLastLoadDataWithBaseURL() != null);
        assertTrue(page(0).getLastLoadDataWithBaseURL().data.contains("Page 1 of the First Canto.<br />"));
        assertEquals(View.GONE, reader.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void headerMenuAndMenuKeyToggleTheSeekFooterAndReleasingTheSeekBarJumps() throws Exception {
        open(1);
        View footer = reader.findViewById(R.id.footer);
        assertEquals(View.GONE, footer.getVisibility());
        reader.findViewById(R.id.header).performClick();
        assertEquals(View.VISIBLE, footer.getVisibility());
        shadowOf(reader).clickMenuItem(R.id.menu_seek);
        assertEquals(View.GONE, footer.getVisibility());
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, footer.getVisibility());

        SeekBar seeker = (SeekBar) reader.findViewById(R.id.seeker);
        // The maximum is the last pager position: 3 pages give 0 to 2.
        assertEquals(2, seeker.getMax());
        seeker.setProgress(2);
        // setProgress from code is not a touch, so the release is called directly. The pager moves
        // to the progress value only on release.
        shadowOf(seeker).getOnSeekBarChangeListener().onStopTrackingTouch(seeker);
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void backAndUpSaveThePageUnderTheTitleAndTheNextOpeningRestoresIt() throws Exception {
        open(1);
        pager().setCurrentItem(2);
        // The page position is saved in default preferences under the book's title, so two books
        // sharing a title would share one saved position.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(reader)
                .getInt("First Canto", 0) == 2);
        open(1);
        assertEquals(2, pager().getCurrentItem());

        pager().setCurrentItem(1);
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertTrue(reader.isFinishing());
        waitFor(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(reader)
                .getInt("First Canto", 0) == 1);
    }

    @Test
    public void anUnknownKeyClosesTheReaderAndItsMenuOpensTheDialogs() throws Exception {
        // No book has _id 99, so the reader finishes instead of showing an empty pager.
        assertTrue(open(99).isFinishing());
        open(2);
        shadowOf(reader).clickMenuItem(R.id.menu_ask);
        shadowOf(reader).clickMenuItem(R.id.menu_showqr);
        // Idling lets the dialog fragments' transactions commit before the lookups. Their tags
        // here, "ask" and "qr", differ from MainActivityTest's "show_qr".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("ask") instanceof AskQuestionFragment);
        assertTrue(reader.getSupportFragmentManager().findFragmentByTag("qr") instanceof ShowQr);
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenListsThePagesKeptOnThePagersPage() throws Exception {
        open(1);
        ListView list = (ListView) reader.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        // Page labels count from 1, so position 2 is "Page 3". Moving the pager checks the
        // matching list row.
        assertEquals("Page 3", list.getAdapter().getItem(2));
        pager().setCurrentItem(1);
        assertEquals(1, list.getCheckedItemPosition());
        // A click with no view still moves both the pager and the seek bar to position 2.
        list.performItemClick(null, 2, 2);
        assertEquals(2, pager().getCurrentItem());
        assertEquals(2, ((SeekBar) reader.findViewById(R.id.seeker)).getProgress());
    }
}
