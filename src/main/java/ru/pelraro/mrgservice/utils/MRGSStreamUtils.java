package ru.pelraro.mrgservice.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MRGSStreamUtils {

    /**
     * Neither stream is closed here. The caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks.
        byte[] buffer = new byte[8192];
        int read;
        // Only -1 ends the loop. A read of 0 bytes just goes round again.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static String streamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // Decoding happens once all bytes are in, so a UTF-8 character split across chunks stays
        // intact.
        return out.toString("UTF-8");
    }

    /** Closes a stream that has nothing more to give; a failing close is ignored. */
    public static void closeQuietly(Closeable stream) {
        try {
            // The stream must not be null.
            stream.close();
        } catch (IOException e) {
            // nothing is left to read from it
        }
    }
}
