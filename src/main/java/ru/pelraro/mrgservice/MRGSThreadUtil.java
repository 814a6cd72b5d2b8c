package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the UI thread through a lazily built pool sized to the processor count, with a
 * 25-slot queue. Tasks that find the queue full are logged and dropped. Separately, it posts tasks
 * to the main looper and hands out one shared single-thread executor.
 */
public class MRGSThreadUtil {
    private static final int POOL_CORE_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum sizes are equal, so the pool never grows past the processor count, and the
     * 5-second keep-alive never retires a thread here.
     */
    private static final int POOL_MAX_SIZE = POOL_CORE_SIZE;
    private static final int POOL_ALIVE_TIME_SEC = 5;
    private static final String LOG_PREFIX = "[ThreadPool] ";

    private static ThreadPoolExecutor mExecutor = null;
    private static Executor mBackgroundExecutor = null;

    public static void invokeInUiThread(Runnable task) {
        // The task always runs later on the main thread, even when posted from it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    /**
     * Lazy init; synchronized, so concurrent first calls build one pool.
     */
    static synchronized boolean initThreadPool() {
        if (null != mExecutor) {
            return true;
        }

        try {
            mExecutor = new ThreadPoolExecutor(POOL_CORE_SIZE, POOL_MAX_SIZE, POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(25));
            return true;
        } catch (Throwable e) {
            MRGSLog.error(LOG_PREFIX + "Thread pool Init failed", e);
            return false;
        }
    }

    /**
     * Separate from the pool; tasks given to this executor run one at a time in submission order.
     */
    public static synchronized Executor getExecutor() {
        if (mBackgroundExecutor == null) {
            mBackgroundExecutor = Executors.newSingleThreadExecutor();
        }
        return mBackgroundExecutor;
    }

    public static void invokeInBackground(Runnable task) {
        // When the pool cannot be built or the queue has no free slot, the task is not run and
        // only an error is logged. Example: with 4 processors, 4 busy threads and 25 queued tasks,
        // remainingCapacity is 0 and the next task is dropped.
        if (initThreadPool() && mExecutor.getQueue().remainingCapacity() > 0) {
            mExecutor.execute(task);
            MRGSLog.v(LOG_PREFIX
                    + String.format("Current size: %d. Active threads count: %d. Blocking queue remaining capacity: %d",
                            mExecutor.getPoolSize(), mExecutor.getActiveCount(), mExecutor.getQueue().remainingCapacity()));
        } else {
            MRGSLog.error(LOG_PREFIX + "Thread pool blocking queue is full. Something went wrong...");
        }
    }
}
