/*
 * Looks up the device's country from a geo-IP service on a background thread and hands the result
 * to a listener on the UI thread. execute() makes the HTTP request, and onCountryReceived() then
 * posts the result to the UI thread whether the request succeeded or not. No network, a non-200
 * response, an empty body, unparsable JSON, a missing "country" key or any exception all leave the
 * country null, so listeners must treat null as "unknown".
 */
package ru.pelraro.mrgservice.gdpr;

import android.text.TextUtils;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;

class ServerCountryRequest {
    private static final String GEO_IP_HOST = "https://geo.example/country";

    private ResponseListener _listener;

    ServerCountryRequest(ResponseListener listener) {
        _listener = listener;
    }

    void execute() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                String country = null;
                // A reachability of zero or less skips the request entirely, and the listener
                // receives null.
                if (MRGSDevice.instance().getReachability() > 0) {
                    MRGSRestClient _client = new MRGSRestClient(GEO_IP_HOST);
                    // Both timeouts are 5000 ms, which bounds how long the background task waits
                    // on connecting and on reading.
                    _client.setConnectionTimeout(5000);
                    _client.setSocketTimeout(5000);

                    try {
                        _client.Execute(MRGSRestClient.RequestMethod.GET, false);
                        if (_client.getResponseCode() == 200) {
                            final String response = _client.getResponse();
                            if (!TextUtils.isEmpty(response)) {
                                MRGSMap params = MRGSJson.mapWithString(response);
                                if (params != null) {
                                    // If "country" is present but not a String, the cast throws
                                    // and the catch below leaves country null.
                                    country = (String) params.get("country");
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        // Catching Throwable stops any failure, including parse errors, from
                        // escaping the background thread, so the callback below still runs.
                        MRGSLog.error("Fail to check user tickets in Acme support");
                    }
                }

                onCountryReceived(country);

            }
        });
    }

    private void onCountryReceived(final String country) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (_listener != null) {
                    _listener.onCountryRequest(country);
                }
            }
        });
    }

    /**
     * Invoked on the UI thread with a country value from the response, or null when it could not
     * be determined.
     */
    public interface ResponseListener {

        void onCountryRequest(final String country);
    }
}
