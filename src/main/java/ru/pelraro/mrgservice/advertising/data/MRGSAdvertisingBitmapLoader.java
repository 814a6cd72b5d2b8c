/*
 * Decodes one campaign image from an input stream on a background thread, sized toward a requested
 * width and height, and reports progress and the result to a listener. The stream is buffered and
 * marked. A bounds-only pass reads the image size, then the stream is rewound and decoded.
 * Depending on the heap limit and scale factor, the image is either decoded at full size and then
 * scaled, or decoded with a sample size. Progress goes out as fixed milestones through
 * onLoadProgress. onPostExecute hands the bitmap, or null, plus errorDescription to onLoadComplete
 * unless the task was cancelled. The task's position and filePath are echoed back so the listener
 * can tell which load finished.
 */
package ru.pelraro.mrgservice.advertising.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

public class MRGSAdvertisingBitmapLoader extends AsyncTask<String, Integer, Bitmap> {

    private final MRGSAdvertisingBitmapLoadingTask _task;
    /**
     * Stays empty on success; each failure branch sets it before null is returned, and
     * onPostExecute reads it after doInBackground has finished.
     */
    private String errorDescription = "";

    /**
     * Filled in by the caller before the loader is built; fileStream is read and closed by the
     * loader.
     */
    public static class MRGSAdvertisingBitmapLoadingTask {
        public InputStream fileStream;
        public int width;
        public int height;
        public MRGSAdvertisingBitmapLoaderListener listener;
        public String filePath;
        public int position;
    }

    public interface MRGSAdvertisingBitmapLoaderListener {

        /**
         * percent is one of the fixed milestones published in doInBackground (0, 10, 20 or 30, 40,
         * 50), not a linear measure.
         */
        void onLoadProgress(int percent, int realPos, String imagePath);

        void onLoadComplete(int realPos, String imagePath, Bitmap result, String errorDescription);

    }

    public MRGSAdvertisingBitmapLoader(final MRGSAdvertisingBitmapLoadingTask task) {
        _task = task;
    }

    /**
     * Decodes at full resolution with no sampling; a null stream is treated as a missing file.
     */
    private Bitmap getBitmap(InputStream inputStream) {
        if (inputStream != null) {
            return BitmapFactory.decodeStream(inputStream);
        }
        MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists at path: " + _task.filePath);
        return null;
    }

