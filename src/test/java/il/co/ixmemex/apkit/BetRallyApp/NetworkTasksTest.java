/*
 * Runs the network tasks against local servers: the btag lookup that turns a JSON answer into a
 * site cookie, the copying of chosen Set-Cookie headers into the WebView's cookie store, and the
 * three block strategies. Per the base class, the background part of each task runs at once, so
 * its effects are checked right after execute.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class NetworkTasksTest extends AppTestBase {

    @Test
    public void bTagServiceAnswerBecomesCookie() {
        page("/btag", ok("{\"bTag\":\"B7\"}"));
        page("/none", ok("{\"other\":\"x\"}"));
        // An answer with no bTag field must set no cookie; an answer with one gives the cookie
        // named by the last argument, on the site's URL, its value.
        new BTagUpdateAsyncTask(app, base + "/none", site, "btCookie").execute();
        assertNull(cookies(site));
        new BTagUpdateAsyncTask(app, base + "/btag", site, "btCookie").execute();
        assertEquals("btCookie=B7", cookies(site));
    }

    @Test
    public void wantedSetCookieHeadersAreCopiedUnlessStored() throws IOException {
        // a raw answer: the JDK's HttpServer would send the header as Set-cookie
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = listener.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: want1=new\r\nSet-Cookie: want2=new\r\n"
                        + "Set-Cookie: other=new\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        }).start();
        String url = "http://127.0.0.1:" + listener.getLocalPort() + "/login";
        // want2 is already stored, so its new value must be ignored; "other" was not asked for, so
        // it must not be copied at all.
        CookieManager.getInstance().setCookie(url, "want2=old");
        new HTTPCookies().execute(url, "want1", "want2");
        String cookies = cookies(url);
        assertTrue(cookies, cookies.contains("want1=new") && cookies.contains("want2=old"));
        assertFalse(cookies, cookies.contains("want2=new") || cookies.contains("other"));
        listener.close();
    }

    @Test
    public void blockStrategiesAskTheirOwnPage() throws Exception {
        String version = base + "/page";
        // answers the path as sent: a slash sent as %2F names another page
        String dashboard = server(Map.of("/v2/Dashboard.aspx", exchange -> {
            // A context also catches longer paths, so checking the raw path means only this exact
            // path gets 200 and everything else gets 404.
            if (exchange.getRequestURI().getRawPath().equals("/v2/Dashboard.aspx")) {
                ok("1").handle(exchange);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        })) + "/page";
        String plain = server(Map.of("/page", ok("1"))) + "/page";
        // Each strategy is paired with the one URL it should find live: the site server answers
        // only the version page, the second server only the dashboard page, and the third only
        // /page.
        Object[][] cases = {{new VersionBlockStrategy(), version}, {new DashboardBlockStrategy(), dashboard},
                {new HttpBlockStrategy(), plain}};
        for (Object[] strategyAndLiveUrl : cases) {
            IBlockStrategy strategy = (IBlockStrategy) strategyAndLiveUrl[0];
            for (String url : new String[]{version, dashboard, plain}) {
                // Every other URL must count as blocked, so a strategy that asked for another
                // strategy's page would fail here.
                assertEquals(strategy + " " + url, !url.equals(strategyAndLiveUrl[1]), strategy.isBlocked(new URL(url)));
            }
        }
    }
}
