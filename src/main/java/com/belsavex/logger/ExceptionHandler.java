/*
 * Logs an uncaught throwable's message, stack frames and cause chain through Logger, then hands
 * the same throwable to the default handler that was registered before this one, so normal crash
 * handling still follows. installHandler makes an instance the process default, and the
 * constructor captures the previous default first.
 */
package com.belsavex.logger;

import android.app.Activity;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured before installHandler replaces the default, so it holds the earlier handler, not
     * this one.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Activity restartActivity = null;

    public ExceptionHandler() {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public ExceptionHandler(Activity restartActivity) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.restartActivity = restartActivity;
    }

    private void logExceptionInfo(Throwable throwable) {
        if (throwable == null) return;

        StackTraceElement[] stack = throwable.getStackTrace();
        for(StackTraceElement el : stack) Logger.str(el.toString());
    }

    private void causeException(Throwable throwable) {
        Throwable cause;

        if(throwable == null) {
            return;
        }
        Logger.str("Caused by: ");
        logExceptionInfo(throwable);
        cause = throwable.getCause();
        // Recurses once per cause until getCause returns null, giving each nested cause its own
        // "Caused by: " header.
        causeException(cause);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logException(e);

        defaultUEH.uncaughtException(t, e);
    }

    private void logException(Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        Throwable cause;


        Logger.str("App unhandled exception trace --**-- start");
        // A null message is skipped by Logger.str, and the next line still records the class name.
        Logger.str(e.getMessage());
        Logger.str(e + "");
        for(StackTraceElement el : stackTrace) {
            Logger.str(el.toString());
        }

        cause = e.getCause();

        causeException(cause);
        Logger.str("App unhandled exception trace --**-- end");
    }

    public static void installHandler() {
        // The check stops repeated calls from chaining one ExceptionHandler behind another, which
        // would log each crash twice.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }
    }

    public static void installHandler(Activity _activity) {
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(_activity));
        } else {
            ((ExceptionHandler)Thread.getDefaultUncaughtExceptionHandler()).restartActivity = _activity;
        }
    }
}