    /**
     * With inJustDecodeBounds, decodeStream fills only outWidth and outHeight and allocates no
     * pixels. It still consumes the stream, which is why doInBackground resets it afterwards. When
     * the data cannot be decoded, BitmapFactory leaves the sizes at -1, so the width and height
     * check in doInBackground treats that as failure.
     */
    private Rect getBitmapSize(InputStream inputStream) {
        if (inputStream != null) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, bmOptions);
                int width = bmOptions.outWidth;
                int height = bmOptions.outHeight;
                return new Rect(0, 0, width, height);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get bitmap size " + _task.filePath);
            }
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * inSampleSize N keeps every Nth pixel on each axis, e.g. 2 turns 2000x1000 into about
     * 1000x500, so far less memory is needed than for a full decode.
     */
    private Bitmap getScaledBitmap(InputStream is, int scaleFactor) {
        if (is != null) {
            try {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                // inPurgeable is set only below Lollipop; later versions ignore it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    bmOptions.inPurgeable = true;
                }
                return BitmapFactory.decodeStream(is, null, bmOptions);
            } catch (Throwable e) {
                MRGSLog.error("MRGSAdvertising can not get scaled bitmap " + _task.filePath);
            }
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        if (isCancelled()) {
            return null;
        }

        if (_task == null) {
            errorDescription = "Task is null";
            return null;
        }

        // Marking with Integer.MAX_VALUE lets reset() return to the start however many bytes the
        // bounds pass read; the buffer grows to keep them.
        BufferedInputStream is = new BufferedInputStream(_task.fileStream);
        is.mark(Integer.MAX_VALUE);

        long startTime = System.currentTimeMillis();
        MRGSLog.vp("MRGSAdvertising BitmapLoader start");

        publishProgress(0);

        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();

        MRGSLog.vp("MRGSAdvertising BitmapLoader got memory status " + (System.currentTimeMillis() - startTime));
        publishProgress(10);

        Rect rect = getBitmapSize(is);

        MRGSLog.vp("MRGSAdvertising BitmapLoader got bitmap size " + (System.currentTimeMillis() - startTime));

        if (rect.width() > 0 && rect.height() > 0) {
            Bitmap output = null;

            try {

                is.reset();
                int scale = (int) MRGSImageUtils.getScaleFactor(rect.width(), rect.height(), _task.width, _task.height);

                // The full decode happens only when the heap limit is at least 68,000,000 bytes
                // and scale is below 2. For example, a 64 MiB heap (67,108,864 bytes) takes the
                // sampled path even when scale is 1.
                if (maxMem >= 68000000 && scale < 2) {

                    MRGSLog.vp("MRGSAdvertising BitmapLoader enough mem " + (System.currentTimeMillis() - startTime));
                    publishProgress(30);
                    output = getBitmap(is);
                    is.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got original bitmap " + (System.currentTimeMillis() - startTime));

                    if (output != null) {
                        publishProgress(40);
                        // The full-size bitmap is replaced by the result scaled to the requested
                        // width and height.
                        output = MRGSImageUtils.scaleBitmap(output, _task.width, _task.height);
                        MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTime));
                        if (output == null) {
                            MRGSLog.vp("MRGSAdvertising BitmapLoader can not scale bitmap " + (System.currentTimeMillis() - startTime));
                            errorDescription = "after scaleBitmap is null at path: " + _task.filePath;
                        }

                    } else {
                        MRGSLog.vp("MRGSAdvertising BitmapLoader can not get original bitmap " + (System.currentTimeMillis() - startTime));
                        errorDescription = "getBitmap is null at path: " + _task.filePath;
                    }

                } else {
                    MRGSLog.vp("MRGSAdvertising BitmapLoader device with low mem " + (System.currentTimeMillis() - startTime));
                    publishProgress(20);
                    // Passes the truncated integer scale as the sample size.
                    output = getScaledBitmap(is, scale);
                    is.close();
                    MRGSLog.vp("MRGSAdvertising BitmapLoader got scaled bitmap " + (System.currentTimeMillis() - startTime));
                    if (output == null) {
                        errorDescription = "prescaled bitmap is null at path: " + _task.filePath;
                    }
                }
            } catch (OutOfMemoryError e) {
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory " + (System.currentTimeMillis() - startTime));
                publishProgress(50);
                System.gc();
                MRGSLog.vp("MRGSAdvertising BitmapLoader OutOfMemory after gc " + (System.currentTimeMillis() - startTime));
                errorDescription = "Out of memory for image at path: " + _task.filePath;
            } catch (IOException e) {
                errorDescription = "Error resetting input stream: " + _task.filePath;
            } finally {
                // Runs on every outcome of the sized branch, so the stream is closed even after an
                // error.
                MRGSStreamUtils.closeQuietly(is);
            }

            return output;
        } else {
            MRGSLog.vp("MRGSAdvertising BitmapLoader can not get image size " + (System.currentTimeMillis() - startTime));
            errorDescription = "Can not get image size at path: " + _task.filePath;
            MRGSStreamUtils.closeQuietly(is);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled loader never reports completion, so its listener gets no result.
        if (_task.listener != null && !isCancelled()) {
            _task.listener.onLoadComplete(_task.position, _task.filePath, bitmap, errorDescription);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the single milestone passed by each publishProgress call.
        if (_task.listener != null) {
            _task.listener.onLoadProgress(values[0], _task.position, _task.filePath
            );
        }
    }

}
