/*
 * Records the default uncaught-exception handler in place when an instance is built. On an
 * uncaught throwable it writes the message, the stack and each cause through Logger, then hands
 * the same thread and throwable to the recorded handler.
 */
package com.dalnozo.logger;

import android.app.Activity;

public class SpbExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * uncaughtException calls this after logging, so the earlier crash handling still runs.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Activity restartActivity;

	public SpbExceptionHandler() {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
	public SpbExceptionHandler(Activity activity) {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		restartActivity = activity;
	}

	private void logExceptionInfo(Throwable throwable) {
		if (throwable == null)
			return;

		StackTraceElement[] stack = throwable.getStackTrace();
		for (StackTraceElement element : stack)
			Logger.str(element.toString());
	}

	private void causeException(Throwable cause) {
		if (cause == null)
			return;

		Logger.str("Caused by: ");
		logExceptionInfo(cause);
		// Recurses until getCause returns null, and each level starts with a "Caused by: " line.
		causeException(cause.getCause());
	}

	public void uncaughtException(Thread t, Throwable e) {
		logException(e);

		this.defaultUEH.uncaughtException(t, e);
	}

	private void logException(Throwable e) {
		StackTraceElement[] trace = e.getStackTrace();
		Logger.str("SpbApp unhandled exception trace --**-- start");

		// getMessage may be null, and Logger.str drops null or empty text, so in that case only
		// the toString line appears.
		Logger.str(e.getMessage());
		Logger.str("" + e);
		for (StackTraceElement element : trace)
			Logger.str(element.toString());
		causeException(e.getCause());
		Logger.str("SpbApp unhandled exception trace --**-- end");
	}

	static public void installHandler()
	{
		// The type check stops a second install from recording an existing instance of this class
		// as its delegate, which would log every crash twice.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SpbExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler());
	}

	static public void installHandler(Activity activity)
	{
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SpbExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler(activity));
		else
			((SpbExceptionHandler)Thread.getDefaultUncaughtExceptionHandler()).restartActivity = activity;
	}
}
