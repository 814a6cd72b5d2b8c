/*
 * Runs an advertising campaign from load to report: the stand server returns campaign 7 with an
 * image, and the advert loads it and shows it in its own activity. The test then follows the image
 * click to the campaign link and checks the click and show reports after the close. One Content
 * object serves as both load and show delegate, and records the events that until() waits for.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Game;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingCampaignTest {

    @Test
    public void campaignIsLoadedShownAndReportedAfterAClick() throws Exception {
        Activity game = Game.start(null, null);
        // The campaign reply names id 7 and the image path adv/7.png.
        StandServer.reply("iuas_check_campaign",
                new MRGSMap("response", Content.campaign("7", "adv/7.png", Content.put("adv/7.png"))));
        MRGSAdvert advert = MRGService.instance().getMRGSAdvertising();
        Content heard = new Content();
        advert.setLoadDelegate(heard);
        advert.setShowDelegate(heard);

        advert.loadContent();
        heard.until("loaded");
        assertTrue(advert.canShowContent());

        advert.showContent("level 3");
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSAdvertisingActivity.class.getName(), shown.getComponent().getClassName());
        Activity show = Robolectric.buildActivity(MRGSAdvertisingActivity.class, shown).setup().get();
        ImageView image = show.findViewById(R.id.mrgs_advertising_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image shown is the one at the campaign's path: 40 pixels wide.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        image.performClick();
        // Clicking the image opens the campaign's link.
        assertEquals("https://game.example/7", shadowOf(show).getNextStartedActivity().getDataString());
        show.findViewById(R.id.mrgs_advertising_close).performClick();
        // The close ends the show with false, and the show report below has skipped 0.
        heard.until("finished false");
        assertEquals("7", Game.await("iuas_click_campaign").get(0).getFromPath("POST", "campaign_id"));
        MRGSMap complete = (MRGSMap) Game.await("iuas_show_campaign").get(0).get("POST");
        assertEquals("7", complete.get("campaign_id"));
        assertEquals("0", complete.get("skipped"));
        // The payload given to showContent comes back in the show report.
        assertEquals("level 3", complete.get("payload"));
        // The show ends once, even though the image was clicked and then closed.
        assertEquals(1, heard.events.stream().filter(e -> e.startsWith("finished")).count());
    }
}
