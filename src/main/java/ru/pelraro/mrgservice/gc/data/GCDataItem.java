/*
 * Holds one entry parsed from an MRGSMap and turns its URLs into image and icon choices plus local
 * file paths. fromMRGSMap fills the fields once. getSuitableImageUrl picks a creative URL and hash
 * pair from the application's larger dimension. The file-name methods keep the last path segment
 * of a URL, and the local-path methods place that name inside the item's campaign directory from
 * an IStorageManager. GCDataModel uses the same selection both to read a stored image and to
 * download a missing one, so the two agree on the file.
 */
package ru.pelraro.mrgservice.gc.data;

import java.io.File;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GCDataItem {
    private String itemId;
    private String appIdRecipient;
    private String title;

    private String icon;
    private String iconHash;

    private float rating;
    private String description;

    private String bonusTitle;

    private boolean installed;

    private String deviceId;
    private String userId;
    private int registerTime;
    private int lastActiveTime;

    private String language;

    /**
     * The unsuffixed creative URL is the fallback. The numbered ones are size tiers tried by
     * getSuitableImageUrl, and each is paired with the hash field of the same number below.
     */
    private String creativeFile;
    private String creativeFile2400;
    private String creativeFile1920;
    private String creativeFile1200;
    private String creativeFile800;

    private String creativeFileHash;
    private String creativeFileHash2400;
    private String creativeFileHash1920;
    private String creativeFileHash1200;
    private String creativeFileHash800;

    private int clickTime;
    private int skip_time;

    private String link;

    /**
     * Returns empty only for a null map. Otherwise every field is read, optional keys get
     * defaults, and absent size tiers stay null.
     */
    public static Optional<GCDataItem> fromMRGSMap(MRGSMap map) {
        if (map != null) {
            final GCDataItem item = new GCDataItem();
            item.itemId = (String) map.get("id");
            // app_id_recipient is read as an Integer and stored as its decimal string, so 123
            // becomes "123".
            Integer appRecipientInt = (Integer) map.get("app_id_recipient");
            item.appIdRecipient = appRecipientInt.toString();

            item.title = (String) map.get("title");
            item.icon = (String) map.get("icon", "");
            item.iconHash = (String) map.get("icon_hash", "");

            // Rating arrives as a string. An empty one leaves rating at 0, and a non-numeric one
            // makes Float.valueOf throw NumberFormatException.
            String ratingStr = (String) map.get("rating", "");
            if (!MRGSStringUtils.isEmpty(ratingStr)) {
                item.rating = Float.valueOf(ratingStr);
            }
            item.description = (String) map.get("description", "");

            item.bonusTitle = (String) map.get("bonus_title", "");
            // install is treated as a flag: only the value 1 marks the item installed. The default
            // 0, or any other number, leaves it false.
            int installInt = (Integer) map.get("install", 0);
            item.installed = (installInt == 1);

            item.deviceId = (String) map.get("deviceId", "");
            item.userId = (String) map.get("userId", "");
            item.registerTime = (Integer) map.get("registerTime", 0);
            item.lastActiveTime = (Integer) map.get("lastActiveTime", 0);
            item.language = (String) map.get("language", "");

            item.creativeFile = (String) map.get("creative_file");
            item.creativeFileHash = (String) map.get("creative_file_hash");

            // Size tiers are copied only when their key is present, so a missing key leaves the
            // field null; getSuitableImageUrl checks each tier with isEmpty before using it.
            if (map.containsKey("creative_file_800"))
                item.creativeFile800 = (String) map.get("creative_file_800");

            if (map.containsKey("creative_file_hash_800"))
                item.creativeFileHash800 = (String) map.get("creative_file_hash_800");

            if (map.containsKey("creative_file_1200"))
                item.creativeFile1200 = (String) map.get("creative_file_1200");

            if (map.containsKey("creative_file_hash_1200"))
                item.creativeFileHash1200 = (String) map.get("creative_file_hash_1200");

            if (map.containsKey("creative_file_1920"))
                item.creativeFile1920 = (String) map.get("creative_file_1920");

            if (map.containsKey("creative_file_hash_1920"))
                item.creativeFileHash1920 = (String) map.get("creative_file_hash_1920");

            if (map.containsKey("creative_file_2400"))
                item.creativeFile2400 = (String) map.get("creative_file_2400");

            if (map.containsKey("creative_file_hash_2400"))
                item.creativeFileHash2400 = (String) map.get("creative_file_hash_2400");

            item.link = (String) map.get("link");

            return Optional.of(item);
        }

        return Optional.empty();
    }

    public String getId() {
        return itemId;
    }

    /**
     * The file name comes from the URL chosen for the current application size, e.g. "a/b/c.png"
     * gives "c.png". A URL without a slash is returned whole, and an empty URL gives empty.
     */
    public Optional<String> getImageFileName(MRGSDevice device) {
        MRGSPair<String, String> mrgsPair = getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
        if (!MRGSStringUtils.isEmpty(mrgsPair.first)) {
            String[] parts = mrgsPair.first.split("/");
            return Optional.of(parts[parts.length - 1]);
        }

        return Optional.empty();
    }

    public Optional<String> getIconFileName() {
        if (!MRGSStringUtils.isEmpty(icon)) {
            String[] parts = icon.split("/");
            return Optional.of(parts[parts.length - 1]);
        }

        return Optional.empty();
    }

    /**
     * This uses the global MRGSDevice rather than a parameter. The name therefore matches the one
     * GCDataModel.downloadImage writes to, as long as the application size does not change between
     * the two calls.
     */
    public Optional<File> getImageLocalPath(IStorageManager storageManager) {
        final File campaignDir = storageManager.getCampaignsDir(itemId);
        final Optional<String> filename = getImageFileName(MRGSDevice.instance());

        if (!filename.isPresent()) {
            return Optional.empty();
        } else {
            return Optional.of(new File(campaignDir, filename.get()));
        }
    }

    public String getIconUrl() {
        return icon;
    }
    public String getIconHash() {
        return iconHash;
    }

    /**
     * The icon uses the same layout as the image: the campaign directory named by itemId plus the
     * last segment of the icon URL. The result is empty when the icon URL is empty.
     */
    public Optional<File> getIconLocalPath(IStorageManager storageManager) {
        final File campaignDir = storageManager.getCampaignsDir(itemId);
        final Optional<String> filename = getIconFileName();

        if (!filename.isPresent()) {
            return Optional.empty();
        } else {
            return Optional.of(new File(campaignDir, filename.get()));
        }
    }

    /**
     * Tiers are checked from smallest to largest, and each qualifying tier overwrites res. The
     * largest tier wins if the width reaches its threshold and both its URL and hash are
     * non-empty. The 800 tier has no threshold and qualifies at any width.
     */
    public MRGSPair<String, String> getSuitableImageUrl(int deviceWidth, int deviceHeight) {
        // The larger side is used so orientation does not matter: 1080x1920 and 1920x1080 both
        // give 1920, which selects the 1920 tier if it is set.
        final int width = deviceWidth > deviceHeight ? deviceWidth : deviceHeight;

        MRGSPair<String, String> res = null;

        // change values beginning from smallest
        if( !MRGSStringUtils.isEmpty(creativeFile800) && !MRGSStringUtils.isEmpty(creativeFileHash800)) {
            res = new MRGSPair<>(creativeFile800, creativeFileHash800);
        }

        if (width >= 1200 && !MRGSStringUtils.isEmpty(creativeFile1200) && !MRGSStringUtils.isEmpty(creativeFileHash1200)) {
            res = new MRGSPair<>(creativeFile1200, creativeFileHash1200);
        }

        if (width >= 1920 && !MRGSStringUtils.isEmpty(creativeFile1920) && !MRGSStringUtils.isEmpty(creativeFileHash1920)) {
            res = new MRGSPair<>(creativeFile1920, creativeFileHash1920);
        }

        if (width >= 2400 && !MRGSStringUtils.isEmpty(creativeFile2400) && !MRGSStringUtils.isEmpty(creativeFileHash2400)) {
            res = new MRGSPair<>(creativeFile2400, creativeFileHash2400);
        }

        // This fallback applies when no tier qualified, e.g. width 1000 with only the 1200 tier
        // set. The unsuffixed pair may itself be empty, and getImageFileName then reports empty.
        if (res == null) {
            res = new MRGSPair<>(creativeFile, creativeFileHash);
        }

        MRGSLog.vp("GCDataItem.getSuitableImagePath for width: " + width + " file: " + res.first + " hash: " + res.second);
        return res;
    }

    public String getAppIdRecipient() {
        return appIdRecipient;
    }

    public String getTitle() {
        return title;
    }

    public float getRating() {
        return rating;
    }
}
