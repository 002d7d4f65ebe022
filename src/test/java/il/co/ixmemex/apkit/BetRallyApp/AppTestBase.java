package il.co.ixmemex.apkit.BetRallyApp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the app under Robolectric against HTTP servers on 127.0.0.1 that stand in for the brand's sites.
 * AsyncTasks run their background part at once; their results arrive when the main looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private final List<HttpServer> servers = new ArrayList<>();
    Application app;
    String base;
    String site;

    static HttpHandler ok(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    // starts a server answering the given paths (404 elsewhere) and returns its base URL
    String server(Map<String, HttpHandler> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.forEach(server::createContext);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // adds a page to the site's server
    void page(String path, HttpHandler handler) {
        servers.get(0).createContext(path, handler);
    }

    @Before
    public void setUpSite() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        base = server(Map.of("/version.aspx", ok("1")));
        site = base + "/?app=BrandThreeApp#home";
        PreferencesHelper.setWorkingURL(app, site);
    }

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    // starts SplashWrap as Android does, with its update page on the test server
    ActivityController<SplashWrap> launch() {
        ActivityController<SplashWrap> controller = Robolectric.buildActivity(SplashWrap.class).create();
        PreferencesHelper.setUpdateURL(controller.get(), base + "/update.xml");
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView view(SplashWrap activity, int id) {
        return activity.findViewById(id);
    }

    static ShadowWebView browser(SplashWrap activity) {
        return shadowOf(view(activity, R.id.SplashWrap));
    }

    static String cookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
