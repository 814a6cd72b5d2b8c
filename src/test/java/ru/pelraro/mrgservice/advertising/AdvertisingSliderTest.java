package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Game;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingSliderTest {

    @Test
    public void sliderShowsOneCellPerCampaign() throws Exception {
        Activity game = Game.start(null, null);
        MRGSList campaigns = new MRGSList();
        for (String id : new String[] {"11", "12", "13"}) {
            campaigns.add(Content.campaign(id, "adv/" + id + ".png", Content.put("adv/" + id + ".png")));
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
            cells.layout(0, 0, 960, 540);
            int images = 0;
            for (int i = 0; i < cells.getChildCount(); i++) {
                images += cells.getChildAt(i).findViewById(R.id.banner).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            return cells.getChildCount() == 3 && images == 3;
        });
        assertEquals("4", Game.await("iuas_show_roller").get(0).getFromPath("POST", "roller_id"));
    }
}
