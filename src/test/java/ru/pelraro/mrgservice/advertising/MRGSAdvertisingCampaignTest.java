/*
 * Checks that MRGSAdvertisingCampaign.fromMRGSMap returns null for a null map, for a non-numeric
 * id such as "7a", and for a campaign with neither a creative nor a video file. It accepts an
 * integer id with only a video file, giving the id back as the string "7" with type VIDEO.
 */
package ru.pelraro.mrgservice.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.MRGSMap;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdvertisingCampaignTest {

    /** The metrics and the cache folder use the id as a number; a campaign needs a file to show. */
    @Test
    public void campaignThatCanNotBeShownOrReportedIsRejected() {
        assertNull(MRGSAdvertisingCampaign.fromMRGSMap(null));
        assertNull(MRGSAdvertisingCampaign.fromMRGSMap(Content.campaign("7a", "adv/7.png", "h")));
        assertNull(MRGSAdvertisingCampaign.fromMRGSMap(new MRGSMap("id", 7).addObject("link", "https://game.example/")));
        MRGSAdvertisingCampaign video = MRGSAdvertisingCampaign.fromMRGSMap(new MRGSMap("id", 7).addObject("video_file", "adv/7.mp4"));
        assertEquals("7", video.getId());
        assertEquals(MRGSAdvertisingCampaign.ContentType.VIDEO, video.getType());
    }
}
