package ru.pelraro.mrgservice;

/**
 * Requests the game's server data and promo banners. The replies reach the delegate given to
 * MRGService.service (MRGService.uploadFinished hands the "client" map of the reply to it).
 */
public class MRGSServerData {
    private static MRGSServerData _instance = null;

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }

    private MRGSServerData() {
    }

    public static synchronized MRGSServerData instance() {
        if (_instance == null) {
            _instance = new MRGSServerData();
        }
        return _instance;
    }

    /** Queues the "ServerData" request to be sent at once. */
    public void loadData() {
        sendNow("ServerData");
    }

    /**
     * Queues the "PromoBanners" request to be sent at once; the reply's "client" map reaches the
     * delegate's loadPromoBannersDidFinished.
     */
    public void loadPromoBanners() {
        sendNow("PromoBanners");
    }

    /** Queues a request of that action, with no parameters of its own, to be sent at once. */
    static void sendNow(String action) {
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", action));
        params2Send.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }
}
