/*
 * Checks what the logging side keeps and sends: LoggerService copying the site's remembered user
 * cookies into the settings, the JSON array built by the log formatter, and how the logcat reader
 * treats a buffer header line.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class LoggerServiceTest extends AppTestBase {

    @Test
    public void serviceKeepsSiteUserAndToken() {
        CookieManager.getInstance().setCookie(site, "remeberedUsername=joe");
        CookieManager.getInstance().setCookie(site, "remeberedToken=T0K");
        // onHandleIntent is called directly, so the copy runs on the test thread right after
        // create.
        Robolectric.buildService(LoggerService.class).create().get().onHandleIntent(new Intent());
        assertEquals("joe", PreferencesHelper.getUserName(app));
        assertEquals("T0K", PreferencesHelper.getUserToken(app));
    }

    @Test
    public void logLinesBecomeJsonArray() throws Exception {
        String id = PreferencesHelper.id(app); // made as the app starts
        // The empty line is expected to be dropped, and '#' is expected to be percent-encoded both
        // in the message and in the working URL, with Sid carrying the install id.
        JSONArray sent = new JSONArray(LogUtilKibana.getLogFormatStrategy().formattedString(Arrays.asList("", "a#b")));
        assertEquals(1, sent.length());
        JSONObject line = sent.getJSONObject(0);
        assertEquals("a%23b", line.getString("Errmsg"));
        assertEquals(site.replace("#", "%23"), line.getString("Url"));
        assertEquals(id, line.getString("Sid"));
        // An empty list must give null, not an empty array.
        assertNull(LogUtilKibana.getLogFormatStrategy().formattedString(List.of()));
    }

    @Test
    public void logcatHeaderIsNoLogTime() {
        // src/test/bin/logcat, first on the tests' PATH, prints only the header that heads a buffer's lines
        LogUtilKibana.setLastLogTime(null, "12-18 10:00:00.000");
        // The header comes back as the only line, and it must not move the stored last log time.
        assertEquals(List.of("--------- beginning of main"), LogUtilKibana.getLogs(app));
        assertEquals("12-18 10:00:00.000", LogUtilKibana.getLastLogTime(null));
    }
}
