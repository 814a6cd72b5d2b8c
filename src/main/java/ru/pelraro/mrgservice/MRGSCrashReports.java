package ru.pelraro.mrgservice;

/**
 * Reports uncaught exceptions of a thread through MRGService.exception, then hands them to the
 * handler the thread had before.
 */
class MRGSCrashReports {
    private static class Handler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler _previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            _previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // A failure while reporting must not keep the exception from the previous handler.
            try {
                MRGService.exception(thread, e);
            } catch (Throwable t) {
                MRGSLog.error("MRGSCrashReports can not report exception", t);
            }
            // With no previous handler, the exception ends here after the report.
            if (_previous != null) {
                _previous.uncaughtException(thread, e);
            }
        }
    }

    /** Installs the handler once per thread. */
    static void subscribe(Thread thread) {
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // The check keeps the handler from being wrapped twice, which would report each crash
        // twice.
        if (!(previous instanceof Handler)) {
            thread.setUncaughtExceptionHandler(new Handler(previous));
        }
    }
}
