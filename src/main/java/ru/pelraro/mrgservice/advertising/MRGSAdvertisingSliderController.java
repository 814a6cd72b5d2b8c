package ru.pelraro.mrgservice.advertising;

import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingFailedCampaign;

/**
 * What the slider cells report: a campaign whose image fails is sent to the server, a click on a
 * cell opens that campaign and ends the slider show.
 */
public class MRGSAdvertisingSliderController
{
    /**
     * The activity is kept so that a click can end its show.
     */
    private final MRGSAdvertisingSliderActivity _activity;
    private final MRGSAdvertisingSlider _slider;

    MRGSAdvertisingSliderController(MRGSAdvertisingSliderActivity activity, MRGSAdvertisingSlider slider)
    {
        _activity = activity;
        _slider = slider;
    }

    public void sendCampaignFailed(String campaignId, String error)
    {
        MRGSLog.vp("MRGSAdvertisingSlider campaign failed: " + campaignId + " " + error);
        // The failure goes into the transfer manager's sending buffer instead of being requested
        // here.
        MRGSTransferManager.addToSendingBuffer(AdvertisingFailedCampaign.createRequest(campaignId, error));
    }

    /**
     * The position is the adapter's, which indexes the slider's current campaigns.
     */
    public void onClickSliderAtPosition(int position)
    {
        List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
        // A position outside the current list, such as -1 or one past the end, is dropped instead
        // of throwing.
        if (position >= 0 && position < campaigns.size()) {
            _activity.onCampaignClicked(campaigns.get(position));
        }
    }
}
