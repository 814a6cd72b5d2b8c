/*
 * Downloads a campaign's files one at a time in a background AsyncTask and writes each to its
 * target file. Each file's MD5 is then compared with the expected hash. LoadingTask goes through
 * its Job list and stops at the first download or hash failure. The resulting LoadingStatus goes
 * to onPostExecute, which tells the FileLoadingDelegate whether the content loaded or failed. Each
 * Job link is appended directly to SERVER_HOST to form its URL.
 */
package ru.pelraro.mrgservice.advertising;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * A class used to download and save files
 */

public class FileLoader
{
    /**
     * A class that contains download data
     */
    public static class Job
    {
        /**
         * Relative path; it is concatenated with SERVER_HOST without adding any separator.
         */
        final String link;
        /**
         * Destination file; its parent directories are created just before it is opened for
         * writing.
         */
        final File data;
        /**
         * Expected MD5 of the downloaded file. It is compared with String.equals, so it must match
         * the letter case that MRGS.md5File returns.
         */
        final String hash;

        public Job(String link, File data, String hash)
        {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }

    }
    /**
     * The state that describes the load status
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE
    }

    // Callback interface
    public interface FileLoadingDelegate
    {

        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus error);

    }

    /**
     * A class that describe downloading file loading task
     */
    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus>
    {

        private final List<Job> _data;
        private final String _campaignId;
        private final FileLoadingDelegate _delegate;

        public LoadingTask(String  campaignId, List<Job> data, final FileLoadingDelegate delegate)
        {
            _data = data;
            _campaignId = campaignId;
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... strings) {
            // An empty job list never enters the loop, so the task reports OK and the delegate
            // gets onContentLoaded.
            LoadingStatus status = LoadingStatus.OK;
            for (Job entry: _data) {
                status = downloadFile(entry.link, entry.data);
                if (status != LoadingStatus.OK) {
                    return status;
                }
                // The hash is checked only after that file downloads successfully. A mismatch
                // records a hash metric and ends the task with BROKEN_FILE, so later jobs are not
                // downloaded.
                String fileHash = MRGS.md5File(entry.data.getAbsolutePath());
                if (!fileHash.equals(entry.hash)) {
                    AdvertisingMetrics.hashCheckingError(_campaignId);
                    return LoadingStatus.BROKEN_FILE;
                }
            }
            return status;
        }

        @NonNull
        private LoadingStatus downloadFile(String link, File file) {
            OutputStream os = null;
            HttpURLConnection connection = null;
            try
            {
                MRGSLog.vp("MRGSAdvertising saving content from url: " + link + " at path " + file.getAbsolutePath());
                // The result of mkdirs is ignored. If the directories are missing, the
                // FileOutputStream below fails and the method returns STORAGE_ERROR.
                file.getParentFile().mkdirs();
                os = new BufferedOutputStream(new FileOutputStream(file));
                URL url = new URL(SERVER_HOST + link);
                connection = (HttpURLConnection)url.openConnection();
                int status = connection.getResponseCode();
                if (status == 200)
                {
                    InputStream in = connection.getInputStream();
                    MRGSStreamUtils.copy(in, os);
                    // On success the streams are closed here. The finally block closes os again
                    // quietly, which also covers the early return and the exception paths.
                    os.flush();
                    os.close();
                    in.close();
                    MRGSLog.vp("MRGSAdvertising saved content from url: " + url + " at path " + file.getAbsolutePath());
                }
                else
                {
                    return LoadingStatus.INVALID_REQUEST;
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
            finally
            {
                if (os != null) MRGSStreamUtils.closeQuietly(os);
                if (connection != null) connection.disconnect();
            }
            return LoadingStatus.OK;
        }

        @Override
        protected void onPostExecute(LoadingStatus status)
        {
            if (_delegate != null) {
                if (status == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }

    /**
     * Base URL that every Job link is appended to.
     */
    static final String SERVER_HOST = "https://content.example/";
}
