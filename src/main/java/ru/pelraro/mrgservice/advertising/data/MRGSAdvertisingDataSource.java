/*
 * Serves campaign bitmaps for a slider by position, loading them asynchronously from the cache
 * directory and keeping decoded bitmaps in memory. getBitmap returns a cached bitmap, or starts
 * one loader per image path and returns null. When a load finishes, onLoadComplete caches the
 * bitmap and calls onItemChanged. On failure it removes the campaign from the slider's shared list
 * and calls onItemFailed. The bitmap cache, in-flight loaders and load percents are all keyed by
 * absolute image path. onStop cancels pending loaders; their campaigns stay in the list, so a
 * later getBitmap starts the load again.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingUtils;

public class MRGSAdvertisingDataSource implements MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener {

    private final MRGSAdvertisingSlider _slider;
    /**
     * sizeOf is not overridden, so the limit counts entries: at most ten bitmaps stay cached,
     * least recently used first out.
     */
    private final LruCache<String, Bitmap> _images = new LruCache<>(10);
    private MRGSAdvertisingDataSourceUpdateListener _listener;
    /**
     * In-flight loaders keyed by image path; this stops repeated getBitmap calls from starting a
     * second load of the same file.
     */
    private final HashMap<String, MRGSAdvertisingBitmapLoader> _loaders = new HashMap<>();
    private HashMap<String, Integer> _status;
    private final File _cacheDir;

    interface MRGSAdvertisingDataSourceUpdateListener {
        void onProgress(int percent, int position);
        void onItemChanged(int position);
        void onItemFailed(MRGSAdvertisingCampaign campaign, String errorDescription);
    }

    public MRGSAdvertisingDataSource(final MRGSAdvertisingSlider sliderData,
                                     final File cacheDir) {
        super();
        _slider = sliderData;
        _cacheDir = cacheDir;
        // The campaign count only sets the initial capacity; entries are added as progress
        // arrives.
        _status = new HashMap<>(_slider.getCampaigns().size());
    }

    public int getSize() {
        // Shrinks as failed campaigns are removed from the shared list.
        return _slider.getCampaigns().size();
    }

    public void setDelegate(MRGSAdvertisingDataSourceUpdateListener listener) {
        _listener = listener;
    }

    /**
     * Returns the last reported load percent for a position, or 0 when unknown. Percents are kept
     * by image path, so they stay with their campaign when a failed one leaves the list.
     */
    public int getStatus(int pos) {
        final List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();
        Integer status = pos < campaigns.size() ? _status.get(MRGSAdvertisingUtils.getImageLocalFilePath(campaigns.get(pos), _cacheDir)) : null;
        return status != null ? status : 0;
    }

    @Nullable
    public Bitmap getBitmap(int position, int width, int height) {
        Bitmap image = null;
        File imageFilePathFile;
        final List<MRGSAdvertisingCampaign> campaigns = _slider.getCampaigns();

        if (campaigns != null && position < campaigns.size()) {
            MRGSAdvertisingCampaign campaign = campaigns.get(position);
            String path = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, _cacheDir);
            if (path != null) {
                imageFilePathFile = new File(path);
                image = _images.get(imageFilePathFile.getAbsolutePath());
                if (image != null) {
                    return image;
                }

                MRGSAdvertisingBitmapLoader loaderTask = _loaders.get(imageFilePathFile.getAbsolutePath());

                // When a loader is already running for this path, nothing new starts and null is
                // returned; the caller learns of the bitmap through onItemChanged.
                if (loaderTask == null) {
                    try {
                        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask t = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
                        t.width = width;
                        t.height = height;
                        t.listener = this;
                        t.filePath = imageFilePathFile.getAbsolutePath();
                        // Opening the stream here means a missing file fails before any loader is
                        // registered, so a later call tries again.
                        t.fileStream = new FileInputStream(imageFilePathFile);
                        // The position is taken when the load starts and is reported back
                        // unchanged, even if the list shifts meanwhile.
                        t.position = position;

                        loaderTask = new MRGSAdvertisingBitmapLoader(t);
                        // Registered before execution so calls made while it runs find it.
                        _loaders.put(imageFilePathFile.getAbsolutePath(), loaderTask);
                        loaderTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
                    } catch (FileNotFoundException e) {
                        MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but file not found");
                    }
                }
            } else {
                MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but file is null");
            }
        } else {
            MRGSLog.vp("MRGSAdvertisingDataSource trying to get bitmap at position: " + position + " but has only: " + (campaigns != null ? campaigns.size() : "no campaigns"));
        }

        return image;
    }

    @Override
    public void onLoadComplete(int pos, String imagePath, Bitmap result, String errorDescription) {
        // Dropping the finished loader lets a later getBitmap reload the image if the cache has
        // evicted it.
        _loaders.remove(imagePath);
        if (result != null) {
            _images.put(imagePath, result);
        }

        if (_listener != null) {
            if (result != null) {
                _listener.onItemChanged(pos);
            } else {
                // Found by its image path: an earlier failure may have shifted the positions since
                // this load started.
                for (MRGSAdvertisingCampaign campaign : _slider.getCampaigns()) {
                    if (imagePath.equals(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, _cacheDir))) {
                        // Stopping right after the removal matters: continuing the for-each over
                        // the modified ArrayList would throw ConcurrentModificationException.
                        _slider.getCampaigns().remove(campaign);
                        _listener.onItemFailed(campaign, errorDescription);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onLoadProgress(int percent, int realPos, String imagePath) {
        // Percents are stored even with no listener set, so getStatus can report them later.
        _status.put(imagePath, percent);
        if (_listener != null) {
            _listener.onProgress(percent, realPos);
        }
    }

    public void onStart() {
    }

    public void onStop() {
        // cancel(false) does not interrupt a decode already running, but onPostExecute then skips
        // the completion callback. Clearing the map lets later getBitmap calls start fresh
        // loaders.
        for (MRGSAdvertisingBitmapLoader loader : _loaders.values()) {
            loader.cancel(false);
        }
        _loaders.clear();
    }

}
