/*
 * Checks the roller path from reply to screen. A check_campaign reply with response_type "roller"
 * carries five campaigns, and showContent starts MRGSAdvertisingSliderActivity. Its RecyclerView
 * must settle on one cell with a visible banner for each campaign whose image decodes. Each of the
 * two undecodable campaigns must be reported once through AdvertisingFailedCampaign, and showing
 * the roller must send its id to iuas_show_roller.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import ru.pelraro.mrgservice.Game;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;
import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingSliderTest {

    @Test
    public void sliderShowsOneCellPerCampaignAndDropsThoseWhoseImageFails() throws Exception {
        Activity game = Game.start(null, null);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a file that is no image decodes to nothing
        MRGSList campaigns = new MRGSList();
        for (String id : new String[] {"11", "12", "13", "14", "15"}) {
            String file = "adv/" + id + ".png";
            // Campaigns 11 and 12 get bytes that are not an image, but their hash comes from those
            // same bytes, so they pass the hash check and fail only when decoded.
            boolean broken = id.equals("11") || id.equals("12");
            campaigns.add(Content.campaign(id, file, broken ? Content.put(file, "not an image".getBytes()) : Content.put(file)));
        }
        StandServer.reply("iuas_check_campaign", new MRGSMap("response_type", "roller")
                .addObject("response", new MRGSMap("id", "4").addObject("campaigns", campaigns)));
        MRGSAdvert advert = MRGService.instance().getMRGSAdvertising();
        Content heard = new Content();
        advert.setLoadDelegate(heard);
        advert.loadContent();
        heard.until("loaded");

        advert.showContent();
        Intent shown = shadowOf(game).getNextStartedActivity();
        assertEquals(MRGSAdvertisingSliderActivity.class.getName(), shown.getComponent().getClassName());
        Activity slider = Robolectric.buildActivity(MRGSAdvertisingSliderActivity.class, shown).setup().get();
        RecyclerView cells = slider.findViewById(R.id.mrgs_advertising_slider);
        // wide enough for the three cells (made for the default portrait screen) side by side
        Game.until(() -> {
            // Layout runs again on every poll so that cells bound or given images since the last
            // check are counted.
            cells.layout(0, 0, 960, 540);
            int images = 0;
            for (int i = 0; i < cells.getChildCount(); i++) {
                images += cells.getChildAt(i).findViewById(R.id.banner).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            // Five campaigns minus the two broken ones leaves three cells, and each of them must
            // show its banner.
            return cells.getChildCount() == 3 && images == 3;
        });
        // The failure reports are awaited separately, so the slider's cell count alone does not
        // prove the broken campaigns were reported.
        Game.until(() -> StandServer.received(AdvertisingFailedCampaign.ACTION).size() == 2);
        Set<Object> failed = new HashSet<>();
        for (MRGSMap request : StandServer.received(AdvertisingFailedCampaign.ACTION)) {
            failed.add(request.getFromPath("POST", "campaign_id"));
        }
        // Comparing as a set checks that both broken ids were reported, in either order, and no
        // others.
        assertEquals(Set.of("11", "12"), failed);
        // The roller id "4" comes from the reply's response map, not from any campaign id.
        assertEquals("4", Game.await("iuas_show_roller").get(0).getFromPath("POST", "roller_id"));
    }
}
