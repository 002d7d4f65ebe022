/*
 * Copies a URL's Set-Cookie headers into the WebView cookie store, but only for up to two named
 * cookies not already stored for that URL. The parameters are urls[0] for the URL and urls[1] and
 * urls[2] for the cookie names, where an empty name is ignored. Any exception, including one from
 * passing fewer than three parameters, is caught into the exception field. The task always returns
 * null.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.net.URL;
import java.util.List;

class HTTPCookies extends AsyncTask<String, Void, Object> {

    private Exception exception;

    protected Object doInBackground(String... urls) {

        try {
            String includeCookieName1= null;
            String includeCookieName2= null;

            // Needs all three parameters; indexing urls[1] and urls[2] throws when fewer are
            // passed.
            URL url = new URL(urls[0]);
            if (!(PreferencesHelper.isEmptyString(urls[1])))
            {
                includeCookieName1 = urls[1];
            }
            if (!(PreferencesHelper.isEmptyString(urls[2])))
            {
                includeCookieName2 = urls[2];
            }
            // Get cookies from URL
            List<String> headers = DetectConnection.getHeadersFromURL(url);
            // Get current cookies
            CookieManager cookieManager = CookieManager.getInstance();
            String currentCookies= cookieManager.getCookie(urls[0]);
            // no cookies stored yet for this url
            if (currentCookies == null) {
                currentCookies = "";
            }
            if (headers != null) {
                for (String header : headers) {
                    // set the header if it carries one of the wanted cookies that is not stored yet
                    if ((includeCookieName1 != null && header.contains(includeCookieName1)
                            && !currentCookies.contains(includeCookieName1))
                            || (includeCookieName2 != null && header.contains(includeCookieName2)
                            && !currentCookies.contains(includeCookieName2))) {
                        // The whole header is stored, attributes included. Matching is by
                        // substring, so a name that is part of a longer cookie name also matches.
                        cookieManager.setCookie(urls[0], header);
                    }
                }
            }
        } catch (Exception e) {
            exception = e;
        }

        return null;
    }

    protected void onPostExecute(Object feed) {
    }
}
