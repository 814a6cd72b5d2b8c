package ru.pelraro.mrgservice.advertising.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;

/**
 * A class of data model for Advertising Campaign Slider.
 */
public class MRGSAdvertisingSlider {

    private String _id;
    private int _clickInSeconds;
    private int _skipSeconds;
    private ArrayList<MRGSAdvertisingCampaign> _campaigns = new ArrayList<>();

    /**
     * Composes Advertising Campaign Slider from MRGS Map
     * @param map MRGS Map with advertising campaign slider data
     * @return MRGSAdvertisingSlider
     */
    public static MRGSAdvertisingSlider fromMRGSMap(MRGSMap map) {
        // Missing or null input yields an empty slider with zero times rather than null. Numeric
        // fields arrive as strings, and a non-numeric value throws NumberFormatException.
        MRGSAdvertisingSlider slider = new MRGSAdvertisingSlider();
        if (map != null) {
            slider._id = (String)map.get("id");
            String clickTime = (String)map.get("click_time");
            String skipTime = (String)map.get("skip_time");
            if (!TextUtils.isEmpty(clickTime)) { slider._clickInSeconds = Integer.valueOf(clickTime); }
            if (!TextUtils.isEmpty(skipTime)) { slider._skipSeconds = Integer.valueOf(skipTime); }

            MRGSList campaigns = (MRGSList)map.get("campaigns");
            String campaignIds = "";
            if (campaigns != null) {
                slider._campaigns = new ArrayList<>(campaigns.size());
                for (Object obj : campaigns) {
                    // Entries the campaign parser rejects are skipped, so the list can be shorter
                    // than the source list.
                    MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) obj);
                    if (campaign != null) {
                        campaignIds += campaign.getId() + ", ";
                        slider._campaigns.add(campaign);
                    }
                }
            }
            MRGSLog.vp("MRGSAdvertisingSlider campaigns: " + campaignIds);
        }
        return slider;
    }

    /**
     * Converts Advertising Campaign Slider to MRGS Map
     * @return MRGSMap with advertising campaign slider data
     */
    public MRGSMap toMRGSMap() {
        MRGSMap campMap = new MRGSMap();
        if (_id != null) { campMap.put("id", _id); }
        // Times are written back as strings to mirror how fromMRGSMap reads them. The campaigns
        // key is omitted when the list is empty, which parses back to an empty list.
        campMap.put("click_time", String.valueOf(_clickInSeconds));
        campMap.put("skip_time", String.valueOf(_skipSeconds));

        if (_campaigns.size() > 0) {
            MRGSList camps = new MRGSList(_campaigns.size());
            for (MRGSAdvertisingCampaign camp : _campaigns) { camps.add(camp.toMRGSMap()); }
            campMap.put("campaigns", camps);
        }
        return campMap;
    }

    /**
     * Gets advertising campaigns that belong to this slider
     * @return list of MRGSAdvertisingCampaign
     */
    public List<MRGSAdvertisingCampaign> getCampaigns() {
        // Returns the live list, not a copy. The data source removes failed campaigns from it
        // directly.
        return _campaigns;
    }

    /**
     * Gets slider id
     * @return slider id
     */
    public String getId() {
        return _id;
    }

    /**
     * Gets click duration in seconds
     * @return click time
     */
    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    /**
     * Gets skip duration in seconds
     * @return skip duration in seconds
     */
    public int getSkipSeconds() {
        return _skipSeconds;
    }
}
