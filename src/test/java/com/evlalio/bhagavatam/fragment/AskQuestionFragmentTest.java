/*
 * Opens the ask dialog from MainActivity's menu, fills its three fields, presses OK and checks
 * what reaches the question service and what the dialog shows. ask() leaves the activity and
 * dialog in fields for the test to inspect, and message() reads the dialog's status line. The send
 * runs off the main thread, so the tests wait on the server's question list or a toast, then idle
 * the main looper to deliver the result to the dialog. Counts are taken against the list's size at
 * the start of each test, since the list is not assumed empty.
 */
package com.evlalio.bhagavatam.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlalio.bhagavatam.HostTest;
import com.evlalio.bhagavatam.R;
import com.evlalio.bhagavatam.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** The ask dialog from the main screen's menu, posting to the question service. */
public class AskQuestionFragmentTest extends HostTest {
    private MainActivity activity;
    private Dialog dialog;

    /**
     * Passing null for email leaves whatever the dialog put in that field itself, which the
     * account test relies on.
     */
    private void ask(String name, String email, String question) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_ask);
        // Idling lets the fragment transaction run, so the dialog exists under the tag "ask".
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ((AskQuestionFragment) activity.getSupportFragmentManager().findFragmentByTag("ask")).getDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        if (email != null)
            ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.question)).setText(question);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    private String message() {
        TextView message = (TextView) dialog.findViewById(R.id.message);
        // Null while the status line is hidden, so waiting for a non-null value waits for it to
        // appear.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    @Test
    public void aGoodQuestionIsStoredByTheServiceAndThanked() throws Exception {
        int before = server.questions().size();
        // A valid name, address and question; success closes the dialog, toasts a thank-you and
        // stores the question with its email.
        ask("Arjuna", "arjuna@example.com", "Who wrote the book?");
        waitFor(() -> "Your request has been send. Thank you".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, server.questions().size());
        assertEquals("Who wrote the book?", server.questions().get(before).getString("question"));
        assertEquals("arjuna@example.com", server.questions().get(before).getString("email"));
    }

    @Test
    public void badFieldsAndNoNetworkSendNothing() throws Exception {
        int before = server.questions().size();
        // An empty name and a malformed address each get a field error; the question, though
        // short, gets none.
        ask("", "not-an-email", "Why?");
        assertEquals("Please fill all entry with valid values.", message());
        assertNotNull(((EditText) dialog.findViewById(R.id.username)).getError());
        assertNotNull(((EditText) dialog.findViewById(R.id.email)).getError());
        assertNull(((EditText) dialog.findViewById(R.id.question)).getError());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the next OK reports it at once, the progress view stays gone and
        // nothing is stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) dialog.findViewById(R.id.username)).setText("Arjuna");
        ((EditText) dialog.findViewById(R.id.email)).setText("arjuna@example.com");
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals("No network connection available.", message());
        assertEquals(View.GONE, dialog.findViewById(R.id.progress_view).getVisibility());
        assertEquals(before, server.questions().size());
    }

    @Test
    public void aServerErrorShowsTheErrorLineAndEnablesTheInputs() throws Exception {
        // A question of only spaces gets past the dialog's own checks, since OK turns disabled
        // while the send runs, but the service rejects it.
        ask("Arjuna", "arjuna@example.com", "   ");
        assertFalse(dialog.findViewById(R.id.ok_button).isEnabled());
        waitFor(() -> message() != null);
        assertEquals("Unspecified network error. Please try after some time.", message());
        // After a failed send the button and fields are enabled again and the dialog stays open
        // for another try.
        assertTrue(dialog.findViewById(R.id.ok_button).isEnabled());
        assertTrue(dialog.findViewById(R.id.question).isEnabled());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void closingTheDialogWhileSendingStillSendsAndTheScreenStays() throws Exception {
        int before = server.questions().size();
        ask("Arjuna", "arjuna@example.com", "Who wrote the book?");
        // Back closes the dialog while the send is still running.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs after the send on the same executor, so its result is then posted to the screen.
        AtomicBoolean sent = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> sent.set(true));
        // Once this marker has run, the send has finished and its result waits on the main looper,
        // which the next idle delivers.
        waitFor(sent::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, server.questions().size());
        // The result reaches no closed dialog: no toast is shown and the activity does not finish.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelAbortsAPendingSendThenClosesAndAnAccountFillsTheEmail() throws Exception {
        AccountManager am = AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication());
        // With one account on the device the dialog fills the email field from it, since ask()
        // leaves that field alone.
        shadowOf(am).addAccount(new Account("reader@example.com", "com.google"));
        int before = server.questions().size();
        ask("Arjuna", null, "Who wrote the book?");
        assertEquals("reader@example.com", ((EditText) dialog.findViewById(R.id.email)).getText().toString());
        assertFalse(dialog.findViewById(R.id.ok_button).isEnabled());
        // Cancel once the post is out, before its result reaches the main thread; an interrupt
        // in the middle of the JVM's host lookup would leave the name unknown for ten seconds.
        for (int n = 0; n < 500 && server.questions().size() == before; n++)
            Thread.sleep(20);
        // The loop above waits at most 500 × 20 ms = 10 s for the post to arrive; this first
        // Cancel aborts the pending send, so no toast follows, OK is enabled again and the dialog
        // stays open.
        dialog.findViewById(R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.findViewById(R.id.ok_button).isEnabled());
        assertTrue(dialog.isShowing());
        // A second Cancel, with nothing pending, closes the dialog.
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
