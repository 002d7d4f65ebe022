package il.co.ixmemex.apkit.BetRallyApp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogUtilKibana {
	
	public static final String APP_NAME = "SplashWrapDemoSports";	
	public static final int RUN_LOG_REPORT_FREQUENCY = 60;
	public static final int CAPACITY = 10;
	
	private static final String DEFAULT_LOG_REPORTING_URL = "https://jslogger.example/jsLog.png?data=";
	
	// holds the time when the last log was taken
	private static String mLastLogTime = null;
	
	// the formatter strategy
	private static ILogFormatStrategy mLogFormatStrategy = null;	
	
	// holds the log reporting URL
	private static String mLogReportingURL = null;
	
	// need the READ_LOG permission!
	private static boolean canReadLogs = false;
	
	//this is set to true after the code tries to obtain root access via
    // "su -c pm grant <package> android.permission.READ_LOGS"
	private static boolean tryToObtainLogPermissions = false;
	
	// returns the default log format strategy
	public static ILogFormatStrategy getLogFormatStrategy()
	{
		if (mLogFormatStrategy == null)
		{
			mLogFormatStrategy = new JSONLogFormatStrategy();
		}
		return mLogFormatStrategy;
	}
	
	public static void setLogFormatStrategy(ILogFormatStrategy logFormatStrategy)
	{
		if (logFormatStrategy != null)
		{
			mLogFormatStrategy = logFormatStrategy;
		}
	}
	
	// will return the default log reporting URL
	public static String getDefaultLogReportingUrl(Context context)
	{
		if (mLogReportingURL == null)
		{
			String logReportingURL = null;
			
			if (context != null)
			{
				logReportingURL = context.getResources().getString(R.string.log_url);
			}
			if (!PreferencesHelper.isEmptyString(logReportingURL))
			{
				mLogReportingURL = logReportingURL;
			}
			else
			{
				mLogReportingURL = DEFAULT_LOG_REPORTING_URL;
			}
		}
		return mLogReportingURL;
	}

	// Will return the Log time
	public static String getLastLogTime(Context context)
	{
		if (mLastLogTime == null && context != null)
		{
			mLastLogTime = PreferencesHelper.getLastLogTime(context);
		}
		return mLastLogTime;
	}
	
	// Will set the log time
	public static void setLastLogTime(Context context, String lastLogTime)
	{
		if (!PreferencesHelper.isEmptyString(lastLogTime) && lastLogTime != mLastLogTime)
		{
			mLastLogTime = lastLogTime;
		}
		if (context != null)
		{
			PreferencesHelper.setLastLogTime(context, mLastLogTime);
		}
	}
	
	// will return the logs since the last log time
	public synchronized static ArrayList<String> getLogs(Context context)
	{
		if (!canReadLogCat(context))
		{
			return null;
		}
		return purgeLogCat();		
	}

	private static boolean canReadLogCat(Context context)
    {
		
		if (!tryToObtainLogPermissions && context != null)
		{
			
			// get the current package name
			String pname = context.getPackageName();
			
			 String CMDLINE_GRANTPERMS[] = { "su", "-c", null };						
			 
			 if ( Build.VERSION.SDK_INT <=  Build.VERSION_CODES.JELLY_BEAN_MR2
					&& context.getPackageManager().checkPermission(Manifest.permission.READ_LOGS, pname)
							!= PackageManager.PERMISSION_GRANTED) {
                // don't have the permission! Perhaps we can get it?
				LogUtil.writeDebugLog("do not have the READ_LOGS permission!");
				
                // this only works on JellyBeans
                if ( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN) {
                	LogUtil.writeDebugLog("Working around JellyBeans 'feature'...");
                    // try to grant the permission
                    try {
                    	CMDLINE_GRANTPERMS[2] = String.format("pm grant %s android.permission.READ_LOGS", pname);

                    	Process p = Runtime.getRuntime().exec(CMDLINE_GRANTPERMS);
                    	
                    	int res = p.waitFor();
                    	LogUtil.writeDebugLog("exec rooted permissions returned: " + res);
                    	if (res == 0)
                    	{
                    		canReadLogs = true;
                    	}                    	
                    }
                    catch (Exception e) {
                    	LogUtil.writeDebugLog("exec(): "+e);
                    }
                }                
           }
            else
            {   
                LogUtil.writeDebugLog("we have the READ_LOGS permission already!");
                canReadLogs = true;
           }            
            
			tryToObtainLogPermissions = true;
		}
		return canReadLogs;
    }
	
    private static String makeLogCatTimeFilter(String aDate, String aTime) {
        return aDate + " " + aTime;
    }

    /**
     * Requires: {@code android::permission#READ_LOGS}
     *
     * @return this application's log lines since the last read, or null if we
     *         can't read them for some reason.
     */
    private synchronized static ArrayList<String> purgeLogCat() 
    {   	    	
    	BufferedReader bufferedReader = null;
    	Process process = null;
    	ArrayList<String> logList;
        try {
        	final List<String> sCommand = new ArrayList<String>();

			sCommand.add("logcat");
                               	
        	sCommand.add("-b" + "main");
        	sCommand.add("-v" + "time");        	
        	
        	if (mLastLogTime != null) 
        	{       		        	
        		sCommand.add("-t");
        		sCommand.add(mLastLogTime);		        		
        	}
        	else
        	{
           		sCommand.add("-d");	
        	}
        	sCommand.add(LogUtil.APP_NAME + ":I");
        	sCommand.add("*:S" ); // will silence all other messages (make sure we're not too verbose on production)        	
        
			process = new ProcessBuilder().command(sCommand).start();
 
			bufferedReader = new BufferedReader(
	        		new InputStreamReader(process.getInputStream()));
            
			logList = new ArrayList<String>();
			String line;
						
            while ((line = bufferedReader.readLine()) != null) {           	
            	logList.add(line);                        
            }                                            

            bufferedReader.close();
        } catch (IOException e) {
        	try {
         		if (bufferedReader != null)
        		{
         			bufferedReader.close();
        		}
			} catch (IOException e1) {
				bufferedReader = null;
			}
        	bufferedReader = null;
        	return null;
        } 
        catch (Exception e) {
        	try {
        		if (bufferedReader != null)
        		{
        			bufferedReader.close();
        		}
			} catch (IOException e1) {
				bufferedReader = null;
			}        	         	
           	bufferedReader = null;
           	return null;
        } finally {
        	if (process != null)
        	{
        		process.destroy(); // also closes its error stream
        	}
        }

        if (logList.size() > 0)
        {
        	// we now set the log lastlogtime variable to the last time in the file
        	String outString = logList.get(logList.size() - 1);
        	// logcat heads its output with a "--------- beginning of main" line, which holds no time
        	if (outString != null && !outString.startsWith("---------"))
        	{
        		String[] out = outString.split(" ");
            	mLastLogTime = makeLogCatTimeFilter(out[0], out[1]);	            	            		            	
        	}
        }
        return logList;
               
    }
    
}
