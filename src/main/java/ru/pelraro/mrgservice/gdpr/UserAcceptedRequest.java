/*
 * Sends the user's GDPR consent to a server as a POST on a background thread and reports whether
 * it was delivered to a listener on the UI thread. execute() puts getParams into the URL's query
 * string, which follows the host's trailing "?", and sends postParams as request parameters with
 * the app bundle name as User-Agent. The request counts as sent only on HTTP 200. No network, any
 * other status or any exception reports false through onServerResponse().
 */
package ru.pelraro.mrgservice.gdpr;

import java.util.Map;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class UserAcceptedRequest {

    private static final String GDPR_HOST = "https://consent.example/pub/gdpr.php?";

    private final UserAcceptedRequestListener _listener;

    UserAcceptedRequest(UserAcceptedRequestListener listener) {
        _listener = listener;
    }

    void execute(final MRGSMap getParams, final MRGSMap postParams){
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                if (MRGSDevice.instance().getReachability() > 0) {
                    try {
                        // Null getParams gives an empty query, so the URL ends with a bare "?".
                        final String getString = getParams != null ? MRGS.formatForHTTP(getParams, null) : "";
                        MRGSRestClient _client = new MRGSRestClient(GDPR_HOST + getString);
                        if (postParams != null){
                            for (Map.Entry<Object, Object> entry : postParams.entrySet()) {
                                // Keys and values must be Strings: any other type throws
                                // ClassCastException, which the catch below turns into a false
                                // result.
                                _client.AddParam((String) entry.getKey(), (String) entry.getValue());
                            }
                        }

                        String appName = MRGSApplication.instance().getApplicationBundleName();
                        // Fallback so the User-Agent header is never empty when the bundle name is
                        // missing.
                        if (MRGSStringUtils.isEmpty(appName)) {
                            appName = "Unknown MRGS Application";
                        }
                        _client.AddHeader("User-Agent", appName);

                        _client.Execute(MRGSRestClient.RequestMethod.POST, true);
                        // Only an exact 200 counts as delivered; redirects and other 2xx codes
                        // report false.
                        sent = _client.getResponseCode() == 200;

                    } catch (Throwable ex) {
                        // Any failure leaves sent false, so the listener is still told the
                        // outcome.
                        MRGSLog.error("Failed to check user tickets in Acme support");
                    }
                }
                onServerResponse(sent);
            }
        });
    }

    private void onServerResponse(final boolean success) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onUserAcceptanceSent(success);
                }
            }
        });
    }


    /**
     * Called on the UI thread with true only when the server answered 200.
     */
    interface UserAcceptedRequestListener {
        void onUserAcceptanceSent(boolean successful);

    }
}
