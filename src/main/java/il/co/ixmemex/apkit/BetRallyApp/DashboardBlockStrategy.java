/*
 * Reports a site as blocked when its "v2/Dashboard.aspx" page does not answer HTTP 200. The page
 * is built on the same scheme and authority as the site. An error while building or probing is
 * logged and counts as not blocked.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.net.Uri;

import java.net.URL;

public class DashboardBlockStrategy implements IBlockStrategy {
    public boolean isBlocked(URL url)
    {
        boolean returnValue = false;
        String dashboardPath = "v2/Dashboard.aspx";
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(url.getProtocol())
                .encodedAuthority(url.getAuthority())
                .appendEncodedPath(dashboardPath);
        try {
            URL newURL = new URL(builder.build().toString());
            returnValue = !(DetectConnection.doesURLExist(newURL));
        } catch (Exception ex) {
            LogUtil.writeExceptionLog("Failure, DashboardBlockStrategy URL=" + url.toString(), ex);
        }

        return returnValue;
    }
}
