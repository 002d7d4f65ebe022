/*
 * Fetches a bTag value from a JSON service in the background and, when one comes back, stores it
 * as a cookie for the site in the WebView cookie store. getBTagFromService reads the service body
 * through DetectConnection.getURLContent, parses it and takes the "bTag" key. doInBackground calls
 * it and writes the cookie through CookieManager. Failures are logged and yield null rather than
 * being thrown.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.net.URL;

import org.json.JSONObject;

public class BTagUpdateAsyncTask extends AsyncTask {

    private Context mContext;
    //location of the bTag service
    private String mServiceLocation;
    private String mCookieName;
    private String mSiteURL;

    public BTagUpdateAsyncTask(Context context, String serviceURL, String siteURL, String cookieName) {
        mContext = context;
        mServiceLocation = serviceURL;
        mSiteURL = siteURL;
        mCookieName = cookieName;
    }


    public String getBTagFromService()
    {
        String retVal = null;
        try {
            URL url = new URL(mServiceLocation);
            String data = DetectConnection.getURLContent(url, true);
            // getURLContent returns an empty string on any failed request, so this check skips
            // parsing instead of letting the JSON parser fail on "".
            if (!(PreferencesHelper.isEmptyString(data)))
            {
                final JSONObject json = new JSONObject(data);
                if (json.has("bTag"))
                {
                    retVal = json.getString("bTag");
                }
            }
        } catch(Exception ex)
        {
            LogUtil.writeExceptionLog("getBTagFromService", ex);
        }

        return retVal;
    }

    /**
     * run in background
     * @param urls not used
     * @return the bTag from the service or null
     */
    @Override
    protected Object doInBackground(Object... urls) {

        Object result = null;
        try {
            String bTag = getBTagFromService();
            // if found bTag set cookie
            if (!(PreferencesHelper.isEmptyString(bTag))) {
                CookieManager cookieManager = CookieManager.getInstance();
                // The cookie is written as name=value. For example, name
                // "btCookie_IncomeAccessBTAG" and bTag "abc" give "btCookie_IncomeAccessBTAG=abc".
                cookieManager.setCookie(mSiteURL, mCookieName + "=" + bTag);
            }
            // The raw value is returned, so an empty bTag comes back as "" with no cookie set,
            // while a missing key or a failure gives null.
            result = bTag;
        }
        catch(Exception ex)
        {
            LogUtil.writeExceptionLog("BTagUpdateAsyncTask", ex);
        }
        return result;
    }



}
