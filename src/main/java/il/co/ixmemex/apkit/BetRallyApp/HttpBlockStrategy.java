/*
 * Reports a URL as blocked when a GET to it does not return HTTP 200; an exception while probing
 * counts as not blocked.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import java.net.URL;

public class HttpBlockStrategy implements IBlockStrategy {
    public boolean isBlocked(URL url)
    {
        boolean returnValue = false;
        try {
            returnValue = !(DetectConnection.doesURLExist(url));
        } catch (Exception ex) {

        }

        return returnValue;
    }
}
