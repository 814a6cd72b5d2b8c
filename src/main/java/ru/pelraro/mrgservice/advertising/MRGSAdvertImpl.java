/*
 * Runs one advertising slot. loadContent queues a check request, and processContentCheck turns the
 * answer into either a single campaign or a slider. MRGSAdvertisingLoader then downloads the files
 * into the cache directory and reports back through onContentLoaded or onContentLoadingFailed.
 * showContent checks the cached files, registers a local broadcast receiver and starts the
 * matching activity. That activity's callback broadcast drives click reports, completion requests,
 * file deletion and the ShowDelegate. The ids of a campaign being shown, or on screen at a crash,
 * are kept in shared preferences so the next load can report them.
 */
package ru.pelraro.mrgservice.advertising;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.List;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.requests.AdevertisingShowRollerRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCheckRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.advertising.requests.AdvertisingTestChecktRequest;
import ru.pelraro.mrgservice.utils.MRGSPair;

public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate
{
    private MRGSAdvertisingLoader loader;
    /**
     * Held weakly so this object does not keep the Context alive. The later uses re-read it and
     * skip their work once it has been collected.
     */
    private WeakReference<Context> context;
    private LoadDelegate loadDelegate;
    private MRGSAdvert.ShowDelegate showDelegate;
    /**
     * Set by processCampaign. It is cleared when its show ends or its cached files fail the check.
     * A non-null _slider takes priority over it.
     */
    private MRGSAdvertisingCampaign _campaign;
    /**
     * Set by processSlider. It is cleared when the slider finishes or its cached files fail the
     * check.
     */
    private MRGSAdvertisingSlider _slider;
    private int contentId;
    private boolean onlyVideo;
    private boolean roller;
    private int id;
    /**
     * Filled later by the UI-thread task started in the constructor. Until that runs it is empty,
     * and it is sent with click reports.
     */
    private String userAgentString = "";

    public MRGSAdvertImpl(Context ctx, boolean onlyVideo, boolean roller, int id)
    {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: " + (ctx == null ? "no" : "yes"));
        loader = new MRGSAdvertisingLoader(this);
        context = new WeakReference<>(ctx);
        this.onlyVideo = onlyVideo;
        this.id = id;
        this.roller = roller;
        // WebView must be created on the UI thread, so the user agent is read there. This uses the
        // ctx parameter directly, not the weak reference.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                    final WebView wv = new WebView(ctx);
                    userAgentString = wv.getSettings().getUserAgentString();
            }
        });
    }

    @Override
    public void setLoadDelegate(MRGSAdvert.LoadDelegate delegate)
    {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(MRGSAdvert.ShowDelegate delegate)
    {
        showDelegate = delegate;
    }

    @Override
    public void loadContent()
    {
        MRGSLog.function();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);
        // Both stored ids are read first. Each one found is reported once and removed, so a close
        // or crash from an earlier session is not reported again by the next load.
        String uncompletedCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        if (uncompletedCampaign != null) {
            reportUncompletedCampaign(uncompletedCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        // This only queues the check request. Downloading starts once the answer is passed to
        // processContentCheck.
        MRGSMap request = new AdvertisingCheckRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(roller)
                .checkOnlyVideo(onlyVideo)
                .build();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Same flow as loadContent, but it sends a test check request for the given campaign id. It
     * also permanently overwrites the roller and onlyVideo flags that later loadContent calls use.
     */
    public void loadContentForceCampaign(int campaignId, boolean r, boolean v)
    {
        MRGSLog.function();
        roller = r;
        onlyVideo = v;
        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: "+ campaignId +" roller: " + roller + " only video: " + onlyVideo + " id: " + id);
        String uncompletedCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        if (uncompletedCampaign != null) {
            reportUncompletedCampaign(uncompletedCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        MRGSMap request = new AdvertisingTestChecktRequest.Builder()
                .addAdvertisingId(id)
                .enableSlider(roller)
                .setCampaignId(campaignId)
                .checkOnlyVideo(onlyVideo)
                .build();
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private void saveShowCampaign()
    {
        // The campaign id takes priority over the slider id. When neither is set, nothing is
        // written.
        String id = (_campaign != null ? _campaign.getId() : (_slider != null ? _slider.getId() : null));
        if (id != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("MRGSAdvertisingShowCampaign", id);
            editor.apply();
        }
    }

    private void resetShowCampaign()
    {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign()
    {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        return preferences.getString("MRGSAdvertisingShowCampaign", null);
    }

    /**
     * Public so other code can mark the current campaign or slider as the one on screen during a
     * crash. The next loadContent or loadContentForceCampaign reports that id and clears it.
     */
    public void saveCampaignCrashed()
    {
        String id = (_campaign != null ? _campaign.getId() : (_slider != null ? _slider.getId() : null));
        if (id != null) {
            SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("MRGSAdvertisingCampaignCrash", id);
            editor.apply();
        }
    }

    private void resetCampaignWasCrashed()
    {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private String getCrashedCampaign()
    {
        SharedPreferences preferences = MRGService.getSharedPreferences("MRGSAdvertising");
        return preferences.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private void reportUncompletedCampaign(String campaignId)
    {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaignId);
    }

    private void reportCampaignCrashed(String campaignId)
    {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaignId);
    }

    private void sendSliderShowAction(String sliderId)
    {
        MRGSLog.function();
        MRGSMap request = AdevertisingShowRollerRequest.createRequest(sliderId);
        MRGSTransferManager.addToSendingBuffer(request);
    }

	@Override
	public boolean canShowContent()
	{
		MRGSLog.function();
		Context ctx = context.get();
		if (ctx == null) {
            return false;
        }
        // The cached files are checked only when the loader reports available content. Files that
        // fail the check are deleted and the field is cleared, so a new load is needed. The
        // campaign branch also records a hash metric. A non-null _slider hides _campaign for this
        // call, even if the slider is dropped here.
        if (loader.isContentAvailable())
        {
            if (_slider != null)
            {
                if (loader.exists(_slider, ctx.getCacheDir())) {
                    return true;
                } else {
                    deleteSliderResources(_slider);
                    _slider = null;
                }
            }
            else if (_campaign != null)
            {
                if (loader.exists(_campaign, ctx.getCacheDir())) {
                    return true;
                } else {
                    AdvertisingMetrics.hashCheckingError(_campaign.getId());
                    deleteCampaignResources(_campaign);
                    _campaign = null;
                }
            }

        }
        return false;
    }

    private void showCampaign(Context ctx, int type, String developerPayload)
    {
        // The id is stored before the activity starts, so a close during the ad is reported by the
        // next load. campaignComplete removes it only when the show completed.
        saveShowCampaign();
        // type is a bit mask. For example, type 1 has SHOW_FULLSCREEN set and shows full screen,
        // while type 0 does not.
        boolean showInFullScreen = (type & MRGSAdvert.SHOW_FULLSCREEN) != 0;
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO))
        {
            MRGSAdvertisingActivity.showVideo(ctx, _campaign, showInFullScreen, developerPayload);
        }
        else
        {
            MRGSAdvertisingActivity.showStatic(ctx, _campaign, showInFullScreen, developerPayload);
        }
    }

    private void showSlider(Context context, int type, String developerPayload)
    {
        // The slider show is reported at once. Unlike showCampaign, no show id is saved, so
        // closing the app during a slider is not reported on the next load.
        sendSliderShowAction(_slider.getId());
        boolean showInFullScreen = (type & MRGSAdvert.SHOW_FULLSCREEN) != 0;
        MRGSAdvertisingSliderActivity.startActivity(context, _slider, showInFullScreen);
    }

    @Override
    public void showContent()
    {
        // Defaults to full screen with an empty developer payload.
        showContent(SHOW_FULLSCREEN, "");
    }

    @Override
    public void showContent(String developerPayload)
    {
        showContent(SHOW_FULLSCREEN, developerPayload);
    }

    @Override
    public void showContent(int type, String developerPayload)
    {
        MRGSLog.function();
        // The receiver is registered before the content check, so it is active even when nothing
        // is shown. It unregisters itself after its first broadcast.
        registerReceiver();
        Context ctx = context.get();
        // canShowContent may clear _slider or _campaign here when their cached files fail the
        // check, and then nothing is shown.
        if (canShowContent())
        {
            if (_slider != null)
            {
                showSlider(ctx, type, developerPayload);
            }
            else if (_campaign != null)
            {
                showCampaign(ctx, type, developerPayload);
            }
        }
    }

    @Override
    public void onContentLoaded()
    {
        MRGSLog.vp("MRGSAdvertising content loaded");
        // Loader callback. The LoadDelegate is told only when the loader also reports content as
        // available, otherwise neither delegate method is called. The call is posted through
        // invokeInUiThread.
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(final FileLoader.LoadingStatus error) {
        MRGSLog.error("MRGSAdvertising can not load content " + error);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if(loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });

    }

    private void registerReceiver()
    {
        Context ctx = context.get();
        if (ctx != null)
        {
            // Unregistering first keeps a single registration when showContent is called
            // repeatedly.
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(broadcastReceiver);
            IntentFilter filter = new IntentFilter("ru.pelraro.mrgs.advertising.callback");
            LocalBroadcastManager.getInstance(ctx).registerReceiver(broadcastReceiver, filter);
        }
    }

    private void unRegisterReceiver()
    {
        Context ctx = context.get();
        if (ctx != null)
        {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(broadcastReceiver);
        }
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("ru.pelraro.mrgs.advertising.callback"))
            {
                boolean sliderFinished = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.slider", false);
                final String campaignId = intent.getStringExtra("campaign_id");
                boolean uncompleted = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", false);
                boolean clicked = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.clicked", false);
                // The click is handled before the completion handling, so one broadcast can carry
                // both a click and the end of a show.
                if (clicked) {
                    advertisingClicked(campaignId);
                }
                if (sliderFinished)
                {
                    // For a slider, the uncompleted and skipped extras do not reach the delegate,
                    // which always receives false.
                    sliderComplete(uncompleted);
                }
                else
                {
                    boolean skipped = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
                    String payload = intent.getStringExtra("ru.pelraro.mrgs.advertising.callback.payload");
                    campaignComplete(skipped, payload, uncompleted);
                }

            }
            // Runs for every received intent, so each registration handles one callback only.
            unRegisterReceiver();
        }
    };

    /**
     * sliderContent picks the parser for data. A parser result of null is only logged, leaving the
     * previous campaign or slider in place.
     */
    public void processContentCheck(MRGSMap data, boolean sliderContent)
    {
        if (!sliderContent)
        {
            MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(data);
            processCampaign(campaign);
        }
        else
        {
            MRGSAdvertisingSlider slider = MRGSAdvertisingSlider.fromMRGSMap(data);
            processSlider(slider);
        }
    }

    public void processCampaign(MRGSAdvertisingCampaign campaign)
    {
        if (campaign != null) {
            _campaign = campaign;
            // The chosen image path and URL are used only in the log line below.
            MRGSPair<String, String> image = MRGSAdvertisingUtils.getSuitableImagePath(_campaign, MRGSDevice.instance().getApplicationWidth(), MRGSDevice.instance().getApplicationHeight());
            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + image.second + ", id: " + _campaign.getId() + ", url: " + image.first);
            Context ctx = context.get();
            if (ctx != null) {
                // Files go to the app cache directory, the same one that canShowContent and
                // deleteCampaignResources use.
                loader.loadContent(_campaign, ctx.getCacheDir());
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    public void processSlider(MRGSAdvertisingSlider slider)
    {
        if (slider != null) {
            _slider = slider;
            MRGSLog.vp("MRGSAdvertising processContent for slider id: " + _slider.getId());
            Context ctx = context.get();
            if (ctx != null) {
                loader.loadContent(_slider, ctx.getCacheDir());
            }
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for slider: empty or incorrect");
        }
    }

    private void sliderComplete(boolean uncompleted)
    {
        MRGSLog.function();
        if (_slider != null)
        {
            MRGSLog.vp("MRGSAdvertising sliderComplete id: " + _slider.getId());
            deleteSliderResources(_slider);
            _slider = null;
        }
        if(showDelegate != null)
        {
            showDelegate.onAdvertisingFinished(false);
        }
    }

    private void deleteSliderResources(MRGSAdvertisingSlider slider)
    {
        // A slider's files are removed by deleting the files of each of its campaigns.
        List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
        for (MRGSAdvertisingCampaign campaign : campaigns)
        {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign)
    {
        Context ctx = context.get();
        if (ctx != null)
        {
            loader.removeContent(campaign, ctx.getCacheDir());
        }

    }

    private void campaignComplete(boolean skipped, String payload, boolean uncompleted)
    {
        if (_campaign != null)
        {
            // An uncompleted show keeps the stored show id, so the next load reports the app as
            // closed for this campaign. A completed show clears the id and sends the completion
            // request with skipped and payload.
            if (!uncompleted) {
                resetShowCampaign();
                MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createRequest(_campaign.getId(), skipped, payload));
            }
            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + skipped);
            // Files are deleted whether or not the show completed, so the campaign must be loaded
            // again before it can be shown again.
            deleteCampaignResources(_campaign);
            if(showDelegate != null)
            {
                showDelegate.onAdvertisingFinished(skipped);
            }
            _campaign = null;
        }
        else
        {
            // With no current campaign, the ShowDelegate is still told the show ended, with the
            // skipped flag from the broadcast.
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }
        }
    }

    private void advertisingClicked(String campaignId)
    {
        MRGSLog.vp("MRGSAdvertising advertisingClicked id: " + campaignId);
        // userAgentString is still empty if the constructor's UI-thread task has not run yet.
        MRGSMap request = AdvertisingClickAction.createRequest(campaignId, userAgentString);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public void crashMe()
    {
        throw new RuntimeException("Test advertising crash!!!");
    }
}
