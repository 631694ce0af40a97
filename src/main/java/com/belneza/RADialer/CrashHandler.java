/*
 * Chains a crash handler onto the current thread that logs the exception and its stack trace
 * through AxUtils, falling back to Log if that throws. It then flushes the log and prepares the
 * native config manager for exit when libraries are loaded. Finally it passes the exception to the
 * handler it replaced. Calling Install again on the same thread returns the existing instance
 * instead of wrapping twice.
 */
package com.belneza.RADialer;

import android.util.Log;

import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    public static CrashHandler Install()
    {
        // Only the calling thread's own handler is read and replaced, not the process-wide
        // default.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        if (uncaughtExceptionHandler instanceof CrashHandler) {
            // Already installed; don't wrap another CrashHandler.
            return (CrashHandler) uncaughtExceptionHandler;
        }
        else {
            uncaughtExceptionHandler = new CrashHandler(uncaughtExceptionHandler);
            Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandler);
        }

        return (CrashHandler) uncaughtExceptionHandler;
    }

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public void uncaughtException(Thread thread, Throwable e) {
        try
        {
            AxUtils.safeLog(0, 1, String.format("CrashHandler.uncaughtException(): Unhandled exception. thread=%s e=%s\n",
                    thread.toString(), e.toString()));
            AxUtils.safeLog(0, 1, String.format("CrashHandler.uncaughtException(): Stack trace:\n%s\n\n", Log.getStackTraceString(e)));
            AxUtils.safeLog(0, 1, "RADialer.CrashHandler.uncaughtException(): Thread is exiting.\n");
        }
        catch (Exception ex ) {
            try  {
                // Assume the above access to AxUtils has failed and use Log directly.
                Log.e("RADialer", String.format("CrashHandler.uncaughtException(): Unhandled exception. thread=%s e=%s\n", thread.toString(), e.toString()), e);
            }
            catch (Exception ignored) { }
        }

        // Flushing is tried even when logging failed, so lines already written are flushed before
        // the thread exits.
        try {
            AxUtils.safeFlushLog();
        }
        catch (Exception ex) {
            Log.e("RADialer", String.format("CrashHandler.uncaughtException(): Failed to flush the log. ex=%s\n",
                    ex.toString()));
        }

        // configMgr is only touched once RADialer reports its libraries loaded.
        if (RADialer.isLibsLoaded()) {
            configMgr.prepareToExit();
        }

        // Delegating last lets the earlier handler still run after logging; when there was none,
        // handling ends here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }

    private Thread.UncaughtExceptionHandler previousHandler;
}
