package ru.pelraro.mrgservice;

/**
 * The keys of the SDK's encodings: SERVER_ENCRYPT for requests to the server, SERVER_ENCRYPT_IN
 * for its replies, ENCRIPT_BUFFER for the files of unsent requests and notification groups,
 * PASTEBOARD_ENCRYPT_USERS for the users file. MRGS.encode hashes a key that is not 32 bytes.
 * show_encript_string hands the key material to the callers as it is kept here.
 */
public class MRGSDefine {
    /**
     * Data encoded with one of these keys can only be read back with the same key, so changing one
     * leaves earlier files and replies unreadable.
     */
    public static final String SERVER_ENCRYPT = "ru.pelraro.mrgservice.server.request";
    public static final String SERVER_ENCRYPT_IN = "ru.pelraro.mrgservice.server.reply";
    public static final String ENCRIPT_BUFFER = "ru.pelraro.mrgservice.buffer";
    public static final String PASTEBOARD_ENCRYPT_USERS = "ru.pelraro.mrgservice.users";

    /**
     * Returns its argument as it is, with null giving null.
     */
    public static String show_encript_string(String value) {
        return value;
    }
}
