/*
 * Backs IStorageManager with an Android Context. Directories nest as the context cache dir, then
 * GameCenter, then the campaign id. Streams open from the filesystem or from assets, and strings
 * pass through MRGSFileManager.
 */
package ru.pelraro.mrgservice.gc.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class StorageManager implements IStorageManager {
    private final Context context;

    public static final String GC = "GameCenter";

    public StorageManager(@NonNull Context context) {
        this.context = context;
    }

    /**
     * A null path or a missing file gives empty; the missing file is also logged. The caller owns
     * a returned stream and must close it.
     */
    @Override
    public Optional<InputStream> getFileInputStream(File path) {
        if (path != null) {
            try {
                InputStream is = new FileInputStream(path);
                return Optional.of(is);
            } catch (FileNotFoundException e) {
                MRGSLog.error("StorageManager getFileInputStream " + path.getAbsolutePath(), e);
            }
        }

        return Optional.empty();
    }

    /**
     * The path is taken relative to the assets root. Any exception, including one from a null
     * path, becomes empty without logging.
     */
    @Override
    public Optional<InputStream> getAssetInputStream(File path) {
        try {
            AssetManager assets = context.getAssets();
            return Optional.of(assets.open(path.getPath()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public File getCacheDir() {
        return context.getCacheDir();
    }

    @Override
    public File getGCDir() {
        return new File(getCacheDir(), GC);
    }

    /**
     * Builds the path only and creates no directory, e.g. id "42" gives cache/GameCenter/42.
     */
    @Override
    public File getCampaignsDir(String campaignId) {
        return new File(getGCDir(), campaignId);
    }

    /**
     * String.getBytes here and new String in readStringFromFile both use the platform default
     * charset, so a round trip on one device returns the same text.
     */
    @Override
    public boolean writeStringToFile(String data, File filename) {
        return MRGSFileManager.writeFile(data.getBytes(), filename.getAbsolutePath());
    }

    /**
     * Returns null when MRGSFileManager gives no data, rather than an empty string.
     */
    @Override
    public String readStringFromFile(File filename) {
        byte[] data = MRGSFileManager.readFile(filename.getAbsolutePath());

        return data == null ? null : new String(data);
    }
}
