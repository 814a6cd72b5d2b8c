/*
 * Drives the rate dialog and the feedback form under Robolectric, reading the dialog's list, the
 * activities it starts and the toasts it shows. The first test taps the store item twice: first
 * with no app able to open it, then with one that can. It also checks that a rated game gets no
 * new dialog. The second test fills the feedback form and checks the POST the stand server
 * receives. Each test starts the game itself and keeps the returned activity, which the @After
 * hook hands to onStop.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSRateTest {
    /**
     * Set by each test from Game.start; stop() passes it to onStop, so it must hold the started
     * activity before any assertion can fail.
     */
    private Activity activity;

    @After
    public void stop() {
        MRGService.instance().onStop(activity);
    }

    @Test
    public void rateShowsItsItemsAndOpensTheStore() {
        activity = Game.start(null, null);
        MRGSRate rate = MRGSRate.create();
        assertFalse(rate.isRated());
        rate.open(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // Three items in this order; the store tap used below is index 0.
        assertEquals(3, items.getCount());
        assertEquals("Rate Now", items.getItemAtPosition(0));
        assertEquals("Send Feedback", items.getItemAtPosition(1));
        assertEquals("No, Thanks", items.getItemAtPosition(2));

        // a device with no store app: the tap opens nothing, and the game is not taken as rated
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(items).performItemClick(0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(rate.isRated());
        // Turns activity checking off again so the second tap below can start the store intent;
        // left on, that tap would start nothing as well.
        shadowOf(activity.getApplication()).checkActivities(false);

        rate.open(true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI ends in the app's own package name, so the expected value is built from
        // the activity rather than written out.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(rate.isRated());
        // Once the game is rated, open(true) shows nothing new: the latest dialog is still the one
        // clicked above.
        rate.open(true);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedbackNeedsAnEmailAndSendsTheForm() throws Exception {
        activity = Game.start(null, null);
        MRGSRate rate = MRGSRate.create();
        rate.setFeedBackEmailTitle("Your mail");
        rate.showFeedback();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The form is built from the intent showFeedback started, so the hint set through
        // setFeedBackEmailTitle reaches it.
        Activity form = Robolectric.buildActivity(MRGSSendFeedbackActivity.class, open).setup().get();
        // Views are found by the numeric ids the form uses: 4 is the email field, 5 the subject
        // field and 2 the send button, as the assertions below show.
        EditText email = form.findViewById(4);
        assertEquals("Your mail", email.getHint());
        assertNull(form.findViewById(5)); // no subject field unless the game asks for one

        // Sending with an empty email shows the toast and keeps the form open.
        form.findViewById(2).performClick();
        assertEquals("Please enter valid e-mail address", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        email.setText("player@example.com");
        // The body field is reached as the last child of the email field's parent group rather
        // than by id.
        ViewGroup fields = (ViewGroup) email.getParent();
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText("Lost items");
        form.findViewById(2).performClick();
        assertTrue(form.isFinishing());
        MRGSMap post = (MRGSMap) Game.await("sendFeedback").get(0).get("POST");
        assertEquals("player@example.com", post.get("email"));
        // The subject goes out as an empty string even though the form showed no subject field.
        assertEquals("", post.get("subject"));
        assertEquals("Lost items", post.get("body"));
        // Exactly one sendFeedback request arrived: the first click, refused for the empty email,
        // sent nothing.
        assertEquals(1, StandServer.received("sendFeedback").size());
    }
}
