/*
 * Tests the default data-consent agreement. start fixes the locale, boots the game and gets
 * MRGSGDPR from its factory. Its delegate collects every userHasAcceptedGDPR value into accepted,
 * and the agreement is set to version 1, for all regions, without advertising. showAndAgree opens
 * the agreement and checks that the WebView got exactly the named asset's text. It then drives the
 * WebViewClient as the page's agree link would, which must close the dialog. The tests follow the
 * consent request to the stand server: its contents, re-asking only for a newer version, the
 * server country lookup when the agreement is EU-only, and resending after a failure.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.mrgservice.stand.StandServer;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRTest {
    private final List<Boolean> accepted = new ArrayList<>();
    private Activity activity;
    private MRGSGDPR gdpr;

    @Before
    public void start() {
        Locale.setDefault(Locale.US); // the device's region, outside the EU
        activity = Game.start(null, null);
        gdpr = MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            @Override
            public void userHasAcceptedGDPR(boolean approved) {
                accepted.add(approved);
            }

            @Override
            public void errorShowingAgreement() {
            }
        });
        // Set after the delegate so every test starts at version 1. onlyEU(false) shows the
        // agreement without asking the server for the user's country.
        gdpr.onlyEU(false);
        gdpr.withAdvertising(false);
        gdpr.setAgreementVersion(1);
    }

    @After
    public void stop() {
        MRGService.instance().onStop(activity);
    }

    /** Shows the default agreement, checks the page is the named asset and follows its agree link. */
    private void showAndAgree(String asset) throws Exception {
        gdpr.showDefaultAgreementAtActivity(activity, Game.APP_ID);
        Game.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = Game.findWebView(dialog.getWindow().getDecorView());
        // The page is loaded from string data, so the HTML is read from the shadow's last
        // loadDataWithBaseURL call.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertEquals(MRGSStreamUtils.streamToString(activity.getAssets().open(asset)), html);

        Matcher link = Pattern.compile("href=\"(http://mrgsgdpr[^\"]*checkboxAgree[^\"]*)\"").matcher(html);
        assertTrue(link.find());
        WebViewClient browser = shadowOf(page).getWebViewClient();
        // The client returns false and lets the link load. Agreeing happens when loading starts,
        // in onPageStarted, which must dismiss the dialog.
        assertFalse(browser.shouldOverrideUrlLoading(page, link.group(1)));
        browser.onPageStarted(page, link.group(1), null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void agreeingOnAFreshInstallIsSavedSentAndTold() throws Exception {
        showAndAgree("mrgsgdpr.html");
        assertEquals(List.of(false), accepted);
        assertEquals(1, gdpr.getAgreedVersion(activity));

        // Game.await waits until the stand server has received the consent request and returns the
        // received requests; the first one's GET parameters are checked.
        MRGSMap consent = (MRGSMap) Game.await("mrgsgdpr").get(0).get("GET");
        String hash = MRGSIDCache.getGDPRHash().get();
        assertEquals(hash, consent.get("hash"));
        assertEquals("1", consent.get("agreementVersion"));
        // dialog is "1" because the agreement was shown; compare "0" in the EU-only test, where no
        // dialog appears.
        assertEquals("1", consent.get("dialog"));
        // A later request carries the same consent hash under gdprHash.
        MRGService.markUserAsCheater(1, 2);
        assertEquals(hash, Game.await("userCheater").get(0).getFromPath("GET", "gdprHash"));
    }

    @Test
    public void aLinkNoAppOpensLeavesTheAgreementShown() throws Exception {
        gdpr.showDefaultAgreementAtActivity(activity, Game.APP_ID);
        Game.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = Game.findWebView(dialog.getWindow().getDecorView());
        shadowOf(activity.getApplication()).checkActivities(true); // no app handles mailto here
        // Returning true keeps the link out of the WebView. Because no activity resolves mailto,
        // nothing opens, and the dialog must stay up.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:privacy@game.example"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void onlyANewerVersionAsksAgain() throws Exception {
        showAndAgree("mrgsgdpr.html");
        Dialog agreed = ShadowDialog.getLatestDialog();
        // Same version as already agreed: no new dialog is shown, yet the delegate is called a
        // second time.
        gdpr.showDefaultAgreementAtActivity(activity, Game.APP_ID);
        Game.idle();
        assertEquals(2, accepted.size());
        assertSame(agreed, ShadowDialog.getLatestDialog());

        // Raising the version shows the agreement again, now from the update asset and in a new
        // dialog.
        gdpr.setAgreementVersion(2);
        showAndAgree("mrgsgdpr_update.html");
        assertNotSame(agreed, ShadowDialog.getLatestDialog());
        assertEquals(2, gdpr.getAgreedVersion(activity));
    }

    @Test
    public void onlyEUAsksTheServerWhereTheUserIs() throws Exception {
        gdpr.onlyEU(true);
        StandServer.setCountry("DE");
        gdpr.showDefaultAgreementAtActivity(activity, Game.APP_ID);
        // With server country DE a dialog appears. It is dismissed without agreeing, so accepted
        // stays empty, and reset clears the latest dialog.
        Game.until(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        StandServer.setCountry("US");
        gdpr.showDefaultAgreementAtActivity(activity, Game.APP_ID);
        // With country US no dialog shows, and the delegate is called once. Each show asked the
        // server once, giving two country requests, and the consent is sent with dialog "0".
        Game.until(() -> accepted.size() == 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, StandServer.received("country").size());
        assertEquals("0", Game.await("mrgsgdpr").get(0).getFromPath("GET", "dialog"));
        assertEquals(1, gdpr.getAgreedVersion(activity));
    }

    @Test
    public void aFailedConsentIsSentAgainOnTheNextStart() throws Exception {
        // Answering the consent request with status 500 makes it fail, so its parameters are kept
        // in the mrgsgdpr preferences under agreementParams.
        StandServer.status("mrgsgdpr", 500);
        showAndAgree("mrgsgdpr.html");
        String hash = String.valueOf(Game.await("mrgsgdpr").get(0).getFromPath("GET", "hash"));
        Game.until(() -> MRGService.getSharedPreferences("mrgsgdpr").contains("agreementParams"));

        MRGService.instance().onStop(activity);
        // On the next start the saved request is sent again with the same hash. The saved entry is
        // removed once that send goes through.
        activity = Game.start(null, null);
        assertEquals(hash, Game.await("mrgsgdpr").get(0).getFromPath("GET", "hash"));
        Game.until(() -> !MRGService.getSharedPreferences("mrgsgdpr").contains("agreementParams"));
    }
}
