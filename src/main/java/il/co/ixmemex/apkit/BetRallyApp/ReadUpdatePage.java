package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the update page and looks for a domain that is not blocked,
 * reporting the result through {@link OnTaskCompleted}.
 */
public class ReadUpdatePage extends AsyncTask<Object, Object, Object>  {

	String finalSiteURL = "";
	String newVersionURL = "";
	String endOfLifeURL = "";
	boolean isOverrideURL = false;
	boolean mustUpdateVersion = false;
	boolean canUpdateVersion = false;
	boolean consumeUpdatePage = false;
	boolean isBlocked = false;

	private Context mContext = null;
	private OnTaskCompleted mTaskCompleted;
	private IBlockStrategy mBlockStrategy = null;

	public ReadUpdatePage(Context context,
						OnTaskCompleted activityContext,
						IBlockStrategy blockStrategy,
						boolean updatePage)
	{
		super();
		LogUtil.writeDebugLog("Read Update Page CTOR");

		mContext = context;
		mTaskCompleted = activityContext;
		consumeUpdatePage = updatePage;
		mBlockStrategy = blockStrategy;

		// we default to the HTTP block strategy
		if (mBlockStrategy == null)
		{
			mBlockStrategy = new HttpBlockStrategy();
		}
	}

	@Override
	protected Object doInBackground(Object... arg0)
	{		
			handleActionReadUpdate();
			handleActionFindDomain();
		
		return null;
	}	
	
	@Override
    protected void onPostExecute(Object o) {
		boolean tryLogin = !isOverrideURL && !mustUpdateVersion && !canUpdateVersion;
		
		if (isOverrideURL && !PreferencesHelper.isEmptyString(endOfLifeURL))
		{
			mTaskCompleted.onTaskCompleted(endOfLifeURL, false, false, tryLogin);
			isOverrideURL = false;
		}
		else if (mustUpdateVersion &&
					!PreferencesHelper.isEmptyString(newVersionURL))
		{
			// This should be a good 'load url' up until the version is new enough 
			mTaskCompleted.onTaskCompleted(newVersionURL, false, true, tryLogin);
			canUpdateVersion = false;
			mustUpdateVersion = false;
		}
		else if (canUpdateVersion&&
				!PreferencesHelper.isEmptyString(newVersionURL))
		{
			// This should be a good 'load url' up until the version is new enough
			mTaskCompleted.onTaskCompleted(newVersionURL, false, true, tryLogin);
			canUpdateVersion = false;			
		}
		else if (isBlocked)
		{
			// report the alternative site found for the blocked one
			mTaskCompleted.onTaskCompleted(finalSiteURL, isBlocked, false, tryLogin);
			isBlocked = false;
		}
		
    }
	
