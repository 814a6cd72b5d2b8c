/*
 * Builds the test-mode variant of the campaign check. Its Builder works like the regular check's
 * Builder and returns the built map. It differs in three ways: the slider flag uses the key
 * roller, no userAgentSupported field is sent, and the campaign id is always sent as iuas_id.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

/**
 * Запрос на проверку наличия рекламных кампаний в тестовом режиме
 */

public class AdvertisingTestChecktRequest extends MRGSRequest
{
    public static final String ACTION = "iuas_test_campaign";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String ADVERTISING_ID = "advertisingid";
    /**
     * This key differs from the regular check's roller_supported.
     */
    private static final String SLIDER_REQUEST = "roller";
    private static final String CAMPAIGN_ID = "iuas_id";


    static public class Builder {
        private boolean onlyVideo;
        private int advertId = -1;
        private boolean slider;
        /**
         * The default is 0, and build() always sends this field, so an unset builder sends iuas_id
         * 0.
         */
        private int campaignId;

        public Builder checkOnlyVideo(boolean val) {
            this.onlyVideo = val;
            return this;
        }

        public Builder addAdvertisingId(int val) {
            this.advertId = val;
            return this;
        }

        public Builder enableSlider(boolean val) {
            this.slider = val;
            return this;
        }

        public Builder setCampaignId(int val) {
            this.campaignId = val;
            return this;
        }

        public MRGSMap build() {
            AdvertisingTestChecktRequest request = new AdvertisingTestChecktRequest(this.slider);
            if (this.onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
            }
            // The advertising id goes into the sending parameters only when it is 0 or greater;
            // the default -1 leaves it out.
            if (this.advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, this.advertId);
            }
            request.mPost.put(CAMPAIGN_ID, this.campaignId);
            return request.build();
        }
    }

    private AdvertisingTestChecktRequest(boolean slider) {
        mGet.put("action", ACTION);
        if (slider) {
            mPost.put(SLIDER_REQUEST, 1);
        }
    }
}
