package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * One advertising campaign as the server describes it. The keys follow the game center campaigns
 * (gc/data/GCDataItem): id, creative_file[_800|_1200|_1920|_2400], creative_file_hash[_...], link,
 * and for a video campaign video_file and video_file_hash.
 */
public class MRGSAdvertisingCampaign
{
    /**
     * A campaign with a video file is a video; any other campaign shows its image.
     */
    public enum ContentType
    {
        VIDEO,
        IMAGE
    }

    private static final String[] SIZES = {"800", "1200", "1920", "2400"};

    private String _id;
    private String _imageUrl;
    private String _imageHash;
    private final String[] _imageUrls = new String[SIZES.length];
    private final String[] _imageHashes = new String[SIZES.length];
    private String _videoUrl;
    private String _videoHash;
    private String _link;

    /**
     * Returns null for a null map, for an id that is not a decimal number (the metrics and the
     * cache folder use it) and for a campaign with neither a video nor an image.
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map)
    {
        if (map == null) {
            return null;
        }
        MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign();
        Object id = map.get("id");
        campaign._id = id == null ? null : id.toString();
        if (MRGSStringUtils.isEmpty(campaign._id) || !campaign._id.matches("\\d+")) {
            MRGSLog.vp("MRGSAdvertisingCampaign incorrect id: " + id);
            return null;
        }
        campaign._imageUrl = string(map, "creative_file");
        campaign._imageHash = string(map, "creative_file_hash");
        boolean hasImage = !MRGSStringUtils.isEmpty(campaign._imageUrl);
        for (int i = 0; i < SIZES.length; i++) {
            campaign._imageUrls[i] = string(map, "creative_file_" + SIZES[i]);
            campaign._imageHashes[i] = string(map, "creative_file_hash_" + SIZES[i]);
            hasImage = hasImage || !MRGSStringUtils.isEmpty(campaign._imageUrls[i]);
        }
        campaign._videoUrl = string(map, "video_file");
        campaign._videoHash = string(map, "video_file_hash");
        campaign._link = string(map, "link");
        if (!hasImage && MRGSStringUtils.isEmpty(campaign._videoUrl)) {
            MRGSLog.vp("MRGSAdvertisingCampaign " + campaign._id + " has no content");
            return null;
        }
        return campaign;
    }

    private static String string(MRGSMap map, String key)
    {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Writes the keys fromMRGSMap reads, so the result parses back to an equal campaign.
     */
    public MRGSMap toMRGSMap()
    {
        MRGSMap map = new MRGSMap();
        map.put("id", _id);
        put(map, "creative_file", _imageUrl);
        put(map, "creative_file_hash", _imageHash);
        for (int i = 0; i < SIZES.length; i++) {
            put(map, "creative_file_" + SIZES[i], _imageUrls[i]);
            put(map, "creative_file_hash_" + SIZES[i], _imageHashes[i]);
        }
        put(map, "video_file", _videoUrl);
        put(map, "video_file_hash", _videoHash);
        put(map, "link", _link);
        return map;
    }

    private static void put(MRGSMap map, String key, String value)
    {
        if (value != null) {
            map.put(key, value);
        }
    }

    public String getId()
    {
        return _id;
    }

    public ContentType getType()
    {
        return MRGSStringUtils.isEmpty(_videoUrl) ? ContentType.IMAGE : ContentType.VIDEO;
    }

    public String getImageUrl()
    {
        return _imageUrl;
    }

    public String getImageHash()
    {
        return _imageHash;
    }

    public String getImageUrl800()
    {
        return _imageUrls[0];
    }

    public String getImageUrl1200()
    {
        return _imageUrls[1];
    }

    public String getImageUrl1920()
    {
        return _imageUrls[2];
    }

    public String getImageUrl2400()
    {
        return _imageUrls[3];
    }

    public String getImageFileHash800()
    {
        return _imageHashes[0];
    }

    public String getImageFileHash1200()
    {
        return _imageHashes[1];
    }

    public String getImageFileHash1920()
    {
        return _imageHashes[2];
    }

    public String getImageFileHash2400()
    {
        return _imageHashes[3];
    }

    public String getVideoUrl()
    {
        return _videoUrl;
    }

    public String getVideoHash()
    {
        return _videoHash;
    }

    /**
     * The page a click opens; may be empty.
     */
    public String getLink()
    {
        return _link;
    }
}
