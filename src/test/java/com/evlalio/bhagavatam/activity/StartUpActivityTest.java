/*
 * Launches StartUpActivity the way the home screen would and checks its start-up work: which sync
 * service it starts, what it writes to the default shared preferences, and how long it waits
 * before opening MainActivity. launch() blocks until the activity has written the "init"
 * preference, so every assertion sees the start-up work already begun. The delay is pinned by
 * moving the paused main looper's clock forward in steps and checking for a started activity
 * between them.
 */
package com.evlalio.bhagavatam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evlalio.bhagavatam.BhagavathamMetaData;
import com.evlalio.bhagavatam.HostTest;
import com.evlalio.bhagavatam.service.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The launch; README's start command runs it. */
public class StartUpActivityTest extends HostTest {
    /**
     * The app's default preferences, the same store the activity reads and writes "init" and
     * "time" in; the second test seeds it before launching.
     */
    private final SharedPreferences pref =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private StartUpActivity launch() throws Exception {
        // ACTION_MAIN with the LAUNCHER category matches a tap on the app icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), StartUpActivity.class.getName());
        // setup() takes the activity through create, start and resume, so its start-up code has
        // run when this returns.
        ActivityController<StartUpActivity> controller =
                Robolectric.buildActivity(StartUpActivity.class, launcher).setup();
        waitFor(() -> pref.contains("init"));
        return controller.get();
    }

    @Test
    public void firstLaunchSyncsTheBooksAndOpensMainAfterFourSeconds() throws Exception {
        StartUpActivity activity = launch();
        // The services started by the launch; the first launch must start exactly one, the sync
        // service.
        List<Intent> started = runServices();
        assertEquals(1, started.size());
        assertEquals(SyncService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(2, started.get(0).getFlags());
        // The book table fills with two rows before the launch counter stored under "time" is read
        // as 1.
        waitFor(() -> count(BhagavathamMetaData.Bhagavatham.CONTENT_URI) == 2);
        assertEquals(1, pref.getInt("time", 0));

        // 3900 ms shows no started activity and 100 more reaches 4000 ms, so the hand-off happens
        // at four seconds and not earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eleventhLaunchClearsStoredPagesAndOpensMainAfterOneSecond() throws Exception {
        // State left by ten earlier launches; commit() writes at once, so the activity reads
        // counter 10 and init false.
        pref.edit().putInt("time", 10).putBoolean("init", false).commit();
        ContentValues page = new ContentValues();
        page.put("_id", 1);
        page.put("Content", "text");
        // A stored page that this launch must remove.
        resolver().insert(BhagavathamMetaData.Page.CONTENT_URI, page);

        StartUpActivity activity = launch();
        // The counter goes from 10 back to 0 on this launch.
        waitFor(() -> pref.getInt("time", -1) == 0);
        assertEquals(0, count(BhagavathamMetaData.Page.CONTENT_URI));
        // One second is enough here, against four on a first launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
