/*
 * Picks which campaign image fits the app's screen and derives cache file names and absolute local
 * paths from campaign URLs. getSuitableImagePath chooses a size variant by the longer screen side.
 * getImageFileName and getVideoFileName take the last path segment of the chosen URL. The local
 * path methods put that name under a directory named by the campaign id inside the given cache
 * directory. Image paths use the application size from MRGSDevice.instance(), so a campaign maps
 * to one image path for a given app size.
 */
package ru.pelraro.mrgservice.advertising;

import java.io.File;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSAdvertisingUtils {

    /**
     * Size tiers are checked in ascending order and each later match overwrites res, so the
     * largest non-empty variant whose threshold the longer side reaches wins. The 800 variant
     * needs no minimum width. Example: 1280x1920 gives width 1920; with the 800, 1200 and 2400
     * URLs set but the 1920 one empty, the 1200 pair is returned. When no sized URL is set, the
     * default URL and hash are used. Returns the pair (url, hash).
     */
    public static MRGSPair<String, String> getSuitableImagePath(final MRGSAdvertisingCampaign campaign, int deviceWidth, int deviceHeight) {
        // Uses the longer side so portrait and landscape pick the same variant.
        int width = deviceWidth > deviceHeight ? deviceWidth : deviceHeight;
        MRGSPair<String, String> res = null;

        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            res = new MRGSPair<>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }

        if (width >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            res = new MRGSPair<>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }

        if (width >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            res = new MRGSPair<>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }

        if (width >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            res = new MRGSPair<>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        if (res == null) {
            res = new MRGSPair<>(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.vp("MRGSAdvertisingUtils.getSuitableImagePath for width: " + width +
                " file: " + res.first + " hash: " + res.second);
        return res;
    }

    public static String getImageFileName(final MRGSAdvertisingCampaign campaign, final MRGSDevice device) {
        MRGSPair<String, String> image = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
        if (!MRGSStringUtils.isEmpty(image.first)) {
            // The file name is the last URL segment, e.g. ".../img/banner.png" gives "banner.png".
            String[] params = image.first.split("/");
            return params[params.length - 1];
        }
        return null;
    }

    public static String getVideoFileName(final MRGSAdvertisingCampaign campaign, final MRGSDevice device) {
        if (!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            String[] params = campaign.getVideoUrl().split("/");
            return params[params.length - 1];
        }
        return null;
    }

    /**
     * Gives the per-campaign directory cacheDir/<campaign id>, where that campaign's image and
     * video files are expected.
     */
    public static String getCampaignLocalPath(final MRGSAdvertisingCampaign campaign, final File cacheDir) {
        File dir = new File(cacheDir, campaign.getId());
        return dir.getAbsolutePath();
    }

    public static String getImageLocalFilePath(final MRGSAdvertisingCampaign campaign, final File cacheDir) {
        File dir = new File(cacheDir, campaign.getId());
        String name = getImageFileName(campaign, MRGSDevice.instance());
        // Null when the chosen image URL is empty, so callers must handle a null path.
        return name == null ? null : new File(dir, name).getAbsolutePath();
    }

    public static String getVideoLocalFilePath(final MRGSAdvertisingCampaign campaign, final File cacheDir) {
        File dir = new File(cacheDir, campaign.getId());
        // The video path depends only on the video URL, not on the device size.
        String name = getVideoFileName(campaign, MRGSDevice.instance());
        return name == null ? null : new File(dir, name).getAbsolutePath();
    }

}
