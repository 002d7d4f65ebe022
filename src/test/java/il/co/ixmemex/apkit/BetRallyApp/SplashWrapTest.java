/*
 * Drives SplashWrap through Robolectric and checks what it does from the outside: the landing
 * screen shown before the site, the no-connection dialog, cookies made from stored user data and
 * from the install referrer, link routing, load errors, file uploads, pop-ups, back handling, the
 * session timeout on resume, and the crash handler. Each test starts the activity with launch,
 * then calls the WebView's client callbacks by hand as a WebView would, and idles the main looper
 * where work may be posted. The test that replaces the default exception handler restores it in a
 * finally block.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class SplashWrapTest extends AppTestBase {

    @Test
    public void startShowsSplashThenSite() {
        SplashWrap activity = launch().get();
        WebView landing = view(activity, R.id.LocalHTMLView);
        // Launch puts the bundled landing page in LocalHTMLView and the working URL in the
        // SplashWrap view.
        assertEquals("file:///android_asset/LandingPage.html", shadowOf(landing).getLastLoadedUrl());
        assertEquals(site, browser(activity).getLastLoadedUrl());
        assertTrue(cookies(site).contains("isRememberMeChecked=true"));
        // The landing page must stay over the site until the site reports that it has finished
        // loading.
        assertEquals(View.VISIBLE, landing.getVisibility());

        // Robolectric's WebView loads nothing, so onPageFinished is called here by hand; idle then
        // runs anything it posted before visibility is checked.
        browser(activity).getWebViewClient().onPageFinished(view(activity, R.id.SplashWrap), site);
        idle();
        assertEquals(View.GONE, landing.getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.SplashWrap).getVisibility());
    }

    @Test
    public void noConnectionAsksToEnableItAndLoadsOnReturn() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back once the dialog has been checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, launch must load nothing and show the dialog instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashWrap> controller = launch();
        SplashWrap activity = controller.get();
        assertNull(browser(activity).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet Connection", shadowOf(dialog).getTitle());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // the user enables data in the settings and comes back to the app
        controller.pause().stop();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, going through restart, start and resume is expected to load the
        // site without a new launch.
        controller.restart().start().resume();
        assertEquals(site, browser(activity).getLastLoadedUrl());
    }

    @Test
    public void storedUserBecomesSiteCookies() {
        PreferencesHelper.setUserName(app, "joe");
        PreferencesHelper.setUserToken(app, "T0K");
        launch();
        assertEquals("joe", PreferencesHelper.getCookie(site, "remeberedUsername"));
        assertEquals("T0K", PreferencesHelper.getCookie(site, "remeberedToken"));
        // No referrer is stored, so no btag cookie must be made.
        assertNull(PreferencesHelper.getCookie(site, "btCookie_IncomeAccessBTAG"));
    }

    @Test
    public void referrerFromPlayStoreReachesTheNextStart() {
        // The store's referrer service takes three steps to set up: its package must be installed,
        // the service must match the bind action's intent filter, and binding must return the stub
        // below, whose override answers with the referrer bundle.
        ComponentName play = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo info = new PackageInfo();
        info.packageName = play.getPackageName();
        info.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(play, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "play_ref");
                return answer;
            }
        });

        // The cookies are cleared between the two starts, so the btag cookie checked afterwards is
        // one the second start made from the referrer stored by the first.
        launch();
        assertEquals("play_ref", PreferencesHelper.getReferrer(app));
        CookieManager.getInstance().removeAllCookies(null);
        launch();
        assertTrue(PreferencesHelper.getCookie(site, "btCookie_IncomeAccessBTAG").endsWith("play_ref"));
        // firstrequest holds the working URL in Base64, with the btag parameter added to the query
        // before the #home fragment.
        String first = new String(Base64.decode(PreferencesHelper.getCookie(site, "firstrequest"), Base64.NO_WRAP));
        assertTrue(first, first.startsWith(base + "/?app=BrandThreeApp&btag=") && first.endsWith("play_ref#home"));
    }

    @Test
    public void rememberedUserLogsInWithScript() {
        CookieManager.getInstance().setCookie(site, "remeberedUsername=joe");
        SplashWrap activity = launch().get();
        // A remembered user name makes launch open the login_panel fragment instead of home.
        String login = base + "/?app=BrandThreeApp#login_panel";
        assertEquals(login, browser(activity).getLastLoadedUrl());

        browser(activity).getWebViewClient().onPageFinished(view(activity, R.id.SplashWrap), login);
        // Once that page finishes, a javascript: URL is loaded into the same view to log in.
        assertTrue(browser(activity).getLastLoadedUrl().startsWith("javascript:"));
    }

    // the WebView calls the WebResourceRequest form from Android N on, the String form before
    private static boolean route(WebViewClient client, WebView webView, String url, boolean request) {
        // The proxy answers every method with the parsed Uri, so only getUrl gives a usable
        // answer.
        return request ? client.shouldOverrideUrlLoading(webView, (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url))) : client.shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void linksAreRouted() {
        SplashWrap activity = launch().get();
        WebView webView = view(activity, R.id.SplashWrap);
        WebViewClient client = browser(activity).getWebViewClient();
        // Each scheme must start an activity with this action and with the link as its data, and
        // must return true so the WebView does not load the link itself.
        String[][] intents = {{"mailto:a@b.c", Intent.ACTION_SENDTO}, {"tel:123", Intent.ACTION_DIAL},
                {"sms:123", Intent.ACTION_VIEW}};
        for (boolean request : new boolean[]{true, false}) {
            for (String[] link : intents) {
                assertTrue(route(client, webView, link[0], request));
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[1], started.getAction());
                assertEquals(link[0], started.getDataString());
            }
            // A same-host link without the app parameter is reloaded with app=BrandThreeApp added
            // before its fragment, and true stops the WebView's own load.
            assertTrue(route(client, webView, base + "/page?x=1#top", request));
            assertEquals(base + "/page?x=1&app=BrandThreeApp#top", browser(activity).getLastLoadedUrl());
            assertTrue(route(client, webView, base + "/page", request));
            assertEquals(base + "/page?app=BrandThreeApp", browser(activity).getLastLoadedUrl());
            // Links that already carry the parameter, and links to other hosts, return false and
            // are left to the WebView.
            assertFalse(route(client, webView, base + "/page?app=BrandThreeApp", request));
            assertFalse(route(client, webView, "https://other.example/page", request));
        }
        shadowOf(app).checkActivities(true); // a device with no app for the link
        for (boolean request : new boolean[]{true, false}) {
            // With no app to open it, the link must still count as handled, with no exception
            // reaching the caller.
            assertTrue(route(client, webView, "mailto:a@b.c", request));
        }
    }

    @Test
    public void loadErrorsOfTheSiteAreLogged() {
        SplashWrap activity = launch().get();
        WebViewClient client = browser(activity).getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. An error for about:blank must not be logged; an
        // error for the site must be logged under LogUtil.APP_NAME with a "WebView Error" prefix.
        client.onReceivedError(view(activity, R.id.SplashWrap), -2, "no host", "about:blank");
        client.onReceivedError(view(activity, R.id.SplashWrap), -2, "lost", site);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LogUtil.APP_NAME);
        assertTrue(logs.stream().anyMatch(log -> log.msg.contains("WebView Error: lost")));
        assertFalse(logs.stream().anyMatch(log -> log.msg.contains("no host")));
    }

    @Test
    public void uploadHandsChosenFileToPage() {
        SplashWrap activity = launch().get();
        List<Uri[]> chosen = new ArrayList<>();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
        // onShowFileChooser must accept the request and start the chooser intent for a result with
        // REQUEST_SELECT_FILE.
        boolean shown = browser(activity).getWebChromeClient().onShowFileChooser(view(activity, R.id.SplashWrap),
                chosen::add, new WebChromeClient.FileChooserParams() {
                    public Intent createIntent() {
                        return chooser;
                    }

                    public int getMode() {
                        return MODE_OPEN;
                    }

                    public String[] getAcceptTypes() {
                        return new String[0];
                    }

                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    public CharSequence getTitle() {
                        return null;
                    }

                    public String getFilenameHint() {
                        return null;
                    }
                });
        assertTrue(shown);
        assertEquals(SplashWrap.REQUEST_SELECT_FILE, shadowOf(activity).peekNextStartedActivityForResult().requestCode);

        // the device's WebView provider parses the chooser's answer; Robolectric has none
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        // The provider set here returns those statics, whose result parser gives back the data Uri
        // of the result intent (args[1]); the finally block clears the field so later WebViews do
        // not see it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        try {
            Uri file = Uri.parse("content://files/1");
            // A RESULT_OK carrying a data Uri must reach the page's callback as a one-element
            // array.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals(file, chosen.get(0)[0]);
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test
    public void popUpGetsNewWebView() {
        SplashWrap activity = launch().get();
        WebView webView = view(activity, R.id.SplashWrap);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(), 1, transport);
        // onCreateWindow must return true and fill the transport with a new WebView added as a
        // child of the main one.
        assertTrue(browser(activity).getWebChromeClient().onCreateWindow(webView, false, true, message));
        assertNotNull(transport.getWebView());
        assertSame(webView, transport.getWebView().getParent());
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() {
        SplashWrap activity = launch().get();
        WebView webView = view(activity, R.id.SplashWrap);
        // a tap focuses the WebView; Robolectric's WebView answers requestFocus with false, so View's own step runs
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        // setCanGoBack fixes what the shadow answers to canGoBack.
        browser(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, browser(activity).getGoBackInvocations());
        // With history, back steps the WebView back once and the activity stays open.
        assertFalse(activity.isFinishing());

        browser(activity).setCanGoBack(false);
        activity.onBackPressed();
        // Without history, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAfterSessionTimeoutReloads() {
        CookieManager.getInstance().setCookie(site, "remeberedUsername=joe");
        ActivityController<SplashWrap> controller = launch();
        ShadowWebView browser = browser(controller.get());
        browser.getWebViewClient().onPageFinished(view(controller.get(), R.id.SplashWrap), "about:blank");
        idle();
        controller.pause();
        view(controller.get(), R.id.SplashWrap).loadUrl("about:blank");
        // Right after launch the session is fresh, so resume must keep the page loaded while
        // paused.
        controller.resume();
        assertEquals("about:blank", browser.getLastLoadedUrl());

        // The key is the one PreferencesHelper stores the last login under. Setting it 16 minutes
        // back (16 * 60000 = 960000 ms) must count as a timed-out session, and commit writes it
        // before resume reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("lastLogin", System.currentTimeMillis() - 16 * 60000).commit();
        controller.pause().resume();
        // A timed-out resume reopens the login panel.
        assertEquals(base + "/?app=BrandThreeApp#login_panel", browser.getLastLoadedUrl());
    }

    @Test
    public void userIdIsTakenFromPrefsCookie() {
        // This Prefs value has only two fields, so field 2 is absent and no user id is stored.
        CookieManager.getInstance().setCookie(site, "Prefs=en|2");
        SplashWrap activity = launch().get();
        WebViewClient client = browser(activity).getWebViewClient();
        client.onPageFinished(view(activity, R.id.SplashWrap), site);
        assertNull(PreferencesHelper.getUserID(app));

        // With field 2 present as 4711_x, the stored user id is expected to be 4711.
        CookieManager.getInstance().setCookie(site, "Prefs=en|2|4711_x|0");
        client.onPageFinished(view(activity, R.id.SplashWrap), site);
        assertEquals("4711", PreferencesHelper.getUserID(app));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is made the default before launch, which is expected to wrap it as
        // the previous handler of an ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            launch();
            RuntimeException crash = new RuntimeException("boom");
            // Calling the new default handler directly must log the crash and pass the same
            // Throwable on to the recording handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            assertTrue(ShadowLog.getLogsForTag(LogUtil.APP_NAME).stream().anyMatch(log -> log.msg.contains("boom")));
        } finally {
            // Puts back the JVM-wide default handler so that later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
