package ru.pelraro.mrgservice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MRGSURLEncoder {

    /**
     * Percent-encodes the text as UTF-8 form data; [ and ] are encoded too, so a key never looks
     * like a nested key of MRGS.formatForHTTP.
     */
    public static String encodeUTF8(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
