/*
 * Checks that a campaign whose creative_file_hash differs from the md5 of the image actually
 * served counts as a failed load: the load delegate hears "error" and never "loaded", and the
 * advert cannot be shown.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Game;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingHashTest {

    @Test
    public void imageWithAnotherHashIsALoadingError() throws Exception {
        Game.start(null, null);
        Content.put("adv/8.png");
        // Content.put returns the real md5 of the served PNG, but it is dropped here, so the hash
        // in the reply cannot match the downloaded file.
        StandServer.reply("iuas_check_campaign",
                new MRGSMap("response", Content.campaign("8", "adv/8.png", "0123456789abcdef0123456789abcdef")));
        MRGSAdvert advert = MRGService.instance().getMRGSAdvertising();
        Content heard = new Content();
        advert.setLoadDelegate(heard);

        advert.loadContent();
        heard.until("error");
        assertFalse(heard.events.contains("loaded"));
        assertFalse(advert.canShowContent());
    }
}
