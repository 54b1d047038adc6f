/*
 * Builds MainActivity under Robolectric and drives its action bar tabs, options menu items and
 * dialogs. select() picks a tab by position and looks up its fragment by tag in the order Book,
 * Answers, Events, About. Refresh progress is read from the refresh item's action view, which is
 * non-null only while a sync is shown as running.
 */
package com.evlalio.bhagavatam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ActivityChooserModel;
import android.widget.ShareActionProvider;

import com.evlalio.bhagavatam.HostTest;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.fragment.AnswersFragment;
import com.evlalio.bhagavatam.fragment.Bhagavatam;
import com.evlalio.bhagavatam.fragment.Info;
import com.evlalio.bhagavatam.fragment.NewsAndEvents;
import com.evlalio.bhagavatam.fragment.ShowQr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The main screen: tabs, QR, share, social posting and refresh. */
public class MainActivityTest extends HostTest {
    private MainActivity activity;

    private MainActivity start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The options menu is created after setup, and the refresh and share checks need it.
        waitFor(() -> shadowOf(activity).getOptionsMenu() != null);
        return activity;
    }

    private Fragment select(int position) throws Exception {
        activity.getActionBar().getTabAt(position).select();
        // The tab listener's support transaction is committed asynchronously, so the looper is
        // idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        String[] tags = { "bhagavatham", "answers", "events", "about" };
        return activity.getSupportFragmentManager().findFragmentByTag(tags[position]);
    }

    private View refreshView() {
        // TabHelper puts a ProgressBar here while refreshing and clears it afterwards, so null
        // means idle.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getActionView();
    }

    @Test
    public void tabsCreateTheirFragmentOnFirstSelectionAndReattachItLater() throws Exception {
        start();
        ActionBar bar = activity.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals("About", bar.getTabAt(3).getText());
        Fragment book = select(0);
        assertTrue(book instanceof Bhagavatam);
        assertTrue(select(1) instanceof AnswersFragment);
        // Leaving a tab detaches its fragment rather than removing it, which keeps the instance
        // for later.
        assertTrue(book.isDetached());
        assertTrue(select(2) instanceof NewsAndEvents);
        assertTrue(select(3) instanceof Info);
        // Reselecting the Book tab reattaches that same instance instead of creating a new one.
        assertSame(book, select(0));
        assertTrue(book.isAdded() && !book.isDetached());
        assertNull(activity.findViewById(R.id.article));
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenShowsTheAboutPaneAndLeavesItsTabOut() throws Exception {
        start();
        // On a large screen, About moves into the R.id.article pane, leaving three tabs.
        assertEquals(3, activity.getActionBar().getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.article).getVisibility());
        assertTrue(activity.isDualPane());
        assertNotNull(activity.findViewById(R.id.about));
    }

    @Test
    public void qrMenuOpensTheQrDialog() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_showqr);
        // The dialog fragment is shown through a transaction, so the test waits for the tag to
        // appear.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("show_qr") != null);
        ShowQr qr = (ShowQr) activity.getSupportFragmentManager().findFragmentByTag("show_qr");
        assertTrue(qr.getDialog().isShowing());
    }

    @Test
    public void shareProviderHoldsTheTextIntentAndTheItemStartsIt() throws Exception {
        start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_share).getActionProvider() instanceof ShareActionProvider);
        // ActivityChooserModel, keyed by the default history file name, holds the intent set on
        // the ShareActionProvider.
        Intent shared = ActivityChooserModel.get(activity,
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("Bhagavatham", started.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void postAndInviteAuthorizeThenOpenTheirDialogs() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_post);
        AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("feed", shadowOf(feed).getTitle());
        // The feed dialog is confirmed before the invite item is clicked, so each latest-dialog
        // lookup reads its own dialog.
        feed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shadowOf(activity).clickMenuItem(R.id.menu_invite);
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("apprequests", shadowOf(invite).getTitle());
        assertEquals(activity.getString(R.string.request_message), shadowOf(invite).getMessage());
    }

    @Test
    public void refreshSyncsTheCurrentTabAndShowsProgressUntilStatusZero() throws Exception {
        start();
        int[] flags = { 2, 1, 4 };
        for (int tab = 0; tab < 3; tab++) {
            select(tab);
            // Drains any sync started by selecting the tab, so that the refresh below starts
            // exactly one service.
            runServices();
            waitFor(() -> refreshView() == null);
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            assertNotNull(refreshView());
            List<Intent> started = runServices();
            assertEquals(1, started.size());
            // The flags per tab are 2, 1 and 4. The index is -1 for a whole-table refresh, unlike
            // a page fetch, which sends the page number.
            assertEquals(flags[tab], started.get(0).getFlags());
            assertEquals(-1, started.get(0).getIntExtra("index", 0));
            waitFor(() -> refreshView() == null);
        }
        select(3);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The About tab has nothing to sync, so refresh starts no service and never shows
        // progress.
        assertEquals(0, runServices().size());
        assertNull(refreshView());
    }
}
