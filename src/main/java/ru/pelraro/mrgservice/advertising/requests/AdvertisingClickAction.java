package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

/**
 * Отправка запроса о клике по рекламной кампании
 */
public class AdvertisingClickAction extends MRGSRequest
{
    public static final String ACTION = "iuas_click_campaign";
    private static final String USER_AGENT = "userAgent";

    /**
     * Создание запроса
     *
     * @return Запрос
     */
    public static MRGSMap createRequest(String campaignId, String userAgent)
    {
        // Both the campaign id and the user agent go in the POST body.
        AdvertisingClickAction request = new AdvertisingClickAction();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put(USER_AGENT, userAgent);
        return request.build();
    }

    /**
     * Приватный конструктор. Экземпляры создаются через createRequest.
     */
    private AdvertisingClickAction()
    {
        mGet.put("action", ACTION);
    }
}
