package il.co.ixmemex.apkit.BetRallyApp;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
	
	public final class LoggerService extends IntentService  {

        public LoggerService(ILogFormatStrategy logFormatStrategy)
		{		
			super("LoggerService");
			LogUtil.writeDebugLog("LoggerService CTOR");
		}
	    
	    public LoggerService()
	    {
	    	this(null);
	    }

		@Override
		public void onCreate() 
		{		
			super.onCreate();
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			
		    LogUtilKibana.setLastLogTime(this, null);
		}

		@Override
		protected void onHandleIntent(Intent intent) 
		{
			try {
								
				LogUtil.writeDebugLog("LoggerService onHandleIntent");
				
				storeUserData();									
				flushRemote();
			} catch (Exception ex) {
				
			}
		}

		public synchronized void storeUserData()
		{						
			String siteURL = PreferencesHelper.getWorkingURL(this);
			if (!PreferencesHelper.isEmptyString(siteURL))
			{
				// get the cookie
				String userName = PreferencesHelper.getCookie(siteURL, "remeberedUsername");
				if (!PreferencesHelper.isEmptyString(userName))
				{
					// store it for later!
					PreferencesHelper.setUserName(this, userName);
					PreferencesHelper.setUserToken(this, PreferencesHelper.getCookie(siteURL, "remeberedToken"));
				}
			}				
		}
		
		public synchronized void flushRemote()
		{	
			try {
					final String logURLLocation = LogUtilKibana.getDefaultLogReportingUrl(this);
					
					ArrayList<String> allLogs = LogUtilKibana.getLogs(this);
					LogUtil.writeDebugLog("LoggerService flushRemote items=" + (allLogs == null ? 0 : allLogs.size()));
					for (int i = 0; allLogs != null && i < allLogs.size(); i += LogUtilKibana.CAPACITY)
					{						
						int toSize = i + LogUtilKibana.CAPACITY > allLogs.size() ?  allLogs.size() : i + LogUtilKibana.CAPACITY;
						
						String logData = LogUtilKibana.getLogFormatStrategy().formattedString(allLogs.subList(i, toSize));
							
						final URL logURL = new URL(logURLLocation + logData);														
						Runnable sendLogs = new Runnable() {
							public void run()
							{
								try
								{
									LogUtil.writeDebugLog("Sending log to " + logURL.toString());
									DetectConnection.doesURLExist(logURL, "GET", false);
								} catch (IOException e) {
									
								} catch (Exception e1) {
									
								}
							}
						};
						new Thread(sendLogs).start();											
					}					
			} catch  (Exception ex) {
				
			}									
		}
	}
