/*
 * Shows HTML content in a WebView, taken from a bundled asset page, saved history or a URL string
 * resource, with JavaScript, storage, zoom and downloads set up in onCreate. Every navigation goes
 * through UrlWebViewClient.handleUrl, which sends special schemes to other apps, can send ordinary
 * URLs out of the app, and records lastUrl so that a later about:blank load can replay it.
 * ChromeClient answers geolocation prompts; when a runtime permission is needed it stores the
 * WebView's callback in pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult
 * answers and clears them. Lifecycle methods pass pause and resume on to the WebView and start or
 * stop cookie syncing, while page load events show and hide a refresh spinner on the menu.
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
import android.view.MenuInflater;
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
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html92018 extends MivorioActivity
{
	/**
	 * A single checker shared by every instance of this activity; isParentReachable queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState dereference it without a null check,
     * so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why animateRefresh and onPageFinished check it
     * before use.
     */
    MenuItem refreshItem;
    /**
     * -1 marks the app name id as not yet resolved; onCreate fills it in once.
     */
    int appNameResId = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrl no longer sends sms/smsto links to the SMS intent, and non-local URLs
     * are opened outside the WebView instead of being loaded in it.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted to onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load shows the spinner straight away.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is refused without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending location request while a dialog or the system permission request
     * is open. Only one request is kept, so a new prompt overwrites an earlier one.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        /**
         * Grants twice the estimated size and ignores the current and total usage; for example, an
         * estimate of 5 MB yields a 10 MB quota.
         */
        public void onExceededDatabaseQuota(java.lang.String url, java.lang.String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denies without retaining the decision, so the WebView asks again on the page's
                // next request.
                callback.invoke(origin, false, false);
                return;
            }

            // The page only gets the location once the app holds both location permissions
            if (ContextCompat.checkSelfPermission(Html92018.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                 && ContextCompat.checkSelfPermission(Html92018.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // retain is false, so the grant is not remembered and each later request repeats
                // this permission check.
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any dialog opens so that the dialog listeners and
            // onRequestPermissionsResult can answer this same request later.
            Html92018.this.pendingGeoCallback = callback;
            Html92018.this.pendingGeoOrigin = origin;

            // When neither permission needs a rationale (the first request, or after the user
            // chose not to be asked again), the system request is made directly; its answer
            // arrives in onRequestPermissionsResult with request code 1.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html92018.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html92018.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html92018.this, locationPermissions, 1);
                return;
            }

            String permissionRequestText = Html92018.this.getString(R.string.location_permission_request);

            // Negative refuses at once; positive starts the system request, whose outcome comes
            // back through onRequestPermissionsResult. Other button values are ignored.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Refusing here leaves the pending fields set; they are cleared only
                            // in onRequestPermissionsResult or overwritten by the next prompt.
                            Html92018.this.pendingGeoCallback.invoke(Html92018.this.pendingGeoOrigin, false, false);
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html92018.this, locationPermissions, 1);
                            break;
                    }
                }
            };

            // Dismissing the dialog with back or an outside tap counts as a refusal, so the
            // WebView callback still gets an answer.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Html92018.this.pendingGeoCallback.invoke(Html92018.this.pendingGeoOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html92018.this)
                    .setMessage(permissionRequestText)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener);
            builder.create().show();
        }
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html92018_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Back first steps through the WebView history; only on the first page does the key go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onResume() {
        super.onResume();

        // WebView.onResume and onPause are looked up by name, so a platform without them skips the
        // call instead of failing.
        invokeWebViewMethod("onResume");

        // Cookie syncing runs only while the activity is in the foreground; onPause stops it
        // again.
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * Does nothing before onCreate has set webView, and calls only a public no-argument method.
     * Any lookup or call failure is swallowed, so callers cannot tell whether it ran.
     */
    private void invokeWebViewMethod(String name) {
        if (webView == null) {
            return;
        }

        try {
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Do nothing if method does not exist or cannot be invoked
        }
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The field starts at -1 for each instance, so the name id is looked up on the first
        // onCreate.
        if (appNameResId == -1) {
            appNameResId = net.mivorio.dev341420.app419979.AppNames.getNameResId(this);
        }
        setToolbarTitle(R.string.Html92018_activity_title);
        // getInstance in onResume, onPause and onPageFinished needs this instance, and onCreate
        // runs before all of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        // Both clients are attached before any load starts, so the first page's events already
        // reach them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and the third-party cookie setting are applied only on API 21 and
        // above.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom stays available but the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type;
        // IntentUtils.openUrl is used only when no such app exists.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app can view the download, open the URL in a browser instead
                    net.mivorio.dev341420.app419979.IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        Intent launchIntent = getIntent();

        // getStringExtra returns null when the extra is missing, so the check below handles both
        // null and empty.
        String navigationPage = "";

        if (launchIntent != null) {
            navigationPage = launchIntent.getStringExtra("net.mivorio.dev341420.app419979.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String urlToLoad = "file:///android_asset/Html92018" + navigationPage;
            webView.loadUrl(urlToLoad);
        }
        else if (savedInstanceState != null) {
            // Restores the history written by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html92018_webview_content));
        }
        // The layout must contain contentAdLayout; the same placement is loaded again in
        // onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        net.mivorio.dev341420.app419979.AdLoader.loadAd(this, contentAdLayout, net.mivorio.dev341420.app419979.AdConfig.AdPlacement.CONTENT);
    }
    
    /**
     * Supplies the layout that onCreate searches for webView1 and contentAdLayout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a menu created while a page is already loading, after onPageStarted found no
        // refreshItem to animate.
        if (loading) animateRefresh();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh reloads the current page and is reported as handled; any other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Writes the WebView history into the bundle that onCreate restores when no navigation extra
     * is present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * Swaps the refresh icon for the indicator layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void animateRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
        }
    }

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The last URL handled, read when an about:blank load arrives so the earlier URL can be
         * replayed.
         */
        String lastUrl = "";

        /**
         * Returns true when the URL is consumed and the WebView stays put, and false to let the
         * WebView load it. Checks run in order: app URIs, then fixed schemes, then the external
         * branch, then the asset root and about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Mivorio URIs are always consumed, even when opening them fails; a failure only shows
            // a toast.
            if (net.mivorio.dev341420.app419979.UriUtils.isAppUri(uri)) {
                if (!net.mivorio.dev341420.app419979.IntentUtils.openAppUri(Html92018.this, uri)) {
                    Toast.makeText(getApplicationContext(), Html92018.this.getString(R.string.failed_to_open_url,
                        net.mivorio.dev341420.app419979.UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Known schemes are handed to other apps
            if ("tel".equals(scheme)) {
                // The tel URI is normalised before it is decorated; ACTION_DIAL opens the dialer
                // without placing a call.
                Uri intentUri = net.mivorio.dev341420.app419979.IntentFactory.decorateUri(net.mivorio.dev341420.app419979.UriUtils.normalizeTelUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = net.mivorio.dev341420.app419979.IntentFactory.decorateUri(uri, 5432);
                openUriWithIntent(intentUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri intentUri = net.mivorio.dev341420.app419979.IntentFactory.decorateUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri intentUri = net.mivorio.dev341420.app419979.IntentFactory.decorateUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri intentUri = net.mivorio.dev341420.app419979.IntentFactory.decorateUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = net.mivorio.dev341420.app419979.IntentFactory.decorateUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally) {
                // Open the URL outside the WebView, unless the WebView should load it itself
                Uri newUri = null;
                String redirectUrl = null;
                try {
                    // Local URIs stay in the WebView even in external mode.
                    if (net.mivorio.dev341420.app419979.UriUtils.isLocalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // The converted URL is opened outside the app; if no app can open it a toast
                    // is shown, but the URL is still consumed.
                    newUri = net.mivorio.dev341420.app419979.IntentFactory.toExternalUri(uri);
                    redirectUrl = newUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), redirectUrl);
                    } catch (ActivityNotFoundException e) {
                        // No app can open the URL
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = redirectUrl;
                    return true;
                }
                catch (Exception e) {
                    // Fail through
                    if (net.mivorio.dev341420.app419979.UriUtils.isLocalUri(uri)) {
                        // Every catch path shows a toast and ends by returning true, so a URL that
                        // failed here is never loaded in the WebView.
                        Toast.makeText(getApplicationContext(), Html92018.this.getString(R.string.failed_to_open_url,
                                net.mivorio.dev341420.app419979.UriUtils.getLocalDisplayName(net.mivorio.dev341420.app419979.UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), Html92018.this.getString(R.string.failed_to_open_url,
                                net.mivorio.dev341420.app419979.UriUtils.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = redirectUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), Html92018.this.getString(R.string.failed_to_open_url,
                                net.mivorio.dev341420.app419979.UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // The asset webkit root is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // An about:blank load replays the last URL: when that URL had one of the schemes
                // handled above, handleUrl runs on it again; otherwise the WebView loads it. For
                // example, a lastUrl of "tel:123" opens the dialer again.
                final Uri lastUri = Uri.parse(lastUrl);
                boolean continueProcessUrl = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    continueProcessUrl = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                         || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                         || "sms".equals(lastScheme) || "smsto".equals(lastScheme)
                    ;
                }

                if (continueProcessUrl) {
                    // The result of the nested call is ignored; about:blank is always consumed.
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URL is recorded and left to the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the attempt, so an about:blank replay sees it even when the launch
         * fails. Any exception shows a generic toast and returns false.
         */
        private boolean openUriWithIntent(Uri newUri, String scheme) {
            lastUrl = newUri.toString();
            try {
                Intent intent = net.mivorio.dev341420.app419979.IntentUtils.createSmsIntent(newUri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Records lastUrl first, like openUriWithIntent; a failureMessage of 0 suppresses the
         * toast. The shown callers ignore the return value.
         */
        private boolean launchIntent(String action, Uri uri, int failureMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureMessage != 0) {
                    Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Load errors are ignored, so the WebView shows its own error page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later pass a request object; its Uri goes through the same handleUrl as the
         * older String overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * A null or empty URL is consumed and nothing is loaded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Starts the spinner; if the menu is not built yet, onCreateOptionsMenu starts it later
         * based on loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            animateRefresh();
        }

        /**
         * Clears the spinner and flushes cookies to storage at once instead of waiting for the
         * periodic sync.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        net.mivorio.dev341420.app419979.AdLoader.loadAd(this, contentAdLayout, net.mivorio.dev341420.app419979.AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Used by both request calls; the order does not matter because every result is checked.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 1 with a pending request is handled here; all other results, including a code
        // 1 result after clearing, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean geolocationAllowed = true;

            // Location is allowed only if there are results and every permission was granted
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        geolocationAllowed = false;
                        break;
                    }
                }
            } else {
                // Permission request was cancelled
                geolocationAllowed = false;
            }

            // Answers the WebView and then clears the pending fields; for example, results
            // {GRANTED, DENIED} give false.
            pendingGeoCallback.invoke(pendingGeoOrigin, geolocationAllowed, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
