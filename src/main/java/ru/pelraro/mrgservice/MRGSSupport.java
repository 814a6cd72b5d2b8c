package ru.pelraro.mrgservice;

/**
 * Sends the feedback form (MRGSSendFeedbackActivity) to the server: the user's address for the
 * reply, the subject and the text go through the send buffer like every other report.
 */
public class MRGSSupport {

    public static void sendWithEMail(String email, String subject, String body) {
        MRGSLog.function();
        MRGSMap post = new MRGSMap();
        post.put("email", email);
        post.put("subject", subject);
        post.put("body", body);
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "sendFeedback"));
        params2Send.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }
}
