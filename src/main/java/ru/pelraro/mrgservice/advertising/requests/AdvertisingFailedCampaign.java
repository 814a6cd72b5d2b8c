/*
 * Reports a failed slider campaign with its error text. createRequest returns the request object
 * itself rather than a built map, so the caller can still add a status field through setStatus.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSRequest;

/**
 * Отправка запроса о сбое рекламной кампании в слайдере
 */
public class AdvertisingFailedCampaign extends MRGSRequest {
    public static final String ACTION = "iuas_roller_campaign_failed";

    /**
     * Создание запроса
     *
     * @return Запрос
     */
    public static AdvertisingFailedCampaign createRequest(String campaignId,
                                                          String errorMessage) {
        AdvertisingFailedCampaign request = new AdvertisingFailedCampaign();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("error", errorMessage);
        return request;
    }

    /**
     * Приватный конструктор. Экземпляры создаются через createRequest.
     */
    private AdvertisingFailedCampaign() {
        mGet.put("action", ACTION);
    }

    /**
     * Adds the status to the POST fields and returns the same request, so it can be chained after
     * createRequest.
     */
    public AdvertisingFailedCampaign setStatus(String status) {
        mPost.put("status", status);
        return this;
    }
}