	// This method will try to find the update version
	private void handleActionReadUpdate() {
		
		if (consumeUpdatePage)
		{
			// get the Update URL
			String siteUpdateURL = PreferencesHelper.getUpdateURL(mContext);
			
			String siteURL = siteUpdateURL;
			List<String> domains = new ArrayList<String>();
			
			LogUtil.writeDebugLog("handleAction Read Update Start with siteURL=" + siteURL);
			
			try
			{
				// now see whether we need to update this version 
				if (!PreferencesHelper.isEmptyString(siteUpdateURL))
				{
					LogUtil.writeDebugLog("Read update reading from  " + siteUpdateURL);
					
					// will try to read the site update URL					
					String data = DetectConnection.getURLContent(new URL(siteUpdateURL), true);
					
					// need to get list of domains here!
					String domainsData = extractByPrefixXML(data, "<Domains>");
					newVersionURL = extractByPrefixXML(data, "<latestVerURL>");
					
					String versionCode = extractByPrefixXML(data, "<versionCode>");
					String endOfLife = extractByPrefixXML(data, "<endOfLife>");
					endOfLifeURL = extractByPrefixXML(data, "<endOfLifeURL>");

					int isEndofLife = 0;

					if (domainsData != null)
					{
						String[] domainarray = domainsData.split("[<>]");
						for (int i = 0; i < domainarray.length; i++) {
							// if it starts with HTTP then it might be a URL that we need to use
							if (domainarray[i].startsWith("http"))
							{
								domains.add(domainarray[i].trim());
								
							}
						}
					}
					if (domains.size() > 0)
					{
						PreferencesHelper.setDomainList(mContext, domains.toArray(new String[domains.size()]));
					}
					      
					int readVersion = 0;
					if (!PreferencesHelper.isEmptyString(versionCode))
					{
						try
						{
							readVersion = Integer.parseInt(versionCode);
						}
						catch (NumberFormatException e)
						{

						}
					}
					PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0);
					int curVersionCode = packageInfo.versionCode;
					if (readVersion > curVersionCode)
					{
						canUpdateVersion = true;
					}
					
					try
					{
						isEndofLife = Integer.parseInt(endOfLife);
					}
					catch (NumberFormatException e)
					{
						
					}
																			
					if (isEndofLife > 0)
					{
						isOverrideURL = true;
					}
				}				
			} catch (Exception ex) {
				LogUtil.writeExceptionLog("exception on handleActionReadUpdate", ex);
			}						
		}			 								
	}
	
	// This method will try to find an alive domain
	private void handleActionFindDomain() 
	{
		// get the first site URL
		String siteFirstURL = PreferencesHelper.getWorkingURL(mContext);
		String[] urlArray = null;
		
		String siteURL = siteFirstURL;
		
		isBlocked = false;
		
		LogUtil.writeDebugLog("handleActionFindDomain Start with siteURL=" + siteURL);
		
		try
		{
				// if SiteURL has never been initialized then do it!
				if ( PreferencesHelper.isEmptyString(siteFirstURL) 
						|| (mBlockStrategy.isBlocked(new URL(siteFirstURL))))
				{
					isBlocked = true;
										
					LogUtil.writeDebugLog("handleActionFindDomain - Found Block on " + siteFirstURL);
					
					// we grab the urls from the stored domain list, or else from the resources
					urlArray = PreferencesHelper.getDomainList(mContext);
					if (urlArray == null || urlArray.length <= 0)
					{
						urlArray = mContext.getResources().getStringArray(R.array.urls);
					}
					
					// we've grabbed the list, we now need to go to find the first alive
					// URL
					for (int i = 0; i < urlArray.length; i++)
					{
						try
						{
							if (!mBlockStrategy.isBlocked(new URL(urlArray[i])))
							{
								siteURL = urlArray[i];
								LogUtil.writeDebugLog("handleActionFindDomain,found siteURL=" + siteURL);
								break;
							}
							else
							{
								LogUtil.writeDebugLog("handleActionFindDomain,Blocked siteURL=" + siteURL);	
							}
						} catch (Exception ex) {
							LogUtil.writeExceptionLog("exception on handleActionFindDomain", ex);
						}
					}	
					PreferencesHelper.setDomainList(mContext, urlArray);
				}
				else
				{
					LogUtil.writeDebugLog("handleActionFindDomain [no block found on] siteURL=" + siteURL);
				}					
			} catch (Exception ex1) {
				LogUtil.writeExceptionLog("exception on handleActionFindDomain 2", ex1);
			}		
				
	 			
			if (!PreferencesHelper.isEmptyString(siteURL) && siteURL != siteFirstURL)
			{					
				PreferencesHelper.setWorkingURL(mContext, siteURL);					
			}		
			if (isBlocked)
			{
				finalSiteURL = siteURL;
				LogUtil.writeDebugLog("handleActionFindDomain,new URL siteURL=" + siteURL);
			}		
	}
	
	private static String extractByPrefixXML(String dataXML, String prefix)
	{
		String returnValue = null;
		
		// will grab the value from within the tag
		String suffix = prefix.replace("<", "</");
		
		int start = dataXML.indexOf(prefix) + prefix.length();
		int end = dataXML.indexOf(suffix);
		
		if (start < end)
		{
			returnValue = dataXML.substring(start, end).trim();
		}
						
		return returnValue;					
	}
	
	// extracts the value of a single tag such as "<tag>value</tag>"
	private static String extractString(String xml) 
	{  
		String returnValue = null;
		try
		{
			if (xml != null)
			{
				String[] arr = xml.split("[<>]");
				if (arr != null)
				{
					if (4 == arr.length)
					{
						returnValue = arr[2];
						LogUtil.writeDebugLog("UpdatePage -extractString, found " + returnValue);
					}
				}
			}
		} catch (Exception ex) {
			LogUtil.writeExceptionLog("UpdatePage -extractString, Could not parse "+ xml, ex);
		}
		return returnValue;
	} 	   
}
