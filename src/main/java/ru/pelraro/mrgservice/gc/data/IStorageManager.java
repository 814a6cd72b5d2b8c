/*
 * Abstracts the file access used by GCDataModel and GCDataItem: opening file or asset streams as
 * Optional, locating the cache, GC and per-campaign directories, and reading or writing whole
 * strings.
 */
package ru.pelraro.mrgservice.gc.data;

import java.io.File;
import java.io.InputStream;

import ru.pelraro.mrgservice.utils.optional.Optional;

public interface IStorageManager {
    Optional<InputStream> getFileInputStream(File path);
    Optional<InputStream> getAssetInputStream(File path);

    File getCacheDir();
    File getGCDir();
    File getCampaignsDir(String campaignId);

    boolean writeStringToFile(String data, File filename);
    String readStringFromFile(File filename);
}
