/*
 * A lazily made singleton builds a HandleException request whose POST carries the message as
 * Description and "MRGSAirLog" as Reason, then queues it in the transfer manager's sending buffer.
 */
package ru.pelraro.mrgservice;

/**
 * Sends the application-state watchdog's report (MRGService.watchAirApplicationState) to the
 * server as a HandleException request.
 */
public class MRGSAirLog {
    private static MRGSAirLog _instance = null;

    private MRGSAirLog() {
    }

    public static synchronized MRGSAirLog instance() {
        if (_instance == null) {
            _instance = new MRGSAirLog();
        }
        return _instance;
    }

    public void sendToServer(String message) {
        MRGSMap post = new MRGSMap();
        post.put("Description", message);
        post.put("Reason", "MRGSAirLog");

        MRGSMap params2Send = new MRGSMap();
        // GET names only the server action; the report goes in POST, and it is buffered here, not
        // sent.
        params2Send.put("GET", new MRGSMap("action", "HandleException"));
        params2Send.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }
}
