/*
 * Builds one HTTP request from a URL, an ordered list of params and an ordered list of headers,
 * runs it synchronously on the calling thread in Execute, and keeps the status code and body for
 * the getters. Params become one encoded form string that goes into the query for GET or into the
 * body for POST. Execute clears both results before it connects, so the getters reflect only the
 * last call.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * A plain HTTP(S) request: GET with its params in the query, POST with them as a form body.
 * After Execute, a failed connection leaves response code 0 and a null response.
 */
public class MRGSRestClient {

    public enum RequestMethod {
        GET, POST
    }

    private final String mUrl;
    /**
     * Lists rather than maps, so duplicate names are allowed and the order of addition is kept in
     * the request.
     */
    private final List<MRGSPair<String, String>> mParams = new ArrayList<>();
    private final List<MRGSPair<String, String>> mHeaders = new ArrayList<>();
    /**
     * Both timeouts are in milliseconds; Execute applies the first to connecting and the second to
     * each read.
     */
    private int mConnectionTimeout = 30000;
    private int mSocketTimeout = 30000;
    private int mResponseCode;
    private String mResponse;

    public MRGSRestClient(String url) {
        mUrl = url;
    }

    public void AddParam(String name, String value) {
        mParams.add(new MRGSPair<>(name, value));
    }

    public void AddHeader(String name, String value) {
        mHeaders.add(new MRGSPair<>(name, value));
    }

    public void setConnectionTimeout(int timeout) {
        mConnectionTimeout = timeout;
    }

    public void setSocketTimeout(int timeout) {
        mSocketTimeout = timeout;
    }

    public String getResponse() {
        return mResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @param ssl kept for the callers; the URL's scheme decides whether TLS is used
     */
    public void Execute(RequestMethod method, boolean ssl) throws UnsupportedEncodingException {
        String form = formatParams();
        String url = mUrl;
        if (method == RequestMethod.GET && form.length() > 0) {
            // When the URL already has a query the form is joined with &, so a URL ending in
            // /a?x=1 with the param y=2 becomes /a?x=1&y=2.
            url += (url.contains("?") ? "&" : "?") + form;
        }
        // An IOException thrown after getResponseCode keeps the code but leaves the response null.
        mResponseCode = 0;
        mResponse = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(mConnectionTimeout);
            connection.setReadTimeout(mSocketTimeout);
            connection.setRequestMethod(method.name());
            for (MRGSPair<String, String> header : mHeaders) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (method == RequestMethod.POST) {
                byte[] body = form.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length mode takes the byte length of the UTF-8 body and must be set before
                // the output stream is opened.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            mResponseCode = connection.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null when there is
            // no body; mResponse then stays null.
            InputStream in = mResponseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                MRGSStreamUtils.copy(in, bytes);
                in.close();
                // Decoded as UTF-8 only after the whole body has been copied.
                mResponse = bytes.toString("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Caught before IOException, its superclass, so encoding errors reach the caller while
            // other I/O errors are only logged.
            throw e;
        } catch (IOException e) {
            MRGSLog.error("MRGSRestClient " + method + " " + mUrl + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A param without a value is left out, as MRGS.formatForHTTP leaves out what it can't write. */
    private String formatParams() {
        // For example (a,"1"), (b,null) and (c,"") give a=1&c= after URL-encoding; an empty value
        // is kept, and only a null one is skipped.
        StringBuilder sb = new StringBuilder();
        for (MRGSPair<String, String> param : mParams) {
            if (param.second == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(MRGSURLEncoder.encodeUTF8(param.first)).append('=').append(MRGSURLEncoder.encodeUTF8(param.second));
        }
        return sb.toString();
    }
}
