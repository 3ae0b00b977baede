/*
 * Shows bundled HTML content in a single WebView: a page named by an intent extra under the asset
 * folder, saved WebView state, or a URL from a string resource, in that order of preference.
 * onCreate configures the WebView and installs two inner clients. The chrome client answers
 * storage-quota and geolocation prompts, parking a geolocation callback in shared fields until
 * onRequestPermissionsResult completes it. The view client routes each navigation by scheme either
 * to other apps or back into the WebView. The loading flag and refreshItem connect page events to
 * the toolbar refresh spinner, whichever of page start or menu creation happens first.
 */
package net.mivorio.dev341420.app419979;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Html92017 extends net.mivorio.dev341420.app419979.MivorioActivity {

	/**
	 * -1 means the name has not been looked up yet; onCreate fills it once per instance.
	 */
	int appNameResId = -1;
	WebView webView;
	MenuItem refreshItem;

	private int placeholder = -1;
	/**
	 * When true, handleUrl sends non-local links to other apps and lets sms/smsto links fall
	 * through to that external handling instead of the SMS intent path.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt
	 * handler; while false, every geolocation prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Matched in onRequestPermissionsResult so that only this activity's location request is
	 * answered there and any other request goes to the superclass.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Holds the WebView's geolocation prompt across the asynchronous permission request;
	 * onRequestPermissionsResult answers it and then clears both this field and pendingOrigin.
	 */
	private android.webkit.GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection; lookup, access and
	 * invocation failures are all swallowed, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				final java.lang.reflect.Method m =
					WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e) {
				// Ignore
			}
			catch (IllegalAccessException e) {
				// Ignore
			}
			catch (java.lang.reflect.InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/**
	 * Swaps the refresh item's view for the spinner layout; this does nothing before the menu
	 * exists, which is why onCreateOptionsMenu reapplies it when a load is already under way.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html92017_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	public void onCreate(android.os.Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The app name id is looked up only once per instance.
		if (appNameResId == -1) {
			appNameResId = AppNames.getNameResId(this);
		}

		setToolbarTitle(R.string.Html92017_activity_title);

		// The sync manager instance must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		android.webkit.CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new AppWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package "a.b" gives
		// "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + this.getPackageName()
				+ "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// From API 21, allow mixed HTTPS/HTTP content in compatibility mode
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(
					webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(
					android.webkit.WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		webView.setDownloadListener(new android.webkit.DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Sends an intent (Action.VIEW) containing the
				// download url and MIME type; falls back to opening
				// the url if no app handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra returns null when the extra is absent, hence the null check below as well
		// as the empty check.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("net.mivorio.dev341420.app419979.NAVIGATION_PAGE");
		}

		if ((navigationPage != null) && !navigationPage.equals("")) {
			String navigatePage = "file:///android_asset/Html92017" + navigationPage;
			webView.loadUrl(navigatePage);
		}
		else {
			// Saved state is used only when no navigation extra is given; an extra always wins
			// over restored history.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(
						getString(R.string.Html92017_webview_content));
			}
		}

		// The same placement is loaded again by onDelayedAdLoad.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The load started in onCreate may already be running when the menu is built, so the
		// loading flag decides whether the spinner shows immediately.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first; only when there is no earlier page does
		// the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// The event counts as consumed even when webView is null.
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// A result is handled here only while a prompt is pending; anything else goes to the
		// superclass.
		if (requestCode == LOCATION_PERMISSION_REQUEST_CODE
				&& pendingLocationCallback != null && pendingOrigin != null) {
			// Granted only if every requested permission was granted
			boolean granted = false;
			// An empty result array, as from an interrupted request, counts as denied; results
			// [GRANTED, DENIED] also give false.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The final false asks the WebView not to remember the decision, so the origin is
			// prompted again later.
			pendingLocationCallback.invoke(pendingOrigin, granted, false);
			pendingLocationCallback = null;
			pendingOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so back history survives recreation.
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	private final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final android.webkit.GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Geolocation is disabled
				callback.invoke(origin, false, false);
				return;
			}
			// Access is granted at once only when both fine and coarse location are already held.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(
					Html92017.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(
							Html92017.this,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before asking because the answer arrives later in onRequestPermissionsResult
			// or in the dialog listeners below.
			pendingLocationCallback = callback;
			pendingOrigin = origin;

			if (!ActivityCompat.shouldShowRequestPermissionRationale(
						Html92017.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(
						Html92017.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// No rationale needed – go straight to the system prompt
				ActivityCompat.requestPermissions(Html92017.this,
						locationPermissions,
						LOCATION_PERMISSION_REQUEST_CODE);
				return;
			}

			// Reached only when at least one permission needs a rationale; OK then starts the
			// system request, while Cancel or dismissing the dialog denies the origin directly.
			String message = getString(R.string.location_permission_request);
			android.content.DialogInterface.OnClickListener locationListener =
					new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(
						android.content.DialogInterface dialog,
						int which) {
					switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Html92017.this,
									locationPermissions,
									LOCATION_PERMISSION_REQUEST_CODE);
							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							pendingLocationCallback.invoke(
									pendingOrigin, false, false);
							break;
					}
				}
			};
			android.content.DialogInterface.OnCancelListener cancelListener =
					new android.content.DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(android.content.DialogInterface dialog) {
					// Dismissing the dialog by back or an outside tap denies the origin, just as
					// the negative button does.
					pendingLocationCallback.invoke(pendingOrigin, false, false);
				}
			};
			new android.support.v7.app.AlertDialog.Builder(Html92017.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, locationListener)
				.setNegativeButton(android.R.string.cancel, locationListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}
	}

	/**
	 * lastUrl records the most recent URL this client handled or loaded; the about:blank branch of
	 * handleUrl uses it to re-handle or reload that URL.
	 */
	private final class AppWebViewClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * On API 24 and later the request-based overload feeds the same handleUrl path as the
		 * string overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed rather than loaded.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Checks run in a fixed order: app URIs, tel, sms/smsto (only when not opening
		 * externally), mailto, geo, market, vnd.youtube, then either external mode or the in-view
		 * rules. A true result means the WebView must not load the URL itself.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			boolean result = false;

			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Html92017.this, uri)) {
					Toast
						.makeText(getApplicationContext(), getString(
								R.string.failed_to_open_url,
								UriUtils.getDisplayString(uri)),
							Toast.LENGTH_SHORT)
						.show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Telephone links are normalized first and then opened with the dial action, so the
			// user still confirms the call.
			if ("tel".equals(scheme)) {
				Uri actionUri = IntentFactory.decorateUri(
						UriUtils.normalizeTelUri(uri), 5432);
				launchAction(Intent.ACTION_DIAL,
						actionUri,
						R.string.dialer_not_available);
				return true;
			}

			if (!Html92017.this.openExternally) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					Uri actionUri = IntentFactory.decorateUri(uri, 5432);
					launchIntentUri(actionUri, scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				Uri actionUri = IntentFactory.decorateUri(uri, 5418);
				launchAction(Intent.ACTION_VIEW,
						actionUri,
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				Uri actionUri = IntentFactory.decorateUri(uri, 5418);
				launchAction(Intent.ACTION_VIEW,
						actionUri,
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				Uri actionUri = IntentFactory.decorateUri(uri, 5432);
				launchAction(Intent.ACTION_VIEW,
						actionUri,
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				Uri actionUri = IntentFactory.decorateUri(uri, 5383);
				launchAction(Intent.ACTION_VIEW,
						actionUri,
						R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode only local URIs stay in the WebView; anything else is converted and
			// handed to another app, and any failure ends in a toast while the navigation is still
			// consumed.
			if (Html92017.this.openExternally) {
				Uri userUri = null;
				String userUrl = null;
				try {
					if (UriUtils.isLocalUri(uri)) {
						// Let the WebView load it itself
						lastUrl = uriString;
						return false;
					}
					userUri = IntentFactory.toExternalUri(uri);
					userUrl = userUri.toString();
					try {
						IntentUtils.openUrl(
								view.getContext(),
								userUrl);
					}
					catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								net.mivorio.dev341420.app419979.R.string
								.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = userUrl;
					return true;
				}
				catch (Exception e) {
					// The toast names the most specific form known: the local display name for
					// local URIs, the converted URI if conversion had succeeded, otherwise the
					// original URI.
					if (UriUtils.isLocalUri(uri)) {
						Toast
							.makeText(getApplicationContext(), getString(
									R.string.failed_to_open_url,
									UriUtils.getLocalDisplayName(UriUtils.getDisplayString(uri))),
								Toast.LENGTH_SHORT)
							.show();
						lastUrl = uriString;
					}
					else if (userUri != null) {
						Toast
							.makeText(getApplicationContext(), getString(
									R.string.failed_to_open_url,
									UriUtils.getDisplayString(userUri)),
								Toast.LENGTH_SHORT)
							.show();
						lastUrl = userUrl;
					}
					else {
						Toast
							.makeText(getApplicationContext(), getString(
									R.string.failed_to_open_url,
									UriUtils.getDisplayString(uri)),
								Toast.LENGTH_SHORT)
							.show();
						lastUrl = uriString;
					}
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(uriString)) {
				result = false;
			}
			else if ("about:blank".equalsIgnoreCase(uriString)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean redirect = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)) {
						redirect = true;
					}
				}
				if (redirect) {
					handleUrl(view, lastUri);
					result = true;
				}
				else {
					view.loadUrl(lastUrl);
					result = true;
				}
			}
			else {
				// Any other URL loads in the WebView and becomes the new lastUrl.
				result = false;
				lastUrl = uriString;
			}

			return result;
		}

		/**
		 * lastUrl is recorded before the attempt, so a failed launch is still remembered; any
		 * exception is caught, and an errorMessage of 0 suppresses the toast.
		 */
		private boolean launchAction(String action,
				Uri intentUri,
				int errorMessage) {
			lastUrl = intentUri.toString();
			try {
				Intent i = new Intent(action, intentUri);
				startActivity(i);
				return true;
			}
			catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(),
							errorMessage,
							Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

            /**
             * Works like launchAction with an SMS intent, but the toast is always shown on
             * failure.
             */
            private boolean launchIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// Falls through to the error toast
			}
			Toast.makeText(getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag and removes the spinner, then flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			android.webkit.CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the indicator so that a menu created afterwards still shows
			// the spinner.
			loading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view,
			int errorCode,
			String failingUrl,
			String description) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(
						WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}
}
