package com.evlalio.bhagavatam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.evlalio.bhagavatam.service.SyncService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Base of the tests: the server stand-in is up, and the test plays the host's part that
 * Robolectric leaves out, running the started SyncService intents and waiting for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected StubServer server;
    private ServiceController<SyncService> service;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    protected static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Runs each recorded startService intent through one SyncService, as the host would. */
    protected List<Intent> runServices() {
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            if (service == null)
                service = Robolectric.buildService(SyncService.class, intent).create();
            service.withIntent(intent).startCommand(0, started.size());
        }
        return started;
    }

    /** Idles the main looper until the condition holds, for at most about ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int n = 0; n < 500 && !condition.call(); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    protected static int count(Uri uri) {
        Cursor c = resolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
