/*
 * Hosts a full-screen activity that shows a bundled local HTML page while the site's start URL
 * loads in a second WebView, then switches to the site once its page starts or finishes loading.
 * The start URL comes from stored preferences, with the brand's landing URL as the fallback. A
 * background update-page task, run once from onStart, can then load a replacement URL, force a
 * different URL or start an APK update. Before each site load, tracking, auto-login and stored
 * credential cookies are written for that URL; after each finished page a login script may be
 * injected and a user ID is copied from cookies into preferences. The WebView clients send mail,
 * phone, SMS, map and tg links to other apps, append a configured query to same-host links, and
 * return file picks through onActivityResult.
 */
package il.co.ixmemex.apkit.BetRallyApp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

public class SplashWrap extends Activity {

    public static final String SESSION_COOKIE_ID = "sbtssid=";
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Site WebView, bound in onCreate; onPause and onResume check it for null before use.
     */
    WebView browserView;
    /**
     * Bound only by the first loadSplashScreen call when mSplashWebView is true, otherwise it
     * stays null, which showView and onPause tolerate.
     */
    WebView landingView;
    /**
     * Connection opened in onCreate and closed inside its own setup callback after the referrer
     * string is stored.
     */
    InstallReferrerClient mReferrerClient;

    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Callback from the legacy openFileChooser overloads; answered and cleared in onActivityResult
     * under FILECHOOSER_RESULTCODE.
     */
    private ValueCallback<Uri> mUploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Callback from onShowFileChooser; answered and cleared in onActivityResult under
     * REQUEST_SELECT_FILE.
     */
    public ValueCallback<Uri[]> mUploadMessages;


    boolean specialDebugVersion = true;
    /**
     * When false, loadSplashScreen never binds landingView, so the site view is the only one
     * shown.
     */
    private boolean mSplashWebView = true;

    BrandFalvorSettings mBrandsettings = new BrandFalvorSettings();

    /**
     * Set by getUserName when the brand's user cookie has a value; together with mShouldLogin it
     * gates login script injection and the session timeout check.
     */
    private boolean mCanLogin = false;
    /**
     * Holds the tryLogin flag of the most recent tryLoadOnlineURL call that got past the
     * connection check.
     */
    private boolean mShouldLogin = false;
    /**
     * True until forceUpgrade starts an APK task; the task's boolean result sets it again, and
     * while it is false forceUpgrade opens the URL in another app instead.
     */
    private boolean mCanInstallFromDisk = true;
    /**
     * Created during activity construction on the main thread, so the delayed view switches posted
     * from the page callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Starts as the brand landing URL; GetFirstURL and blocked-URL responses replace it, and the
     * same-host checks for query appending compare against it.
     */
    String mBaseUrl = mBrandsettings.getLandingPageURL();
    /**
     * Host of the first URL, set by GetFirstURL; handleError logs nothing while it is null.
     */
    String mUrlHost = null;
    ImageView splashImage;
    /**
     * Delay in milliseconds before switching to the site view; at 0 the switch runs as soon as the
     * handler reaches it.
     */
    int timeToShowLandingPage = 0;
    /**
     * Set after the first loadSplashScreen call, so the offline path in tryLoadOnlineURL does not
     * reload the local page.
     */
    boolean isLandingPageLoaded = false;
    DetectConnection detectConnection = new DetectConnection();
    
    /**
     * 0 before onCreate finishes setup, 1 once the splash is loading, 2 after the site view has
     * been shown; onResume reloads only when it is above 0.
     */
    int activityStatus= 0;
    
    /**
     * onStart runs on every restart of the activity; this flag limits the update task to the first
     * start.
     */
    boolean asyncRunOnce = false;

    /**
     * Set by forceNewUrl; from then on the page callbacks skip view switching, login injection and
     * cookie loading.
     */
    boolean overrideLoadingFlow = false;

    /**
     * Read from resources in onCreate; same-host links that lack it are reloaded with it appended.
     */
    private String mAppendQuery = null;

    // updatePage
    private ReadUpdatePage mTaskUpdate = null;
    private ApkUpdateAsyncTask mTaskApkUpdate = null;

