/*
 * Test helper for the advertising and game center tests. put serves files under content.example
 * through StandServer and returns their md5 as lowercase hex, and campaign builds the map a
 * check_campaign reply carries. An instance serves as both load and show delegate, appending each
 * callback as a string to events, which until polls.
 */
package ru.pelraro.mrgservice.advertising;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import ru.pelraro.mrgservice.Game;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.stand.StandServer;

/** Files on the content-host stand-in, and what the advert delegates heard. */
public final class Content implements MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
    /**
     * Copy-on-write so that delegate callbacks can append while the test thread reads the list in
     * until.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** Serves a small PNG at https://content.example/path; returns its md5. */
    public static String put(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40x30 RGB image; GameCenterTest relies on the decoded width of 40.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return put(path, out.toByteArray());
    }

    /** Serves the bytes at https://content.example/path; returns their md5. */
    public static String put(String path, byte[] content) throws Exception {
        StandServer.putFile("content.example", "/" + path, content);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            // Masking with 0xff turns a negative byte into two hex digits, so byte -1 becomes "ff"
            // and the digest always gives 32 characters.
            hash.append(String.format("%02x", b & 0xff));
        }
        return hash.toString();
    }

    /** A campaign as the server sends it. */
    public static MRGSMap campaign(String id, String file, String hash) {
        return new MRGSMap("id", id).addObject("creative_file", file).addObject("creative_file_hash", hash)
                .addObject("link", "https://game.example/" + id);
    }

    public void until(String event) throws InterruptedException {
        Game.until(() -> events.contains(event));
    }

    @Override
    public void onAdvertisingLoaded() {
        events.add("loaded");
    }

    @Override
    public void onAdvertisingLoadingError() {
        events.add("error");
    }

    @Override
    public void onAdvertisingFinished(boolean skipped) {
        events.add("finished " + skipped);
    }
}
