/*
 * Builds the request reporting that viewing of a campaign's video has finished. Both factory
 * methods use the private constructor, which sets the action. They add POST fields and return the
 * built map.
 */
package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Отправка запроса об окончании просмотра ролика
 */
public class AdvertisingCompleteRequest extends MRGSRequest
{
    public static final String ACTION = "iuas_show_campaign";
    
    /**
     * Создание запроса
     *
     * @return Запрос
     */
    public static MRGSMap createRequest(String campaignId)
    {
        // The short form sends only the campaign id, with no skipped field.
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        return request.build();
    }
    
    /**
     * Создание запроса с параметрами пропуска
     *
     * @return Запрос
     */
    public static MRGSMap createRequest(String campaignId, boolean skipped,
                                        String payload)
    {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        // The skipped flag is encoded as 1 or 0 and is always sent in this form.
        request.mPost.put("skipped", skipped ? 1 : 0);
    
        // The payload is added only when MRGSStringUtils.isEmpty reports it as non-empty;
        // otherwise the key is left out.
        if (!MRGSStringUtils.isEmpty(payload)) {
            request.mPost.put("payload", payload);
        }
        
        return request.build();
    }
    
    /**
     * Приватный конструктор. Экземпляры создаются через createRequest.
     */
    private AdvertisingCompleteRequest()
    {
        mGet.put("action", ACTION);
    }
}
