package ru.pelraro.mrgservice;

/**
 * Requests the game's server data. The reply reaches the delegate given to MRGService.service
 * (MRGService.uploadFinished hands the "client" map of the reply to it).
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
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "ServerData"));
        params2Send.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }
}
