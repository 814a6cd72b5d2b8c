/*
 * Sends advertising failure events to MRGSMetrics. Each static method sends one fixed negative
 * code with the values 1 and 0 and the campaign id as an integer.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMetrics;

public class AdvertisingMetrics
{
    private static final int APP_WAS_CLOSED = -8;
    private static final int APP_CRASHED = -9;
    private static final int CONTENT_LOADING_ERROR = -10;
    private static final int HASH_CHECKING_ERROR = -11;

    public static void appWasClosed(String campaignId) {
        // Integer.valueOf throws NumberFormatException for a null or non-numeric id, so every
        // method here needs the campaign id as a decimal string.
        MRGSMetrics.addMetric(APP_WAS_CLOSED, 1, 0, Integer.valueOf(campaignId));
    }

    public static void appCrashed(String campaignId) {
        MRGSMetrics.addMetric(APP_CRASHED, 1, 0, Integer.valueOf(campaignId));
    }

   public static void contentLoadingError(String campaignId) {
        MRGSMetrics.addMetric(CONTENT_LOADING_ERROR, 1, 0, Integer.valueOf(campaignId));
    }

    public static void hashCheckingError(String campaignId) {
        MRGSMetrics.addMetric(HASH_CHECKING_ERROR, 1, 0, Integer.valueOf(campaignId));
    }
}