    @Override
    public void onBackPressed() {

        // Goes back inside the site only when the site view has focus and history; otherwise
        // default back handling runs and finish() ends the activity.
        if (browserView.isFocused() && browserView.canGoBack()) {
            browserView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled pick or missing intent delivers null, which ends the WebView's pending file
        // input with no file.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;

            Uri result = null;

            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            // Cleared after answering so a later result cannot answer the same callback twice.
            mUploadMessage = null;
        }

        if (requestCode == REQUEST_SELECT_FILE) {
            if (null == mUploadMessages) return;

            // onShowFileChooser only launches a picker on Lollipop and later, so below that this
            // request code has nothing to answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mUploadMessages.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            }

            mUploadMessages = null;

        }
    }

    /**
     * Changes visibility only when it differs from the wanted state, switching between VISIBLE and
     * GONE; a null view is ignored.
     */
    private void showView(View wv, boolean show) {

        if (wv != null && show && wv.getVisibility() != WebView.VISIBLE) {
            wv.setVisibility(View.VISIBLE);
        } else if (wv != null && !show && wv.getVisibility() == WebView.VISIBLE) {
            wv.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the local landing page and hides the site; false does the reverse.
     */
    private void showView(boolean landing) {
        showView(landingView, landing);
        showView(browserView, !landing);
    }

    /**
     * Copies the update URL resource into preferences and reports whether one is configured;
     * onCreate passes the result to ReadUpdatePage.
     */
    private boolean getUpdatePage() {

        String updateURL = getResources().getString(R.string.update_url);

        if (PreferencesHelper.isEmptyString(updateURL)) {
            updateURL = getResources().getString(R.string.update_url);
        }

        if (PreferencesHelper.getUpdateURL(this) != updateURL) {
            PreferencesHelper.setUpdateURL(this, updateURL);
        }

        return !PreferencesHelper.isEmptyString(updateURL);
    }

    /**
     * The stored working URL wins; on first run the brand URL is stored as the working URL. Either
     * way mBaseUrl and mUrlHost are refreshed, so calling it only for those side effects is valid.
     */
    private String GetFirstURL() {
        String siteFirstURL = PreferencesHelper.getWorkingURL(this);
        if (PreferencesHelper.isEmptyString(siteFirstURL)) {
            siteFirstURL = mBaseUrl;
            PreferencesHelper.setWorkingURL(this, mBaseUrl);
        }

        mBaseUrl = siteFirstURL;

        mUrlHost = Uri.parse(siteFirstURL).getHost();

        return siteFirstURL;
    }

    /**
     * Enables cookies globally and for file URLs, and on Lollipop and later also allows
     * third-party cookies, which there is set per WebView.
     */
    private void getCookies(WebView wv) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.setAcceptCookie(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(wv, true);
        }        
    }

    /**
     * Logs only failures whose host equals the site host, so errors from third-party resources are
     * dropped; a null host never matches.
     */
    private void handleError(WebView view, int errorCode, String description, Uri uri) {
        if (mUrlHost != null && mUrlHost.equals(uri.getHost())) {
            String message = "WebView Error: " + description + ", errorCode:" + errorCode + " on url:" + uri.toString();
            LogUtil.writeErrorLog(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        mAppendQuery = getResources().getString(R.string.append_query);
        startLogService();

        // The referrer is fetched asynchronously; on OK the string is stored for setLoginCookies
        // to derive a tag from, and the connection is closed on every setup result.
        mReferrerClient = InstallReferrerClient.newBuilder(this).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        PreferencesHelper.setReferrer(SplashWrap.this, mReferrerClient.getInstallReferrer().getInstallReferrer());
                    } catch (RemoteException ex) {
                        LogUtil.writeExceptionLog("getInstallReferrer", ex);
                    }
                }
                mReferrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });

        LogUtil.writeInfoLogWithContext("Start -", this, "start");
        // Called for its side effects, so mBaseUrl and mUrlHost are set before the update task and
        // first load use them.
        GetFirstURL();
        getUpdatePage();

        // Installs ExceptionHandler as the default for all threads, handing it the handler that
        // was in place before.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

        // Must come before setContentView, which otherwise makes requestWindowFeature throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        mTaskUpdate = new ReadUpdatePage(SplashWrap.this, new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String response, boolean blockedURL, boolean newVersion, boolean tryLogin) {

