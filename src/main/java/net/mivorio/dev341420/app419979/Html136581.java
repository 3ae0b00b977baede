/*
 * An activity that hosts a WebView, loads bundled HTML from the app's assets or from a URL held in
 * a string resource, and keeps that content inside the app while handing other URI schemes to
 * outside apps through intents. WebPageClient decides per link whether the WebView loads it or an
 * intent is launched, and records the last routed URL in currentUrl so later about:blank requests
 * can be resolved against it. ChromeClient answers page geolocation prompts, parking the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or a dialog
 * button answers it. The loading flag and refreshItem tie page start and finish events to the
 * refresh indicator in the menu, and the lifecycle methods pause, resume, save and restore the
 * WebView and cookie syncing.
 */
package net.mivorio.dev341420.app419979;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html136581 extends MivorioActivity {
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult grants the page
	 * access only if every returned result is granted.
	 */
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	WebView webView = null;
	MenuItem refreshItem = null;
	/**
	 * -1 marks the name resource as not yet resolved, so onCreate looks it up only once per
	 * instance.
	 */
	int appNameResId = -1;
	private int lastState = -1;
	/**
	 * While false, sms and smsto links go to launchUriIntent and the external-links branch of
	 * handleUrl is skipped, so ordinary web links load in the WebView.
	 */
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the indicator.
	 */
	private boolean loading = false;
	/**
	 * While false, the WebView setting stays off and every page geolocation prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's pending geolocation answer while a permission request or rationale
	 * dialog is outstanding; onRequestPermissionsResult invokes and clears it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final class WebPageClient extends WebViewClient {
		/**
		 * Last URL this client routed or let load; about:blank requests are resolved against it.
		 */
		String currentUrl = "";

		/**
		 * Returns true when the link is consumed here and the WebView must not load it, false to
		 * let the WebView load it. Branch order matters: app URIs first, then the fixed schemes,
		 * so tel, mailto, geo and the others keep their own intents even when externalLinks is on.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			//
			// App URI - try to open
			//
			if (UriUtils.isAppUri(uri)) {
				// A failed open is still consumed (true) and recorded; the WebView never falls
				// back to loading the app URI.
				boolean uriOpened = IntentUtils.openAppUri(Html136581.this, uri);
				if (uriOpened == false) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			}
			//
			// Phone call
			//
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call; the URI is normalized before it is decorated.
				startIntentForUri(
					Intent.ACTION_DIAL,
					IntentFactory.decorateUri(UriUtils.normalizeTelUri(uri), 5432),
					R.string.dialer_not_available
				);
				return true;
			}
			//
			// SMS
			//
			else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The result of launchUriIntent is ignored, so this branch returns true whether or
				// not an app was found.
				launchUriIntent(IntentFactory.decorateUri(uri, 5432), scheme);
				return true;
			}
			//
			// E-mail
			//
			else if ("mailto".equals(scheme)) {
				startIntentForUri(
					Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5418),
					R.string.no_email_clients_configured
				);
				return true;
			}
			//
			// GeoLocation URI
			//
			else if ("geo".equals(scheme)) {
				startIntentForUri(
					Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5418),
					R.string.no_app_found_to_open_map_location
				);
				return true;
			}
			//
			// Market URI
			//
			else if ("market".equals(scheme)) {
				startIntentForUri(
					Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5432),
					R.string.no_app_found_to_open_market_link
				);
				return true;
			}
			//
			// YouTube URI
			//
			else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(
					Intent.ACTION_VIEW,
					IntentFactory.decorateUri(uri, 5383),
					R.string.no_app_found_to_open_url
				);
				return true;
			}
			//
			// Handle links outside of the WebView
			//
			else if (externalLinks) {
				boolean handled = false;
				Uri webUri = null;
				try {
					//
					// Direct links override the external links setting
					//
					if (UriUtils.isLocalUri(uri)) {
						currentUrl = url;
						return false;
					} else {
						// Any exception from the rewrite or from openUrl, other than the
						// ActivityNotFoundException caught below, leaves handled false and lands
						// in the fallback toasts.
						webUri = IntentFactory.toExternalUri(uri);
						// Note this is WebUri.toString() and *NOT* url
						url = webUri.toString();
						try {
							IntentUtils.openUrl(view.getContext(), url);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						handled = true;
						currentUrl = url;
					}
				} catch (Exception ex) {
					handled = false;
				}

				// The toast picks the best display text: the local name for local URIs, the
				// rewritten URI if the rewrite succeeded, otherwise the original.
				if (!handled) {
					if (UriUtils.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getLocalDisplayName(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (webUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(webUri)), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					// url is the rewritten string if toExternalUri succeeded before the failure,
					// otherwise the original link.
					currentUrl = url;
				}

				return true;
			}
			//
			// Load file:///android_asset/ content for WebView framework code
			//
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			//
			// Requests for "about:blank" are fixed up with the most recently
			// loaded URI.
			//
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri cur = Uri.parse(currentUrl);
				boolean handled = false;
				//
				// Native app URIs are handled again
				//
				if (cur != null) {
					String curScheme = cur.getScheme();
					if (
						("mivorio".equals(curScheme)) || ("tel".equals(curScheme)) || ("mailto".equals(curScheme))
							|| ("geo".equals(curScheme)) || ("market".equals(curScheme))
							|| ("vnd.youtube".equals(curScheme)) || ("sms".equals(curScheme)) || ("smsto".equals(curScheme))
						) {
						handled = true;
					}
				}
				if (handled) {
					handleUrl(view, cur);
					return true;
				} else {
					view.loadUrl(currentUrl);
					return true;
				}
			}

			// Default fallback: the WebView loads everything else, and it is recorded as the latest url
			currentUrl = url;
			return false;
		}

		/**
		 * currentUrl is recorded before the attempt, so it is set even when no app can take the
		 * intent.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Records the URI, then starts the intent; any failure shows errorResourceId as a toast
		 * unless it is 0. Callers in handleUrl ignore the returned flag.
		 */
		private boolean startIntentForUri(
			String action,
			Uri uri,
			int errorResourceId
		) {
			currentUrl = uri.toString();
			try {
				Intent launchIntent = new Intent(action, uri);
				startActivity(launchIntent);
				return true;
			} catch (Exception e) {
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the action view removes the indicator set by startRefreshAnimation, and
			// sync flushes cookies from this page load to storage.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String address, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer WebViews call this overload; both overloads funnel into handleUrl so the routing
		 * rules are the same.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed (true) so the WebView loads nothing.
			if ((url == null) || (url.equals(""))) {
				currentUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}
	}

	private final class ChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Matched in onRequestPermissionsResult to tell this request apart from others the
		 * superclass handles.
		 */
		private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			//
			// Deny location access if geolocation is disabled
			//
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Access is granted directly only when both fine and coarse location are already held.
			if (
				ContextCompat.checkSelfPermission(Html136581.this, Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html136581.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED
				) {
				//
				// Grant permission to this request
				//
				callback.invoke(origin, true, false);
			} else {
				// Stored before any request so the asynchronous result can still answer this page.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				// If neither permission needs a rationale, the system request is shown at once;
				// otherwise this activity's own explanation dialog comes first.
				if (
					!ActivityCompat.shouldShowRequestPermissionRationale(Html136581.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html136581.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					) {
					//
					// No need to show an explanation to the user, initially.  Auto-display request dialog.
					//
					ActivityCompat.requestPermissions(
						Html136581.this,
						locationPermissions,
						LOCATION_PERMISSION_REQUEST_CODE
					);
				} else {
					String prompt = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// OK starts the system request, whose result arrives in
							// onRequestPermissionsResult; Cancel denies the page at once.
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html136581.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					// Dismissing the dialog by back or an outside tap is treated as a denial so
					// the page is not left waiting.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					AlertDialog.Builder b = new AlertDialog.Builder(Html136581.this)
						.setMessage(prompt)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
					Dialog dialog = b.create();
					dialog.show();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Handled only when the code matches and a callback is pending; everything else goes to
		// the superclass. An empty result array, as when the request is interrupted, counts as
		// denied, and one denied entry denies the whole request, e.g. [GRANTED, DENIED] gives
		// false.
		if ((requestCode == ChromeClient.LOCATION_PERMISSION_REQUEST_CODE) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingGeoCallback.invoke(
				pendingGeoOrigin,
				granted,
				false
			);
			// Cleared so a later result with the same code cannot invoke an already answered
			// callback.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing or throws, the call is silently skipped. Used for onPause and onResume.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
				// nothing
			} catch (IllegalAccessException iae) {
				// nothing
			} catch (InvocationTargetException ite) {
				// nothing
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has captured refreshItem.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_indicator);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html136581_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		final String menuStyle = "material";
		return parentChecker.isReachable(this, menuStyle);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resolved only while still at the -1 sentinel.
		if (appNameResId == -1) {
			appNameResId = AppNames.getNameResId(this);
		}
		//
		// Set toolbar title to be the name of this activity
		//
		setToolbarTitle(R.string.Html136581_activity_title);

		// Creates the cookie sync singleton that onPageFinished, onPause and onResume later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);

		// R.id.webView1 must already be in the content view here, or the settings calls below
		// fail.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies exist only from Lollipop on, so both are
		// behind this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			if (Build.VERSION.SDK_INT >= 21) {
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			}
		}

		if (android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//
		// Settings for control and display of pinch zoom controls
		//
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		// Downloads go to an app registered for the URL and its MIME type; if none exists, the URL
		// is handed to openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent i = getIntent();
		if (i != null) {
			navigationPage = i.getStringExtra("net.mivorio.dev341420.app419979.NAVIGATION_PAGE");
		}
		if ((navigationPage == null) || (navigationPage.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String webViewContent = getString(R.string.Html136581_webview_content);
				webView.loadUrl(webViewContent);
			}
		} else {
			String archivePathPrefix = "file:///android_asset/Html136581";
			String fullPath = archivePathPrefix + navigationPage;
			webView.loadUrl(fullPath);
		}

		// The same ad load runs again from onDelayedAdLoad.
		LinearLayout bottomAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bottomAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a page is already loading when the menu is built, the indicator starts at once so it
		// matches the page state.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout bottomAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bottomAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and reaches the default back handling only
		// when there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item is handled here; every other item goes to the superclass.
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		} else {
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no navigation page extra
		// was given.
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
		setContentView(R.layout.webview_main);
	}
}
