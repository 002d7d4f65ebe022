package il.co.ixmemex.apkit.BetRallyApp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class LogUtil {

    public static final String APP_NAME = "App-Android-DemoSports";
    public static boolean USE_SERVICE = false;

    private static String mApplicationData = null;

    // need the READ_LOG permission!
    private static boolean canReadLogs = false;

    //this is set to true after the code tries to obtain root access via
    // "su -c pm grant <package> android.permission.READ_LOGS"
    private static boolean tryToObtainLogPermissions = false;

    // This will write an Exception to the log
    public static void writeExceptionLog(String logString, Throwable ex)
    {
        if (ex != null)
        {
            String exceptionDetails = ex.getMessage();
            exceptionDetails = PreferencesHelper.replaceNewLine(exceptionDetails);
            String stackTrace = Log.getStackTraceString(ex);
            stackTrace = PreferencesHelper.replaceNewLine(stackTrace);

            logString = logString + " " + exceptionDetails + " " + stackTrace;
        }
        Crashlytics.log(Log.ERROR, APP_NAME, logString);
        writeAnswerEvent("Exception", logString);
    }

    // will write a an answer (with a header as the title)
    public static void writeAnswerEvent(String header, String answer)
    {
        if (!PreferencesHelper.isEmptyString(header) && !PreferencesHelper.isEmptyString(answer))
        {
            String logAnswer = answer.substring(0, answer.length() >= 100 ? 99 : answer.length());

            Answers.getInstance().logCustom(new CustomEvent(header)
                    .putCustomAttribute(header, logAnswer));
        }
    }

    // will write an Error message
    public static void writeErrorLog(String logString)
    {
        Crashlytics.log(Log.ERROR, APP_NAME, logString);
        writeAnswerEvent("Error", logString);
    }

    // will write a warning message
    public static void writeWarningLog(String logString)
    {
        Crashlytics.log(Log.WARN, APP_NAME, logString);
    }

    public static void writeInfoLog(String logString)
    {
        writeInfoLog(logString, false);
    }

    // will write an Informational log message, optionally to the external log as well
    public static void writeInfoLog(String logString, boolean externalLog)
    {
        Log.i(APP_NAME, logString);
        if (externalLog)
        {
            Crashlytics.log(Log.INFO, APP_NAME, logString);
        }
    }

    // will write a debug log message
    public static void writeDebugLog(String logString)
    {
        Log.d(APP_NAME, logString);
    }

    // will write an Informational log message with context
    public static void writeInfoLogWithContext(String logString, Context context, String actionString)
    {
    	String appData = getApplicationData(context);
        writeInfoLog(logString + appData, true);
        writeAnswerEvent("start", appData);
    }

    // will write an Exception log message with context
    public static void writeExceptionLogWithContext(String logString, Context context, Throwable ex)
    {
        String appData = getApplicationData(context);
        writeExceptionLog(logString + appData, ex);

    }

    // will extract the relevant application data
    public synchronized static String getApplicationData(Context context)
    {

        if (mApplicationData == null)
        {
            String packageName = BuildConfig.APPLICATION_ID;
            String model = android.os.Build.MODEL;

            if (!model.startsWith(android.os.Build.MANUFACTURER))
            {
                model = android.os.Build.MANUFACTURER + " " + model;
            }


            mApplicationData = "Android version: " + android.os.Build.VERSION.SDK_INT +
                    ";Package: " + (packageName != null ? packageName : APP_NAME) +
                    ";Device: " + model +
                    ";UniqueID:" + PreferencesHelper.id(context);
        }
        return mApplicationData;
    }

    private static boolean canReadLogCat(Context context)
    {

        if (!tryToObtainLogPermissions && context != null)
        {

            // get the current package name
            String pname = context.getPackageName();

            String CMDLINE_GRANTPERMS[] = { "su", "-c", null };

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().checkPermission(Manifest.permission.READ_LOGS,
                    pname) != PackageManager.PERMISSION_GRANTED)
            {
                // don't have the permission! Perhaps we can get it?
                LogUtil.writeDebugLog("do not have the READ_LOGS permission!");

                // this only works on JellyBeans
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    LogUtil.writeDebugLog("Working around JellyBeans 'feature'...");
                    // try to grant the permission
                    try
                    {
                        CMDLINE_GRANTPERMS[2] = String.format(
                                "pm grant %s android.permission.READ_LOGS", pname);
                        Process p = Runtime.getRuntime().exec(CMDLINE_GRANTPERMS);
                        int res = p.waitFor();
                        LogUtil.writeDebugLog("exec rooted permissions returned: " + res);
                        if (res == 0)
                        {
                            canReadLogs = true;
                        }
                    } catch (Exception e)
                    {
                        LogUtil.writeDebugLog("exec(): " + e);
                    }
                }



            } else
            {
                LogUtil.writeDebugLog("we have the READ_LOGS permission already!");
                canReadLogs = true;
            }

            tryToObtainLogPermissions = true;
        }
        return canReadLogs;
    }

    private static String makeLogCatTimeFilter(String aDate, String aTime)
    {
        return aDate + " " + aTime;
    }

}
