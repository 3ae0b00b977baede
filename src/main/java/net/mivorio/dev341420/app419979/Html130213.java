/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether the WebView loads a URL
 * or another app handles it through an Intent. ChromeClient answers storage quota and geolocation
 * prompts. A geolocation prompt that needs runtime permission is parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it. NavigationClient records each navigation
 * it decides in lastUrl, so a later about:blank request can replay it. The lifecycle methods pause
 * and resume the WebView, start and stop cookie syncing, and save its state. The refresh menu item
 * shows a spinner while the loading flag is true.
 */
package net.mivorio.dev341420.app419979;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html130213 extends MivorioActivity {

    /**
     * Requested together with request code 1. The prompt is allowed straight away only when both
     * permissions are already granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable reads
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Resolved once in onCreate from AppNames.
     */
    int appNameResId = -1;

    /**
     * Null until onCreateOptionsMenu runs, and a page can start loading before then, so every use
     * checks for null.
     */
    MenuItem refreshMenuItem;

    WebView webView;

    private int previousState =  -1;

    /**
     * When true, handleUrlLoading passes non-local URLs to other apps instead of loading them, and
     * sms links go through that path instead of the SMS intent.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to show the
     * spinner if the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling; while
     * false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the pending geolocation prompt while the permission dialog is open, because the answer
     * only arrives later in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current and total quotas; e.g. an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: allow at once if both permissions are held, ask for them (first
            // explaining why, if needed), or deny when geolocation is off.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html130213.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html130213.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument, false, means WebView does not remember the decision, so
                    // the page is asked about again on its next request.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, since both answers are delivered
                    // asynchronously and need the origin and callback.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Android returns true here after an earlier denial, so the user first sees an
                    // explanation before the system permission dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html130213.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html130213.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the pending callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html130213.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Cancelling the dialog by back press or outside touch counts as a denial,
                        // so the page still gets an answer.
                        DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html130213.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelClickListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html130213.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is switched off for this screen, so the origin is refused without
                // any permission check.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class NavigationClient extends android.webkit.WebViewClient {

        /**
         * The last URL this client decided on; the about:blank branch of handleUrlLoading reads it
         * to replay that navigation.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        // the following is deprecated in favor of shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Null or empty URLs are never loaded: they are recorded as lastUrl and blocked by
            // returning true.
            if (urlString != null && !urlString.equals("")) {
                Uri url = Uri.parse(urlString);
                return handleUrlLoading(view, url);
            } else {
                lastUrl = urlString;
                return true;
            }
        }

        /**
         * API 24+ overload; both overloads funnel into handleUrlLoading, so the routing rules are
         * the same on every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return handleUrlLoading(view, url);
        }

        /**
         * Returning true keeps the WebView from loading the URL and false lets it load. Order
         * matters: app URIs are checked first, then fixed schemes, then the openExternally
         * branch. Every branch that decides a navigation records lastUrl for the about:blank
         * replay below.
         */
        private boolean handleUrlLoading(WebView view, Uri url) {
            final String scheme = url.getScheme();
            final String urlString = url.toString();

            // App URIs are opened inside the app through IntentUtils; the navigation is always
            // consumed, and a toast appears if opening fails.
            if (UriUtils.isAppUri(url)) {
                if (!IntentUtils.openAppUri(Html130213.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is normalized before decoration, and ACTION_DIAL shows the number in
                // the dialer without placing the call.
                Uri telephoneUri = IntentFactory.decorateUri(UriUtils.normalizeTelUri(url), 5432);
                launchIntent(android.content.Intent.ACTION_DIAL, telephoneUri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.decorateUri(url, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailtoUri = IntentFactory.decorateUri(url, 5418);
                launchIntent(android.content.Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.decorateUri(url, 5418);
                launchIntent(android.content.Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.decorateUri(url, 5432);
                launchIntent(android.content.Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.decorateUri(url, 5383);
                launchIntent(android.content.Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri uri = null;
                String uriString = null;
                try {
                    if (UriUtils.isLocalUri(url)) {
                        lastUrl = urlString;
                        return false;
                    }
                    uri = IntentFactory.toExternalUri(url);

                    uriString = uri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), uriString);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                } catch (Exception e) {
                }

                // Picks the toast text: a local display name, the converted URI, or the original
                // URL, depending on how far the attempt got.
                if (UriUtils.isLocalUri(url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getLocalDisplayName(UriUtils.getDisplayString(url))), Toast.LENGTH_SHORT).show();
                } else if (uri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            } else {
                // Without openExternally, ordinary URLs are loaded by the WebView itself and only
                // two special URLs are treated differently.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    // Leave this URL to the WebView itself.
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Suppress loading the blank page and re-attempt the last navigation request instead
                    Uri uri = Uri.parse(lastUrl);
                    // Uri.parse does not return null for a string, so handleAgain becomes true
                    // here and the scheme test below decides it.
                    boolean handleAgain = uri != null;
                    if (handleAgain) {
                        String lastScheme = uri.getScheme();
                        // Only schemes that this client turns into intents are replayed through
                        // handleUrlLoading; e.g. if lastUrl is "tel:123", an about:blank request
                        // opens the dialer again.
                        handleAgain = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (handleAgain) {
                        handleUrlLoading(view, uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Recorded so a later about:blank request can go back to this page.
                    this.lastUrl = urlString;
                    return false;
                }
            }
        }

        /**
         * A missing handler app makes startActivity throw; the catch turns that, or any other
         * exception, into a false result.
         */
        private boolean launchIntent(final String action, final Uri uri, final int failureMessage) {
            // lastUrl is set before launching, so it is recorded even when the launch fails. A
            // failureMessage of 0 suppresses the toast.
            this.lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (failureMessage != 0) {
                    Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The SMS intent is built by IntentUtils from both the URI and its scheme, so sms and
         * smsto links can produce different intents.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent i = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Unlike launchIntent, this always shows a toast on failure.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view removes the spinner set by startRefreshing and puts back
            // the item's normal icon.
            loading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
            }

            // Writes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // loading is set before the spinner is started, so a menu built later in
            // onCreateOptionsMenu still shows it.
            loading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through to the default handling, so nothing is intercepted.
            return super.shouldInterceptRequest(view, url);
        }
    }


    // Calls a WebView lifecycle method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Does nothing while webView is unset. Each reflection failure is swallowed, so a method
        // missing on this platform version is skipped without an error.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Replaces the refresh item's icon with the refresh_indicator layout until onPageFinished
     * clears it.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_indicator);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type below label this screen for the base class's analytics.
        return getString(R.string.Html130213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below need the webview_main layout supplied by this class's
        // setContentView() override.
        super.onCreate(savedInstanceState);

        // -1 marks the app name id as not yet resolved, so it is looked up once.
        if (this.appNameResId == -1) {
            this.appNameResId = AppNames.getNameResId(this);
        }

        setToolbarTitle(R.string.Html130213_activity_title);

        // Must run before any CookieSyncManager.getInstance() call in onPageFinished, onPause or
        // onResume; getInstance throws if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any loadUrl call, so the very first navigation is
        // already routed through NavigationClient.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory under its package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The built-in pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) hides
        // the on-screen buttons either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false); // hide the ugly zoom controls
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are offered to an app that can view the MIME type; when none exists, the URL
        // is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Page source, in priority order: the navigation extra, then saved WebView state, then the
        // default URL from a string resource.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the null check below
            // handles.
            page = intent.getStringExtra("net.mivorio.dev341420.app419979.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html130213" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restores WebView history saved by onSaveInstanceState, only when no explicit page
            // was requested.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html130213_webview_content));
        }

        // Places a content ad in contentAdLayout, which the webview_main layout must contain.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a page started loading before the menu existed, onPageStarted found no item, so the
        // spinner is shown here instead.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the base class signals a delayed ad load.
        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is no earlier page does the key
        // get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads the current page and is reported as handled even when there is no
        // webView.
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView by reflection and stops cookie syncing while the activity is in the
        // background; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result array, e.g. from an interrupted request, counts as denied; [GRANTED,
            // DENIED] also gives false.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, allGranted, false);
            // Cleared after answering, so the same prompt callback is not invoked a second time.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the webView1 and contentAdLayout views looked up in onCreate.
        setContentView(R.layout.webview_main);
    }
}
