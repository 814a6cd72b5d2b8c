package ru.pelraro.mrgservice.advertising;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Downloads the files of a campaign or of every campaign of a slider into the campaign folders
 * under a cache directory (MRGSAdvertisingUtils names them). A video campaign needs its video, any
 * other campaign the image that suits the screen. Only the latest load reports to the delegate.
 */
public class MRGSAdvertisingLoader
{
    public interface MRGSAdvertisingLoadingDelegate
    {
        void onContentLoaded();

        void onContentLoadingFailed(FileLoader.LoadingStatus error);
    }

    private final MRGSAdvertisingLoadingDelegate _delegate;
    private boolean _contentAvailable;
    /**
     * Changes with each load; results of an older load are dropped.
     */
    private Object _currentLoad;

    public MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate)
    {
        _delegate = delegate;
    }

    /**
     * True once the latest load has downloaded all its files.
     */
    public boolean isContentAvailable()
    {
        return _contentAvailable;
    }

    public void loadContent(MRGSAdvertisingCampaign campaign, File cacheDir)
    {
        load(Collections.singletonList(campaign), cacheDir);
    }

    /**
     * One loading task per campaign; the slider is loaded when all of them are, and fails with the
     * first failure. A slider without campaigns fails with INCORRECT_PARAMS.
     */
    public void loadContent(MRGSAdvertisingSlider slider, File cacheDir)
    {
        load(new ArrayList<>(slider.getCampaigns()), cacheDir);
    }

    private void load(final List<MRGSAdvertisingCampaign> campaigns, File cacheDir)
    {
        final Object thisLoad = new Object();
        _currentLoad = thisLoad;
        _contentAvailable = false;
        if (campaigns.isEmpty()) {
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INCORRECT_PARAMS);
            return;
        }
        final int[] remaining = {campaigns.size()};
        final boolean[] failed = {false};
        for (final MRGSAdvertisingCampaign campaign : campaigns) {
            List<FileLoader.Job> jobs = jobs(campaign, cacheDir);
            if (jobs.isEmpty()) {
                failed[0] = true;
                _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INCORRECT_PARAMS);
                return;
            }
            final File campaignDir = new File(MRGSAdvertisingUtils.getCampaignLocalPath(campaign, cacheDir));
            FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String campaignId) {
                    MRGSLog.vp("MRGSAdvertisingLoader loaded campaign " + campaignId);
                    if (_currentLoad == thisLoad && !failed[0] && --remaining[0] == 0) {
                        _contentAvailable = true;
                        _delegate.onContentLoaded();
                    }
                }

                @Override
                public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus error) {
                    MRGSLog.error("MRGSAdvertisingLoader can not load campaign " + campaignId + ": " + error);
                    // A partial file must not count as content; a wrong hash is already reported.
                    deleteDir(campaignDir);
                    if (error != FileLoader.LoadingStatus.BROKEN_FILE) {
                        AdvertisingMetrics.contentLoadingError(campaignId);
                    }
                    if (_currentLoad == thisLoad && !failed[0]) {
                        failed[0] = true;
                        _delegate.onContentLoadingFailed(error);
                    }
                }
            });
            task.executeOnExecutor(MRGSThreadUtil.getExecutor());
        }
    }

    /**
     * The files a campaign shows: its video, or the image chosen for this screen.
     */
    private static List<FileLoader.Job> jobs(MRGSAdvertisingCampaign campaign, File cacheDir)
    {
        List<FileLoader.Job> jobs = new ArrayList<>();
        if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.VIDEO) {
            String path = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDir);
            if (path != null) {
                jobs.add(new FileLoader.Job(campaign.getVideoUrl(), new File(path), campaign.getVideoHash()));
            }
        } else {
            MRGSDevice device = MRGSDevice.instance();
            MRGSPair<String, String> image = MRGSAdvertisingUtils.getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
            String path = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir);
            if (path != null && !MRGSStringUtils.isEmpty(image.first)) {
                jobs.add(new FileLoader.Job(image.first, new File(path), image.second));
            }
        }
        return jobs;
    }

    /**
     * True when every file the campaign shows is in the cache with its expected hash.
     */
    public boolean exists(MRGSAdvertisingCampaign campaign, File cacheDir)
    {
        List<FileLoader.Job> jobs = jobs(campaign, cacheDir);
        for (FileLoader.Job job : jobs) {
            if (!job.data.isFile() || !MRGS.md5File(job.data.getAbsolutePath()).equals(job.hash)) {
                return false;
            }
        }
        return !jobs.isEmpty();
    }

    public boolean exists(MRGSAdvertisingSlider slider, File cacheDir)
    {
        List<MRGSAdvertisingCampaign> campaigns = slider.getCampaigns();
        for (MRGSAdvertisingCampaign campaign : campaigns) {
            if (!exists(campaign, cacheDir)) {
                return false;
            }
        }
        return !campaigns.isEmpty();
    }

    /**
     * Deletes the campaign's folder with all its files.
     */
    public void removeContent(MRGSAdvertisingCampaign campaign, File cacheDir)
    {
        deleteDir(new File(MRGSAdvertisingUtils.getCampaignLocalPath(campaign, cacheDir)));
    }

    private static void deleteDir(File dir)
    {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        if (dir.exists() && !dir.delete()) {
            MRGSLog.error("MRGSAdvertisingLoader can not delete " + dir.getAbsolutePath());
        }
    }
}
