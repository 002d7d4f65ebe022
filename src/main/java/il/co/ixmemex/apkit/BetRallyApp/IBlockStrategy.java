package il.co.ixmemex.apkit.BetRallyApp;

import java.net.URL;

/**
 * Tells whether a site can not be reached from this device.
 */
public interface IBlockStrategy {
    boolean isBlocked(URL url);
}
