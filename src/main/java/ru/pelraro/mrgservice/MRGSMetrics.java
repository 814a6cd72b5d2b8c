package ru.pelraro.mrgservice;

import java.util.TreeMap;

public class MRGSMetrics {

    private static final String LOG_TAG = "[METRICS] ";

    /**
     * Negative codes are reserved system events; APP_RUN_* values are object ids used with
     * APP_RUN.
     */
    public static final int APP_RUN = -1;
    public static final int NOTIFICATION_SHOW = -6;
    public static final int NOTIFICATION_CLICK = -7;

    public static final int APP_RUN_REG_OBJECT = 1; // Первая регистрация
    public static final int APP_RUN_RESUME_OBJECT = 2; // Возобновление (RESUME)
    public static final int APP_RUN_CLEAN_START_OBJECT = 3; // Переинсталл или удаление профиля.



    /**
     * BANK_STATE_* values describe the purchase stages reported with the BANK metric.
     */
    static final int BANK = -2;
    static final int BANK_STATE_PURCHASING = 0;
    static final int BANK_STATE_PURCHASED = 1;
    static final int BANK_STATE_FAILED = 2;
    static final int BANK_STATE_USER_CANCELED = 12;



    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь достиг определённого уровня.
     * @param metricCode
     */
    public static void addMetric(int metricCode) {
        // The shorter overloads default value to 1, and level and objectId to 0.
        addMetric(metricCode, 1, 0, 0);
    }

    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь достиг определённого уровня.
     * @param metricCode
     */
    public static void addMetric(String metricCode) {
        addMetric(metricCode, 1, 0, 0);
    }

    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь набрал N очков.
     * @param metricCode
     * @param metricValue
     */
    public static void addMetric(int metricCode, int metricValue) {
        addMetric(metricCode, metricValue, 0, 0);
    }

    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь набрал N очков.
     * @param metricCode
     * @param metricValue
     */
    public static void addMetric(String metricCode, int metricValue) {
        addMetric(metricCode, metricValue, 0, 0);
    }

    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь на уровне level набрал N очков.
     * @param metricCode
     * @param metricValue
     * @param metricLevel
     */
    public static void addMetric(int metricCode, int metricValue, int metricLevel) {
        addMetric(metricCode, metricValue, metricLevel, 0);
    }

    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь на уровне level набрал N очков.
     * @param metricCode
     * @param metricValue
     * @param metricLevel
     */
    public static void addMetric(String metricCode, int metricValue, int metricLevel) {
        addMetric(metricCode, metricValue, metricLevel, 0);
    }

    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь на уровне level набрал N очков.
     * @param metricCode
     * @param metricValue
     * @param metricLevel
     */
    public static void addMetric(int metricCode, int metricValue, int metricLevel, int metricObjectId) {
        // Each metric becomes one buffered request: the parameters go in the GET map and the POST
        // map is empty. Integer codes are sent as metricId, while string codes are sent as
        // metricCode.
        MRGSLog.v(LOG_TAG + String.format("addMetric(%d, %d, %d, %d)",
                metricCode,
                metricValue,
                metricLevel,
                metricObjectId));

        MRGSMap metric = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject("action", "addMetric");
        params.addObject("metricId", metricCode);
        params.addObject("metricLevel", metricLevel);
        params.addObject("metricObjectId", metricObjectId);
        params.addObject("metricValue", metricValue);
        metric.put("GET", params);
        metric.put("POST", new MRGSMap());
        MRGSTransferManager.addToSendingBuffer(metric);

        // При отправке метрики стучать в MyTracker
        forwardToMyTracker(metricCode, metricValue, metricLevel, metricObjectId);
    }


    /**
     * Отсылает данные в метрику. Пример использования: отсылаем о том, что пользователь на уровне level набрал N очков.
     * @param metricCode
     * @param metricValue
     * @param metricLevel
     */
    public static void addMetric(String metricCode, int metricValue, int metricLevel, int metricObjectId) {
        // Same as the integer form, except that the code is sent under the key metricCode instead
        // of metricId.
        MRGSLog.v(LOG_TAG + String.format("addMetric(%s, %d, %d, %d)",
                metricCode,
                metricValue,
                metricLevel,
                metricObjectId));

        MRGSMap metric = new MRGSMap();
        MRGSMap params = new MRGSMap();
        params.addObject("action", "addMetric");
        params.addObject("metricCode", metricCode);
        params.addObject("metricLevel", metricLevel);
        params.addObject("metricObjectId", metricObjectId);
        params.addObject("metricValue", metricValue);
        metric.put("GET", params);
        metric.put("POST", new MRGSMap());
        MRGSTransferManager.addToSendingBuffer(metric);

        // При отправке метрики стучать в MyTracker
        forwardToMyTracker(metricCode, metricValue, metricLevel, metricObjectId);
    }


    /**
     * Внутренняя функция, собирающая все параметры и передающая их MyTracker для аналитиков
     *
     * @param metricCode
     * @param metricValue
     * @param metricLevel
     * @param metricObjectId
     */
    private static void forwardToMyTracker(String metricCode, int metricValue, int metricLevel, int metricObjectId){
        // Forwarding is on unless the configuration sets forwardMetrics to anything other than
        // "true". The event name is the metric code, and value, level and objectId are passed as
        // string parameters.
        if(MRGService.instance().getMyTracker().forwardMetrics()){
            TreeMap<String, String> metricParams = new TreeMap<String, String>();
            metricParams.put("value", String.valueOf(metricValue));
            metricParams.put("level", String.valueOf(metricLevel));
            metricParams.put("objectId", String.valueOf(metricObjectId));
            MRGService.instance().getMyTracker().trackEvent(metricCode, metricParams);
        }
    }

    /**
     * An integer code becomes its decimal text, so code 42 is tracked as the event "42".
     */
    private static void forwardToMyTracker(int metricCode, int metricValue, int metricLevel, int metricObjectId){
        if(MRGService.instance().getMyTracker().forwardMetrics()){
            // Переводим в String, т.к. MyTracker требует String.

            String  metricCodeInString = String.valueOf(metricCode);
            TreeMap<String, String> metricParams = new TreeMap<String, String>();
            metricParams.put("value", String.valueOf(metricValue));
            metricParams.put("level", String.valueOf(metricLevel));
            metricParams.put("objectId", String.valueOf(metricObjectId));
            MRGService.instance().getMyTracker().trackEvent(metricCodeInString, metricParams);
        }
    }
}
