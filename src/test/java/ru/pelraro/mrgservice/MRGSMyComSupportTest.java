/*
 * Tests the support integration configured through the sdkBundle. start passes a MyComSupport
 * bundle with project 77 and a secret, registers and logs in a fresh user, and collects ticket
 * answers into answers. The first test checks the ticket request's parameters and UTC-dated
 * signature, then a delayed check. The second opens the support widget and checks its URL and
 * signature. It then drives the page's upload call through the util activity to the stand server
 * and back into the page, runs the old ticket check against a URL the page set, and checks how
 * links are routed.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyComSupportTest {
    private final List<Boolean> answers = new ArrayList<>();
    private Activity activity;
    private String userId;
    /**
     * The default zone is saved here because the first test changes it; stop restores it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** The game configures the support project in the sdkBundle and logs a user in. */
    @Before
    public void start() {
        Bundle support = new Bundle();
        support.putString("projectId", "77");
        support.putString("secret", "s3cret");
        Bundle sdk = new Bundle();
        sdk.putBundle("MyComSupport", support);
        activity = Game.start(null, sdk);
        userId = MRGSUsers.instance().registerNewUser();
        // The new user is both registered and authorized, so its id appears in requests and
        // signatures.
        MRGSUsers.instance().authorizationUserWithId(userId);
        MRGSMyComSupport.setTicketListener(answers::add);
    }

    @After
    public void stop() {
        TimeZone.setDefault(zone);
        MRGSUsers.instance().removeAllUser();
        MRGService.instance().onStop(activity);
    }

    @Test
    public void checkTicketsTellsWhetherTheUserHasTickets() throws Exception {
        // the device's zone has another date than UTC; the signature still takes the UTC date
        SimpleDateFormat utc = new SimpleDateFormat("ddMMyyyy", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The chosen zone always gives a local date different from UTC's. At 03:00 UTC, Etc/GMT+12
        // (UTC−12) gives 15:00 the day before. At 18:00 UTC, Etc/GMT-14 (UTC+14) gives 08:00 the
        // next day.
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(utc.getTimeZone()).get(Calendar.HOUR_OF_DAY) < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        // A non-empty ticket list makes the listener get true.
        StandServer.setTickets("[{\"id\":1}]");
        MRGSMyComSupport.checkTickets(activity);
        Game.until(() -> answers.size() == 1);
        MRGSMap get = (MRGSMap) StandServer.received("notification").get(0).get("GET");
        assertEquals("77", get.get("project_id"));
        assertEquals(userId, get.get("user_id"));
        // The signature is the MD5 of "1", project 77, the user id, the secret and the UTC date as
        // ddMMyyyy, joined in that order.
        assertEquals(MRGS.md5("177" + userId + "s3cret" + utc.format(new Date())), get.get("sign"));

        StandServer.setTickets("[]");
        MRGSMyComSupport.checkTicketsWithDelay(activity, 100);
        // idleFor moves the main looper's clock forward by the 100 ms delay so the delayed check
        // runs; the empty list then gives false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Game.until(() -> answers.size() == 2);
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void widgetOpensOnTheSupportSiteAndHandsTheUploadToThePage() throws Exception {
        MRGSMyComSupportDialog.Builder builder = new MRGSMyComSupportDialog.Builder();
        builder.setActivity(activity);
        builder.setRequestRationalDialogText("To attach a file, allow storage");
        builder.setRequestSettingsDialogText("Allow storage in the settings");
        builder.setRequestSettingsToastMessage("Storage");
        builder.setRequestSettingsPositiveButton("Open settings");
        builder.showOnUIThread();
        Game.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = Game.findWebView(dialog.getWindow().getDecorView());
        ShadowWebView browser = shadowOf(page);
        // The widget URL carries the user id and a signature built by getSignature from "1", the
        // project, the user and the secret.
        Uri url = Uri.parse(browser.getLastLoadedUrl());
        assertEquals("widget.support.my.com", url.getHost());
        assertEquals(userId, url.getQueryParameter("user_id"));
        assertEquals(MRGSMyComSupport.getSignature("1", "77", userId, "s3cret"), url.getQueryParameter("sign"));

        // The page's script calls MRGS.startUpload(); the device picks a file for the util activity.
        MRGSMyComSupportDialog.MRGSJavaScript mrgs = (MRGSMyComSupportDialog.MRGSJavaScript) browser.getJavascriptInterface("MRGS");
        mrgs.startUpload();
        // startUpload starts the util activity. The intent carries the dialog texts set on the
        // builder, such as the settings button text under settingsDialogOk.
        Intent util = shadowOf(activity).getNextStartedActivity();
        assertEquals("Open settings", util.getStringExtra("settingsDialogOk"));
        Activity upload = Robolectric.buildActivity(MRGSMyComSupportUtilActivity.class, util).setup().get();
        // The util activity asks for a file with ACTION_GET_CONTENT. The result is answered with a
        // content URI whose stream the shadow resolver serves.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://files/shot.png");
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("picture".getBytes()));
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));

        // The upload request names the file by the MD5 of its bytes.
        String md5 = String.valueOf(Game.await("upload").get(0).getFromPath("POST", "md5name"));
        assertEquals(MRGS.md5("picture"), md5);
        // The page is then told through a javascript: URL calling window.addFile with that MD5 and
        // '0'.
        Game.until(() -> ("javascript:window.addFile('" + md5 + "', '0')").equals(browser.getLastLoadedUrl()));

        // The page's notification URL is what the old ticket check asks.
        mrgs.setNotificationUrl("https://widget.support.my.com/notification/?old=1");
        // checkTicketsOld asks the URL the page set, so its old=1 query reaches the server.
        MRGSMyComSupport.checkTicketsOld(activity);
        Game.until(() -> answers.size() == 1);
        assertEquals("1", StandServer.received("notification").get(0).getFromPath("GET", "old"));

        // links: the support site stays in the page; another host, even one that begins with the
        // site's name, goes to the device's browser; a link no app opens is dropped
        WebViewClient client = browser.getWebViewClient();
        // false keeps a support-site link in the WebView. For another host, true is returned and a
        // view intent with that host is started.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://widget.support.my.com/tickets"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://widget.support.my.com.example/"));
        assertEquals("widget.support.my.com.example", shadowOf(activity).getNextStartedActivity().getData().getHost());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "game://chest"));
    }
}
