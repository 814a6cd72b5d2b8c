/*
 * Wraps Android's Log under one tag. Verbose and debug lines print only when the service debug
 * flag is set or the system log level for the tag allows them; error lines always print.
 * function() logs the calling class, method and line under a second tag, and printStackTrace dumps
 * the current thread's stack at verbose level.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
	static String LOG_TAG = "MRGService";
	
	static String LOG_TAG_FUNCTION = LOG_TAG + ".function";
	
	/**
	 * These flags are read once at class load, so later changes to the tag's log level take effect
	 * only after the process restarts.
	 */
	static final boolean _extVerbose = isLoggable(LOG_TAG, Log.VERBOSE); 
	static final boolean _extDebug = isLoggable(LOG_TAG, Log.DEBUG);
	static final boolean _extDebugFunction = isLoggable(LOG_TAG_FUNCTION, Log.VERBOSE); 

	/**
	 * Any throwable from Log.isLoggable yields false, so a failure here cannot break
	 * initialization of the static flags above.
	 */
	private static boolean isLoggable(String tag, int level) {
		try {
			return Log.isLoggable(tag, level);
		} catch(Throwable e) {
			return false;
		}
	}

	static void v(String log) {
		if(MRGService._debug || _extVerbose) Log.v(LOG_TAG, log);
	}

	public static void d(String log) {
		if(MRGService._debug || _extDebug) Log.d(LOG_TAG, log);
	}

	public static void vp(String log) {
		v(log);
	}

	public static void error(String log) {
		Log.e(LOG_TAG, log);
	}
	
	public static void error(Throwable tr) {
		Log.e(LOG_TAG, tr.getMessage(), tr);
	}

	public static void error(String log, Throwable tr) {
		Log.e(LOG_TAG, log + " " + tr.getMessage(), tr);
	}

	public static void function() {
		logFunction(false);
	}

	public static void function(boolean isForce) {
		logFunction(isForce);
	}
	
	/**
	 * Логирование через d
	 * @deprecated Используйте MRGSLog.d()
	 */
	@Deprecated 
	public static void log(String log) {
		d(log);
	}


	private static void logFunction(boolean isForce) {
		if(MRGService._debug || isForce || _extDebugFunction) {
			// get stack
			Throwable stack = new Throwable().fillInStackTrace();
			StackTraceElement[] trace = stack.getStackTrace();
			// Index 0 is logFunction and index 1 is function(), so index 2 is the code that called
			// function().
			String nameFunction = trace[2].getClassName() + "." + trace[2].getMethodName()
					+ ":" + trace[2].getLineNumber();
			Log.d(LOG_TAG_FUNCTION, nameFunction);
		}
	}

	public static void printStackTrace(String function) {
		v("printStackTrace for function call: " + function);

		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// Output starts at index 3 to leave out the stack-capture frames and this method; a stack
		// of three or fewer frames prints only the header line.
		if(trace == null || trace.length <= 3) return;

		for(int i = 3; i < trace.length; i++) {
			v(trace[i].toString());
		}
	}
}
