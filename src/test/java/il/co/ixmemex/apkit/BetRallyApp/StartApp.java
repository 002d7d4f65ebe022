package il.co.ixmemex.apkit.BetRallyApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start on this machine (see README): launches SplashWrap as Android does under Robolectric,
 * lets the update task that onStart runs finish, and prints what the screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SplashWrap activity = Robolectric.buildActivity(SplashWrap.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView landing = activity.findViewById(R.id.LocalHTMLView);
        WebView site = activity.findViewById(R.id.SplashWrap);
        String siteUrl = shadowOf(site).getLastLoadedUrl();
        System.out.println("splash view (LocalHTMLView): " + shadowOf(landing).getLastLoadedUrl());
        System.out.println("site view (SplashWrap):      " + siteUrl);
        System.out.println("site cookies:                " + CookieManager.getInstance().getCookie(siteUrl));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }
}
