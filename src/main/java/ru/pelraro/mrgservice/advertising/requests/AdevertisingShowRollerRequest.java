package ru.pelraro.mrgservice.advertising.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;

/**
 * Отправка запроса для отображения слайдера
 */

public class AdevertisingShowRollerRequest extends MRGSRequest
{
    /**
     * Action name sent in the GET parameters.
     */
    public static final String ACTION = "iuas_show_roller";

    /**
     * Создание запроса
     *
     * @return Запрос
     */
    public static MRGSMap createRequest(String rollerId) {
        // The roller id is sent in the POST body.
        AdevertisingShowRollerRequest request = new AdevertisingShowRollerRequest();
        request.mPost.put("roller_id", rollerId);
        return request.build();
    }

    /**
     * Приватный конструктор. Экземпляры создаются через createRequest.
     */
    private AdevertisingShowRollerRequest() {
        mGet.put("action", ACTION);
    }
}
