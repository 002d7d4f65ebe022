package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;

/**
 * Logs an uncaught exception, then hands it on to the handler that was in place before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext;
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        mContext = context;
        mPreviousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.writeExceptionLogWithContext("Uncaught exception on " + thread.getName() + " -", mContext, ex);

        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }
}
