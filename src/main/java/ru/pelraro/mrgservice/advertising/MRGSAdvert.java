package ru.pelraro.mrgservice.advertising;

/**
 * Contract for loading and showing one advertising slot.
 */
public interface MRGSAdvert
{
    /**
     * Delegate to provide control about load the advertising content
     */
    public interface LoadDelegate
    {
        /**
         * Call on advertising is loaded
         */
        void onAdvertisingLoaded();
        /**
         * Call on advertising loading error
         */
        void onAdvertisingLoadingError();
    }

    /**
     * Delegate to provide control about show advertising content
     */
    public interface ShowDelegate
    {
        /**
         * Call on advertising is closed
         * @param skipped video was played before end or not
         */
        void onAdvertisingFinished(boolean skipped);
    }

    /**
     * Bit flag for the type argument of showContent; the implementation tests it with a bitwise
     * AND, so other bits are ignored.
     */
    public static final int SHOW_FULLSCREEN = 1;

    void setLoadDelegate(MRGSAdvert.LoadDelegate delegate);
    void setShowDelegate(MRGSAdvert.ShowDelegate delegate);
    /**
     * Results arrive later through LoadDelegate, not as a return value.
     */
    void loadContent();
    boolean canShowContent();
    /**
     * Shows in full screen with an empty payload.
     */
    void showContent();
    void showContent(String developerPayload);
    void showContent(int type, String developerPayload);
}
