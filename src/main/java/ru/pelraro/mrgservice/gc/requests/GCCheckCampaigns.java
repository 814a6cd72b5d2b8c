/*
 * Builds the request map for a game-center campaign check. The private constructor puts the action
 * into the GET part and sets SEND_NOW in the sending params. The builder then adds the social
 * network, together with either a user id or an access token, to the POST part before calling
 * build on the request.
 */
package ru.pelraro.mrgservice.gc.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

public class GCCheckCampaigns extends MRGSRequest {

    public static final String ACTION = "iuas_get_gamecenter";

    public static class Builder {
        private String token;
        private String social;
        private String userId;

        public MRGSMap build() {
            GCCheckCampaigns request = new GCCheckCampaigns();

            // Without a social value, no social fields are sent at all. When both are set, the
            // user id wins and the token is dropped. For example, social "x" with userId "1" and
            // any token gives social plus socialUserId only.
            if(social != null) {
                if(userId != null) {
                    request.mPost.put("social",       social);
                    request.mPost.put("socialUserId", userId);
                }
                else
                if(token != null) {
                    request.mPost.put("social",            social);
                    request.mPost.put("socialAccessToken", token);
                }
            }

            return request.build();
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setSocial(String social) {
            this.social = social;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

    }

    private GCCheckCampaigns() {
        mGet.put("action", ACTION);
        mSendingParams.put("SEND_NOW", true);
    }
}
