/*
 * Keeps the list of items for a screen, serves decoded avatar and item bitmaps by list position,
 * and fetches missing ones. update copies the provider's list and posts onDataUpdated on the UI
 * thread, after which callers use loadAvatar or loadImage per position. Each load decodes the
 * local file into an LRU cache keyed by item id when the file exists and opens. Otherwise it
 * downloads the file into the campaign directory through FileLoader. Outcomes reach the
 * GCDataReceiver by position, and the get methods return only what an earlier decode has cached.
 */
package ru.pelraro.mrgservice.gc.data;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.advertising.FileLoader;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingBitmapLoader;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GCDataModel {
    /**
     * Callbacks carry the list position given to the load call, so the receiver can refresh that
     * row. For out-of-range positions, the error callback runs at once on the calling thread.
     */
    public interface GCDataReceiver {
        void onAvatarLoadedAtPosition(int position);
        void onItemImageLoadedAtPosition(int position);

        void onItemImageLoadingError(int position);
        void onAvatarLoadingError(int position);

        void onDataUpdated();
    }

    /**
     * Target sizes handed to the bitmap decoder: the avatar sizes apply to icons and the item
     * sizes to creative images.
     */
    public static class GCDataParams {
        public int avatarWidth;
        public int avatarHeight;
        public int itemWidth;
        public int itemHeight;
    }

    // cache
    private LruCache<String, Bitmap> avatars = new LruCache<>(10);
    /**
     * Both caches are keyed by item id and hold at most 10 bitmaps each, because LruCache counts
     * entries when sizeOf is not overridden. An evicted bitmap comes back only through another
     * load call.
     */
    private LruCache<String, Bitmap> images = new LruCache<>(10);

    // data
    private List<GCDataItem> items = new CopyOnWriteArrayList<>();

    // avatar loading progress
    private HashSet<String> avatarsInProgress = new HashSet<>();

    private final IStorageManager storageManager;
    private final GCDataParams params;
    private final GCDataReceiver dataReceiver;

    public GCDataModel(@NonNull IStorageManager storageManager,
                       @NonNull final GCDataParams params,
                       @NonNull final GCDataReceiver receiver)
    {
        this.storageManager = storageManager;
        this.params = params;
        this.dataReceiver = receiver;
    }

    /**
     * A null provider is ignored, which leaves the current items untouched and sends no callback.
     */
    public void update(IDataProvider dataProvider) {
        if (dataProvider != null) {
            proceedData(dataProvider);
        }
    }

    /**
     * The caches are not cleared here, so an item id that stays in the new list keeps its cached
     * avatar and image.
     */
    private void proceedData(final IDataProvider dataProvider) {
        items.clear();
        items.addAll(dataProvider.getData());

        // The notification is posted to the UI thread so the receiver can touch views from the
        // callback, whichever thread called update.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                dataReceiver.onDataUpdated();
            }
        });
    }

    public int getItemsCount() {
        return items.size();
    }

    /**
     * Unlike the bitmap methods, there is no range check here. position must be below
     * getItemsCount(), or List.get throws IndexOutOfBoundsException.
     */
    public String getTitle(int position) {
        GCDataItem item = items.get(position);

        return item.getTitle();
    }

    public float getRating(int position) {
        GCDataItem item = items.get(position);

        return item.getRating();
    }

    /**
     * Returns empty both for a position past the end of the list and for an item whose avatar has
     * not been decoded yet. Call loadAvatar to fill the cache.
     */
    public Optional<Bitmap> getAvatarAtPosition(int position) {
        final Optional<GCDataItem> optionalItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (optionalItem.isPresent()) {
            final GCDataItem item = optionalItem.get();
            Bitmap image = avatars.get(item.getId());
            return Optional.ofNullable(image);
        }

        return Optional.empty();
    }

    public Optional<Bitmap> getImageAtPosition(int position) {
        final Optional<GCDataItem> optionalItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (optionalItem.isPresent()) {
            final GCDataItem item = optionalItem.get();
            Bitmap image = images.get(item.getId());
            return Optional.ofNullable(image);
        }

        return Optional.empty();
    }

    public void loadAvatar(int position) {
        final Optional<GCDataItem> optionalItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (optionalItem.isPresent()) {
            loadAvatar(optionalItem.get(), position);
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    /**
     * Decodes from disk when the icon file exists and its stream opens; otherwise it falls back to
     * downloading. The bitmap is cached under the item id captured here, so a list reorder does
     * not misplace it.
     */
    private void loadAvatar(final GCDataItem item, final int position) {
        final Optional<File> avatar = item.getIconLocalPath(storageManager);
        if (avatar.isPresent() && avatar.get().exists()) {
            MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
            final Optional<InputStream> fileStream = storageManager.getFileInputStream(avatar.get());

            if (fileStream.isPresent()) {
                task.width = params.avatarWidth;
                task.height = params.avatarHeight;
                task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                    @Override
                    public void onLoadComplete(int position, String path, Bitmap bitmap, String errorDescription) {
                        avatars.put(item.getId(), bitmap);
                        dataReceiver.onAvatarLoadedAtPosition(position);
                    }

                    @Override
                    public void onLoadProgress(int progress, int position, String path) {
                        // we don't need to know about loading progress
                    }
                };

                task.filePath = avatar.get().getAbsolutePath();
                task.fileStream = fileStream.get();
                task.position = position;

                MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
                loader.executeOnExecutor(MRGSThreadUtil.getExecutor());
            } else {
                downloadAvatar(item, position);
            }
        } else {
            downloadAvatar(item, position);
        }
    }

    /**
     * Downloads the icon URL to its local path, passing the icon hash to FileLoader.
     * avatarsInProgress refuses a second download for the same id while one is running. That
     * repeat call reports onAvatarLoadingError, as does an item with an empty icon URL.
     */
    private void downloadAvatar(final GCDataItem item, final int position) {
        Optional<File> localFile = item.getIconLocalPath(storageManager);
        if (localFile.isPresent() && !avatarsInProgress.contains(item.getId())) {
            FileLoader.Job job = new FileLoader.Job(item.getIconUrl(), localFile.get(), item.getIconHash());
            FileLoader.LoadingTask avatarLoader = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String campaignId) {
                    // Success means the file is on disk, not in the cache. The receiver hears that
                    // the avatar loaded, and a following loadAvatar for that position decodes it.
                    avatarsInProgress.remove(item.getId());
                    dataReceiver.onAvatarLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus error) {
                    avatarsInProgress.remove(item.getId());
                    dataReceiver.onAvatarLoadingError(position);
                }
            });
            // The id is marked before execution, so a request arriving while this task waits in
            // the executor is refused. Both callbacks remove the mark, so a failed download can be
            // retried.
            avatarsInProgress.add(item.getId());
            avatarLoader.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    public void loadImage(int position) {
        final Optional<GCDataItem> optionalItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (optionalItem.isPresent()) {
            loadImage(optionalItem.get(), position);
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }

    /**
     * Follows the same flow as the avatar path but uses the item sizes and the images cache. The
     * local file name depends on the current application size through getImageLocalPath.
     */
    private void loadImage(final GCDataItem item, final int position) {
        final Optional<File> maybeImage = item.getImageLocalPath(storageManager);
        if (maybeImage.isPresent() && maybeImage.get().exists()) {
            MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask task = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
            final Optional<InputStream> fileStream = storageManager.getFileInputStream(maybeImage.get());

            if (fileStream.isPresent()) {
                task.width = params.itemWidth;
                task.height = params.itemHeight;
                task.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                    @Override
                    public void onLoadComplete(int position, String path, Bitmap bitmap, String errorDescription) {
                        images.put(item.getId(), bitmap);
                        dataReceiver.onItemImageLoadedAtPosition(position);
                    }

                    @Override
                    public void onLoadProgress(int progress, int position, String path) {
                        // we don't need to know about loading progress
                    }
                };

                task.filePath = maybeImage.get().getAbsolutePath();
                task.fileStream = fileStream.get();
                task.position = position;

                MRGSAdvertisingBitmapLoader loader = new MRGSAdvertisingBitmapLoader(task);
                loader.executeOnExecutor(MRGSThreadUtil.getExecutor());
            } else {
                downloadImage(item, position);
            }
        } else {
            downloadImage(item, position);
        }
    }

    /**
     * URL and hash are picked with the same device dimensions that getImageLocalPath used, so the
     * download lands at the file name loadImage later looks for. There is no in-progress set here,
     * so each call starts its own download.
     */
    private void downloadImage(final GCDataItem item, final int position) {
        final Optional<File> maybeImage = item.getImageLocalPath(storageManager);
        if (maybeImage.isPresent()) {
            MRGSDevice device = MRGSDevice.instance();
            MRGSPair<String, String> imageUrlAndHash = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
            FileLoader.Job job = new FileLoader.Job(imageUrlAndHash.first, maybeImage.get(), imageUrlAndHash.second);
            FileLoader.LoadingTask imageLoader = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String campaignId) {
                    // As with avatars, success means the file is on disk. The bitmap reaches the
                    // images cache only after a following loadImage.
                    dataReceiver.onItemImageLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus error) {
                    dataReceiver.onItemImageLoadingError(position);
                }
            });

            imageLoader.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }
}
