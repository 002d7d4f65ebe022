/*
 * Provides static network checks: a connectivity test through ConnectivityManager, plus three HTTP
 * probes built the same way. Each probe turns off redirects process-wide, opens an
 * HttpURLConnection with a 4-second connect timeout, reads and disconnects. doesURLExist is true
 * only for status 200, getHeadersFromURL returns the Set-Cookie values, and getURLContent returns
 * the body. Failures after opening are optionally logged and turned into false, null or "". Only
 * errors from openConnection or setRequestMethod reach the caller as IOException.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DetectConnection {

    public static boolean checkInternetConnection(Context context) {
        // All three conditions must hold; a null active network means no connection.
        ConnectivityManager con_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return con_manager.getActiveNetworkInfo() != null
                && con_manager.getActiveNetworkInfo().isAvailable()
                && con_manager.getActiveNetworkInfo().isConnected();
    }

    public static boolean doesURLExist(URL url) throws IOException  {
        // Defaults to a GET request with logging on.
        return doesURLExist(url, "GET", true);
    }

    public static boolean doesURLExist(URL url, boolean writeLog) throws IOException  {
        return doesURLExist(url, "GET", writeLog);
    }

    /**
     * In milliseconds, and applied only to connecting, not to reading.
     */
    public static final int CONNECTION_TIMEOUT = 4000; //4 sec
    public static final String COOKIES_HEADER = "Set-Cookie";

    public static List<String> getHeadersFromURL(URL url) throws IOException
    {
        List<String> cookiesHeader = null;
        // setFollowRedirects is static and affects every HttpURLConnection in the process. A 3xx
        // reply is therefore returned as is.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection httpURLConnection = ( HttpURLConnection )  url.openConnection();
        httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        try {
            // Reading the header fields sends the request. The result is null when the reply has
            // no Set-Cookie header.
            Map<String, List < String >> headerFields = httpURLConnection.getHeaderFields();
            if (headerFields != null) {
                cookiesHeader = headerFields.get(COOKIES_HEADER);
            }
        }catch (Exception ex ) {
            LogUtil.writeExceptionLog("doesURLExist Failure, check URL="
                    + url.toString(), ex);
        }
        httpURLConnection.disconnect();
        return cookiesHeader;
    }

    public static boolean doesURLExist(URL url, String requestMethod, boolean writeLog) throws IOException
    {
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection httpURLConnection = ( HttpURLConnection )  url.openConnection();
        httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        httpURLConnection.setRequestMethod(requestMethod);
        boolean returnValue = false;
        try {
            // SocketTimeoutException is a subclass of IOException, so it must be caught first; the
            // reverse order does not compile. Any status other than 200, including 204, 3xx and
            // 404, leaves false.
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                returnValue = true;
            }
        } catch (SocketTimeoutException e) {
            // timeout
            if (writeLog) {
                LogUtil.writeInfoLog("doesURLExist Timeout Failure, check URL="
                        + url.toString() + " " + e.getCause());
            }
        } catch (IOException e) {
            if (writeLog) {
                LogUtil.writeInfoLog("doesURLExist IO Failure, check URL="
                        + url.toString() + " " + e.getCause());
            }
        } catch (Exception ex ) {
            if (writeLog) {
                LogUtil.writeExceptionLog("doesURLExist Failure, check URL="
                        + url.toString(), ex);
            }
        }
        httpURLConnection.disconnect();

        return returnValue;
    }

    public static String getURLContent(URL url, boolean writeLog) throws IOException {

     HttpURLConnection.setFollowRedirects(false);
     HttpURLConnection httpURLConnection = ( HttpURLConnection )  url.openConnection();
     httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
     httpURLConnection.setRequestMethod("GET");

     StringBuilder lines = new StringBuilder();
     try {
         String line;
         InputStream is =  httpURLConnection.getInputStream();
         // The body is decoded as UTF-8 whatever charset the server declares.
         InputStreamReader isr = new InputStreamReader(is,"UTF-8");
         BufferedReader br = new BufferedReader(isr);
         try
         {
             while((line=br.readLine()) != null)
             {
                 // readLine drops line endings, so lines are joined with no separator. For
                 // example, "a\nb" becomes "ab".
                 lines.append(line);
             }
         } catch (IOException e) {
             e.printStackTrace();
             lines.setLength(0); // a partly read page is no page
         } finally {
             br.close();
         }
     } catch (SocketTimeoutException e) {
         // timeout
         if (writeLog) {
             LogUtil.writeInfoLog("getURLContent Timeout Failure, check URL="
                     + url.toString() + e.getCause());
         }
     } catch (IOException e) {
         if (writeLog) {
             LogUtil.writeInfoLog("getURLContent IO Failure, check URL="
                     + url.toString() + e.getCause());
         }
     } catch (Exception ex ) {
         if (writeLog) {
             LogUtil.writeExceptionLog("getURLContent Failure, check URL="
                     + url.toString(), ex);
         }
     }

     // Never null: any failure gives "", which callers test with isEmptyString.
     return lines.toString();

    }
}
