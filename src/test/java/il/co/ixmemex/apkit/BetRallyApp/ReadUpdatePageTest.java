/*
 * Serves an update page to SplashWrap through launch and checks what it does with the page:
 * storing the domain list, downloading and installing a newer APK, loading an end-of-life page,
 * and moving from a blocked working URL to the first live domain.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class ReadUpdatePageTest extends AppTestBase {

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps the files folder it saw first; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void updatePage(String body) {
        // Wraps the given elements in the Update root element.
        page("/update.xml", ok("<Update>" + body + "</Update>"));
    }

    @Test
    public void pageWithoutNewsOnlyStoresDomains() {
        // versionCode 11 with endOfLife 0 is expected to start nothing, unlike 12 below; the
        // domains must be kept in page order while the working URL still loads.
        updatePage("<Domains><url>http://b.example/</url><url>http://a.example/</url></Domains>"
                + "<versionCode>11</versionCode><endOfLife>0</endOfLife>");
        SplashWrap activity = launch().get();
        assertArrayEquals(new String[]{"http://b.example/", "http://a.example/"}, PreferencesHelper.getDomainList(app));
        assertEquals(site, browser(activity).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        page("/app.apk", ok("APK-BYTES"));
        updatePage("<versionCode>12</versionCode><latestVerURL>" + base + "/app.apk</latestVerURL>");
        SplashWrap activity = launch().get();
        // The APK is expected in the app's files folder under APP_APK_NAME, and the installer is
        // handed a FileProvider content URI rather than a file path.
        File apk = new File(app.getFilesDir(), ApkUpdateAsyncTask.APP_APK_NAME);
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.japan.sports.android.provider/files/unblocker.apk", install.getDataString());
    }

    @Test
    public void failedDownloadStartsNoInstall() {
        updatePage("<versionCode>12</versionCode><latestVerURL>" + base + "/missing.apk</latestVerURL>");
        // latestVerURL answers 404 here, so the download fails and no install activity is started.
        assertNull(shadowOf(launch().get()).getNextStartedActivity());
    }

    @Test
    public void endOfLifeLoadsItsPage() {
        updatePage("<endOfLife>1</endOfLife><endOfLifeURL>" + base + "/eol</endOfLifeURL>");
        assertEquals(base + "/eol", browser(launch().get()).getLastLoadedUrl());
    }

    @Test
    public void blockedSiteMovesToFirstLiveDomain() throws Exception {
        // Servers with no pages answer 404 to everything, so the working URL and the first domain
        // count as blocked. The site comes second in the list and base/second third, and the site
        // must win as the first live one.
        String blocked = server(Map.of()) + "/?app=BrandThreeApp#home";
        PreferencesHelper.setWorkingURL(app, blocked);
        PreferencesHelper.setDomainList(app, new String[]{server(Map.of()) + "/", site, base + "/second"});
        SplashWrap activity = launch().get();
        assertEquals(site, PreferencesHelper.getWorkingURL(app));
        assertEquals(site, browser(activity).getLastLoadedUrl());
    }
}
