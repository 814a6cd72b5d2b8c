/*
 * Builds the request that checks for advertising campaigns. The Builder collects the options, and
 * build() creates the request and returns its built map. The action goes into the GET parameters,
 * flags go into the POST parameters, and the advertising id goes into the sending parameters.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

/**
 * Запрос на проверку наличия рекламных кампаний
 */
public class AdvertisingCheckRequest extends MRGSRequest
{
    public static final String ACTION = "iuas_check_campaign";
    private static final String ONLY_VIDEO = "forcevideo";
    public static final String ADVERTISING_ID = "advertisingid";
    private static final String SLIDER_REQUEST = "roller_supported";
    private static final String USER_AGENT_SUPPORTED = "userAgentSupported";

    public static class Builder {
        private boolean onlyVideo;
        /**
         * -1 marks an unset id; build() adds the id only when it is 0 or greater, so 0 is sent.
         */
        private int advertId = -1;
        private boolean slider;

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

        public MRGSMap build() {
            AdvertisingCheckRequest request = new AdvertisingCheckRequest(this.slider);
            // The flag is sent as 1 only when enabled; false leaves the key out rather than
            // sending 0.
            if (this.onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
            }
            if (this.advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, this.advertId);
            }
            return request.build();
        }
    }

    private AdvertisingCheckRequest(boolean slider) {
        mGet.put("action", ACTION);
        // userAgentSupported is sent on every check; roller_supported is sent only when the slider
        // is enabled.
        mPost.put(USER_AGENT_SUPPORTED, 1);
        if (slider) {
            mPost.put(SLIDER_REQUEST, 1);
        }
    }
}