                // Empty responses are ignored. A blocked URL becomes the new base and is loaded
                // with login; otherwise a response without a new version is forced in place of the
                // current page, and a new version starts an upgrade.
                if (!PreferencesHelper.isEmptyString(response)) {
                    if (blockedURL) {
                        mBaseUrl = response;
                        tryLoadOnlineURL(response, tryLogin);
                        LogUtil.writeDebugLog("Loaded new URL OnTaskCompleted " + response);
                    } else if (!newVersion) {
                        forceNewUrl(response);
                        LogUtil.writeDebugLog("Forced new URL OnTaskCompleted " + response);
                    } else if (newVersion) {
                        forceUpgrade(response);
                    }
                }
            }
        }, mBrandsettings.getBlockStrategy(), getUpdatePage());

        // Cookie policy and WebView settings are applied before the first load so that load
        // already uses them.
        browserView = findViewById(R.id.SplashWrap);
        getCookies(browserView);
        betterBrowserPerformance(browserView);        
        splashImage = null;
        activityStatus = 1;
        loadSplashScreen();
        
        // loadUrl returns before the page loads, so the clients installed by setListeners still
        // receive this load's callbacks.
        tryLoadOnlineURL(null, true);
        setListeners();

    }

    private void setListeners() {
        browserView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // The early switch happens only when the brand does not require a full load and
                // forceNewUrl has not taken over.
                if (!overrideLoadingFlow && mBrandsettings.DontWaitFullLoadBeforeSwitching()) {

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showView(false);
                            activityStatus = 2;
                        }
                    }, timeToShowLandingPage);
                }
            }

            public void onPageFinished(WebView view, String url) {
                // inject javascript:

                if (!overrideLoadingFlow) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showView(false);
                            activityStatus = 2;
                        }
                    }, timeToShowLandingPage);

                    // The login script runs only on the brand's login URL, when a user cookie was
                    // found and the load asked for login.
                    if (mCanLogin && mShouldLogin) {
                        if (mBrandsettings.isLoginURL(url)) {
                            String scriptStr = mBrandsettings.getLoginScript();
                            if (!PreferencesHelper.isEmptyString(scriptStr)) {
                                injectScriptFile(view, scriptStr);

                                LogUtil.writeDebugLog("login script executed");
                            }
                        }
                    }

                    loadCookies();
                }
            }

            // This variant, used on newer WebViews, is also called for subresource failures;
            // handleError's host filter decides what gets logged.
            @Override
            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

                super.onReceivedError(view, req, rerr);
                Uri uri = req.getUrl();
                handleError(view, rerr.getErrorCode(), rerr.getDescription().toString(), uri);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Uri uri = Uri.parse(failingUrl);
                handleError(view, errorCode, description, uri);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            // Returns true when the URL was handled here, either by another app or by reloading
            // with the query, and false to let the WebView load it. With query a=1, a same-host
            // link without it is reloaded through appendUri; the reloaded URL then contains a=1
            // and falls through to false, which ends the loop.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                if (url.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse(url));
                    startLinkActivity(mailIntent);
                } else if (url.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startLinkActivity(callIntent);
                } else if (url.startsWith("sms:") || url.startsWith("geo:0,0?q=") || url.startsWith("maps:") || url.startsWith("tg:")) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    startLinkActivity(smsIntent);
                } else if (!PreferencesHelper.isEmptyString(mAppendQuery) && !url.contains(mAppendQuery) && PreferencesHelper.isSameHost(url, mBaseUrl)){
                      view.loadUrl(PreferencesHelper.appendUri(url, mAppendQuery));
                } else {
                        return false;
                 }
                return true;
            }

            @Override
            @TargetApi(android.os.Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {

                // Same routing as the string variant, but the query is appended only to http and
                // https links.
                boolean retval = true;
                final Uri uri = request.getUrl();
                String urlString = uri.toString();


                if (urlString.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                    startLinkActivity(mailIntent);
                } else if (urlString.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startLinkActivity(callIntent);
                } else if (urlString.startsWith("sms:")
                        || urlString.startsWith("geo:0,0?q=")
                        || urlString.startsWith("maps:")
                        || urlString.startsWith("tg:")) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startLinkActivity(smsIntent);
                } else if ((urlString.startsWith("http:") || urlString.startsWith("https:")) && PreferencesHelper.isSameHost(urlString, mBaseUrl) && !PreferencesHelper.isEmptyString(mAppendQuery) && !urlString.contains(mAppendQuery)) {
                    String newURL = PreferencesHelper.appendUri(urlString, mAppendQuery).toString();
                    LogUtil.writeDebugLog("check this URL - " + newURL);
                    view.loadUrl(newURL);
                } else {
                    retval = false;
                }

                return retval;
            }
        });

        browserView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
            }

            // Popups get a fresh WebView added as a child of the current one and returned through
            // the transport message; without this the popup request would have no view to load
            // into.
            public boolean onCreateWindow(WebView view,
                                          boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(SplashWrap.this);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            // The openFileChooser overloads are not overrides; older WebViews call them by name.
            // The one-argument and three-argument forms accept only images, and the two-argument
            // form accepts any type.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                try {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                } catch (Exception ex) {
                    LogUtil.writeExceptionLog("openFileChooser", ex);
                }
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {

                try {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    startActivityForResult(
                            Intent.createChooser(i, "File Browser"),
                            FILECHOOSER_RESULTCODE);
                } catch (Exception ex) {
                    LogUtil.writeExceptionLog("openFileChooser", ex);
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                try {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                } catch (Exception ex) {
                    LogUtil.writeExceptionLog("openFileChooser", ex);
                }
            }

            //For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                try {
                    // An earlier pending callback is answered with null first, so it does not stay
                    // waiting once it is replaced.
                    if (mUploadMessages != null) {
                        mUploadMessages.onReceiveValue(null);
                        mUploadMessages = null;
                    }

                    mUploadMessages = filePathCallback;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = fileChooserParams.createIntent();
                        // With no app to handle the picker, the callback is dropped and false
                        // tells the WebView it will not be invoked.
                        try {
                            startActivityForResult(intent, REQUEST_SELECT_FILE);
                        } catch (ActivityNotFoundException e) {
                            mUploadMessages = null;
                            return false;
                        }
                    }

                    return true;
                } catch (Exception ex) {
                    LogUtil.writeExceptionLog("openFileChooser", ex);
                    return false;
                }

            }
        });
    }

    /**
     * The first call binds and loads the bundled page; later calls only keep the flag set.
     */
    private void loadSplashScreen() {
        if (!isLandingPageLoaded && mSplashWebView) {
            landingView = findViewById(R.id.LocalHTMLView);
            landingView.setVisibility(View.VISIBLE);
            betterBrowserPerformance(landingView);
            landingView.loadUrl("file:///android_asset/LandingPage.html");
        }

        isLandingPageLoaded = true;
    }

    /**
     * Turns on JavaScript, DOM storage, popups and zoom without on-screen controls, and allows
     * some insecure content on secure pages. Pages from file URLs keep file and universal access
     * off on Jelly Bean and later, and a hardware layer is used from KitKat on.
     */
    private void betterBrowserPerformance(WebView wv) {
        WebSettings settings = wv.getSettings();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(true);
        wv.setBackgroundColor(getResources().getColor(R.color.colorBackGround));

        try {
            // Only set before KitKat; from KitKat on the WebView manages its database location
            // itself.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                settings.setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
            }
        } catch (Exception ex) {
            LogUtil.writeInfoLog(ex.getMessage());
        }
    }

    // starts the app for a mail, phone, sms or map link; a device may have none
    private void startLinkActivity(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            LogUtil.writeExceptionLog("no app for " + intent.getData(), ex);
        }
    }

    /**
     * The first call starts ApkUpdateAsyncTask for the URL; while a task runs or after it reports
     * false, later calls open the URL in an external viewer. Returns false only if something
     * throws.
     */
    private boolean forceUpgrade(final String siteURL) {
        try {
            if (mCanInstallFromDisk) {
                mCanInstallFromDisk = false; // restored from the task result
                mTaskApkUpdate = new ApkUpdateAsyncTask(SplashWrap.this, new OnApkTaskCompleted() {

                    @Override
                    public void onTaskCompleted(boolean response) {
                        mCanInstallFromDisk = response;
                    }
                }, siteURL);
                mTaskApkUpdate.execute();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteURL));
                startActivity(intent);
            }

            return true;

        } catch (Exception ex) {
            LogUtil.writeExceptionLog("forceNewUrl issue", ex);
            return false;
        }
    }

    private boolean forceNewUrl(String siteURL) {
        try {
            // Set before loading so this load's page callbacks already skip the normal switching
            // and login steps.
            overrideLoadingFlow = true;
            browserView.loadUrl(siteURL);
            showView(false);
            return true;
        } catch (Exception ex) {
            LogUtil.writeExceptionLog("forceNewUrl issue", ex);
            return false;
        }
    }

    /**
     * Offline, it makes sure the splash is shown, shows a non-cancelable dialog offering data
     * roaming settings and returns false without loading. On returning from settings, onResume
     * retries only if the site view is still hidden.
     */
    private boolean tryLoadOnlineURL(String siteURL, boolean tryLogin) {
        boolean retval = false;

        if (!DetectConnection.checkInternetConnection(SplashWrap.this)) {
            loadSplashScreen();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(browserView.getContext(),
                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            // set dialog message
            alertDialogBuilder
                    .setMessage("No internet connection on your device. Would you like to enable it?")
                    .setTitle("No Internet Connection")
                    .setCancelable(false)
                    .setPositiveButton(" Enable Internet ",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent dialogIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    browserView.getContext().startActivity(dialogIntent);
                                }
                            });

            alertDialogBuilder.setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = alertDialogBuilder.create();

            alert.show();//showing the dialog
            return retval;
        }
        mShouldLogin = tryLogin;
        // A null or empty argument falls back to GetFirstURL, which also refreshes mBaseUrl and
        // mUrlHost.
        String s = PreferencesHelper.isEmptyString(siteURL) ? GetFirstURL() : siteURL;

        // getUserName also updates mCanLogin; with a stored user cookie the brand login URL is
        // loaded and the login time is recorded for isTooLongFromLastLogin.
        if (tryLogin && !PreferencesHelper.isEmptyString(getUserName(s))) {
            s = mBrandsettings.getLoginURL(s);
            PreferencesHelper.setLastLogin(this);
        }

        LogUtil.writeDebugLog("loadUrl, siteURL/login=" + mBrandsettings.getLoginURL(s));
        browserView.loadUrl(s);

        // Cookies are written for the URL actually loaded, which is the login URL when one was
        // chosen.
        setLoginCookies(s);


        retval = true;
        return retval;
    }


    /**
     * Returns the brand's user cookie for the URL; when no cookie name is configured it returns
     * null and leaves mCanLogin unchanged.
     */
    private String getUserName(String siteURL) {
        String userName = null;

        if (!PreferencesHelper.isEmptyString(mBrandsettings.getUserCookieName())) {
            userName = PreferencesHelper.getCookie(siteURL, mBrandsettings.getUserCookieName());

            if (!PreferencesHelper.isEmptyString(userName)) {
                mCanLogin = true;
            } else {
                mCanLogin = false;
            }

            LogUtil.writeDebugLog("getUserName:" + userName);
        }

        return userName;
    }

    private void setLoginCookies(String siteURL) {
    	
        // Set btag cookies
        String bTag = mBrandsettings.GetBTag();
        // Without a fixed brand tag, one is derived from the stored install referrer.
        if (bTag == null)
            bTag = mBrandsettings.GetBTagCookie(PreferencesHelper.getReferrer(this));
        
        if (bTag != null) {            
            CookieManager.getInstance().setCookie(siteURL, mBrandsettings.getBTagCookieName() + "=" + bTag);
            // For URL U and tag T, the first-request cookie holds the single-line Base64 of U with
            // btag=T appended through appendUri.
            String url64bit = Base64.encodeToString(PreferencesHelper.appendUri(siteURL, "btag=" + bTag).getBytes(), Base64.NO_WRAP);
            CookieManager.getInstance().setCookie(siteURL, mBrandsettings.getFirstRequestCookieName()+ "=" + url64bit);
        }
        	
        // Set auto-login cookie
        CookieManager.getInstance().setCookie(siteURL, mBrandsettings.getAutoLoginCookie());

        String userName = getUserName(siteURL);

        // With no user cookie on the site, the username and token saved in preferences are written
        // back as cookies.
        if (PreferencesHelper.isEmptyString(userName)) {

            userName = PreferencesHelper.getUserName(this);
            if (!PreferencesHelper.isEmptyString(userName)) {
                CookieManager.getInstance().setCookie(siteURL, mBrandsettings.getUserCookieName() + "=" + userName);
                CookieManager.getInstance().setCookie(siteURL, mBrandsettings.getPasswordCookieName() + "=" + PreferencesHelper.getUserToken(this));
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (browserView != null) {
            // pauseTimers affects all WebViews in the process, so the resumeTimers call in
            // onResume on browserView also resumes the landing view.
            browserView.pauseTimers();
        }

        if (landingView != null) {
            landingView.pauseTimers();
        }
    }

    /**
     * Applies only when login is possible and was requested; a negative stored time skips the
     * check. With a 30-minute timeout the limit is 1,800,000 ms, so a login 31 minutes ago returns
     * true.
     */
    private boolean isTooLongFromLastLogin() {
        if (mCanLogin && mShouldLogin) {
            long ticks = PreferencesHelper.getLastLogin(this);

            if (ticks >= 0) {
                long currentTicks = System.currentTimeMillis();
                long diff = currentTicks - ticks;
                long compare = mBrandsettings.getSessionTimeOut() * 60000;

                if (diff >= compare) {
                    return true;
                }
            }
        }

        return false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.writeDebugLog("onResume Started");

        if (browserView != null) {
            // Reloads with login if set-up is past the splash stage but the site is still hidden,
            // or if the session has timed out.
            if ((activityStatus > 0 && browserView.getVisibility() != View.VISIBLE) || isTooLongFromLastLogin()) {
                LogUtil.writeDebugLog("onResume reload browser");
                tryLoadOnlineURL(null, true);
            }
            browserView.resumeTimers();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.writeDebugLog("Activity onDestroy -");
    }

    @Override
    protected void onStop() {
        LogUtil.writeDebugLog("Activity OnStop -");
        super.onStop();
    }

    @Override
    protected void onStart() {
        LogUtil.writeDebugLog("Activity onStart -");
        super.onStart();
        if (!asyncRunOnce && mTaskUpdate != null) {
            mTaskUpdate.execute();
            asyncRunOnce = true;
        }
    }

    // Logger service
    private Intent mLoggerService = null;
    private AlarmManager mAlarmManager = null;
    private PendingIntent mSender = null;

    private void startLogService() {

        if (LogUtil.USE_SERVICE) {
            // Schedules LoggerService with a repeating wake-up alarm that first fires now and then
            // every 60 seconds.
            mLoggerService = new Intent(this, LoggerService.class);
            // start loggerservice
            mSender = PendingIntent.getService(this, 0, mLoggerService, 0);
            mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, 0);

            // repeat every 60 seconds
            long frequency = 60 * 1000;

            mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), frequency, mSender);
        }
    }

    private void stopLogService() {
        if (LogUtil.USE_SERVICE) {
            startService(mLoggerService);
        }
    }

    /**
     * The script is Base64-encoded so quotes or line breaks in it cannot break the string literal
     * in the javascript: URL; the page decodes it with atob and appends it as a script element to
     * the first head element.
     */
    private void injectScriptFile(WebView view, String injectJS) {
        try {
            byte[] buffer = injectJS.getBytes("UTF-8");
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            String url = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = window.atob('" + encoded + "');parent.appendChild(script)})()";

            view.loadUrl(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only when no user ID is stored, the Prefs cookie of the working URL is read and the part
     * before the first underscore is kept, so a value of 42_x stores 42. Cookies are then flushed
     * to persistent storage on newer versions.
     */
    public void loadCookies() {
        String userID = PreferencesHelper.getUserID(this);

        if (PreferencesHelper.isEmptyString(userID)) {
            // get the userID from cookie Prefs

            userID = PreferencesHelper.getCookieValue(PreferencesHelper.getWorkingURL(this), "Prefs", 2);

            if (!PreferencesHelper.isEmptyString(userID)) {
                String[] separated = userID.split("_");

                if (separated != null && separated.length > 0 && separated[0] != PreferencesHelper.getUserID(this)) {
                    PreferencesHelper.setUserID(this, separated[0]);
                }
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().flush();
        }
    }
}
