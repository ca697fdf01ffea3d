/*
 * Runs a single WebView screen that shows bundled HTML assets or a start page from resources, with
 * a toolbar refresh item and a content ad. onCreate configures the WebView, attaches
 * ChromeClientImpl for storage quota and geolocation prompts and LinkWebViewClient for navigation,
 * then picks the first page from an intent extra, saved state or a string resource.
 * LinkWebViewClient routes each link by scheme, either letting the WebView load it or handing it
 * to another app. It records currentUrl and lastUrl, which the refresh item, the error dialog and
 * the about:blank handling read back. Lifecycle callbacks pause and resume the WebView and cookie
 * syncing, and a permission result completes any geolocation prompt left pending.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html118153 extends AndromoActivity {
	/**
	 * -1 marks the theme as not yet resolved; onCreate asks ThemeResolver only while it still
	 * holds -1.
	 */
	int themeResId = -1;

	private int pendingIndex = -1;
	WebView webView;
	MenuItem refreshMenuItem;

	/**
	 * True between onResume and onPause; the connection error dialog is shown only while this is
	 * set and the activity is not finishing.
	 */
	private boolean resumed;
	/**
	 * Selects how handleUrlLoading treats schemes not matched earlier: when true, web URIs load in
	 * place and others become intents; when false, sms and smsto open externally and about:blank
	 * replays lastUrl.
	 */
	private boolean handleUnknownSchemes = true;

	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can start
	 * the refresh animation at once.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Together with geoOrigin, holds a geolocation prompt while the runtime permission request is
	 * in flight; onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * URL of the last page started other than about:blank; refresh, Retry and the main-page error
	 * check all read it.
	 */
	private String currentUrl;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Calls a public no-argument WebView method by name through reflection, so a method missing on
	 * the running platform, or one that throws, is skipped without crashing; does nothing until
	 * webView is set.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch(NoSuchMethodException e) {
				// Ignore
			} catch(IllegalAccessException e) {
				// Ignore
			} catch(InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/**
	 * The expanded action view of the refresh item acts as the loading indicator; before the menu
	 * exists this is a no-op, and onCreateOptionsMenu catches up using pageLoading.
	 */
	final protected void startRefreshAnimation() {
		if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Html118153_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onBackPressed() { super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(themeResId == -1) {
			themeResId = ThemeResolver.resolve(this);
		}
		setToolbarTitle(R.string.Html118153_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClientImpl());
		// The WebView setting follows the same flag that onGeolocationPermissionsShowPrompt
		// checks.
		if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new LinkWebViewClient());


		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so package a.b stores databases under
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView; older versions keep their defaults.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives all four zoom and viewport settings together, while the on-screen
		// zoom buttons stay hidden so pinching is the only zoom control.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView: an ACTION_VIEW intent carrying the reported MIME
		// type is tried first, and IntentHelper.openUrl gets the URL only when no activity accepts
		// it.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType,
					long contentLength)
			{

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					// see if there is an app out there to view this
					startActivity(intent);
				} catch(ActivityNotFoundException e) {
					// there is no app, so just open the url
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String navigationPage = "";
		Intent intent = getIntent();
		if(intent != null) {
			navigationPage = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.NAVIGATION_PAGE");
		}
		if(navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Html118153" + navigationPage;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html118153_webview_content));
		}
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept for the page callbacks; if a load began before the menu existed,
		// onPageStarted found no item, so the animation starts here instead.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if(pageLoading) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and reaches the activity only when no history
		// remains; onPageFinished clears history after about:blank, so the error placeholder is
		// not a back step.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if(itemId == R.id.refresh) {
			if(webView != null) {
				// Loading currentUrl rather than reloading matters after a load error, when the
				// view shows about:blank but currentUrl still names the failed page; reload() is
				// used only when nothing was recorded.
				if(currentUrl != null)
					webView.loadUrl(currentUrl);
				else webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and cookie syncing stopped, and resumed is cleared so no error
		// dialog appears while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending prompt is handled here; anything else goes to super.
		// Any result other than granted, or an empty array, means denial: results [GRANTED,
		// DENIED] give foundDenial true and invoke(origin, false, false). The last argument false
		// keeps the answer from being remembered.
		if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean foundDenial = false;
			if(grantResults.length > 0) {
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						foundDenial = true;
						break;
					}
				}
			} else {
				// An empty result counts as denied
				foundDenial = true;
			}
			geoCallback.invoke(geoOrigin, !foundDenial, false);
			// Clearing both fields ends the pending prompt, so a later result with code 1 falls
			// through to super.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Marks the activity as visible for showConnectionErrorDialog.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back/forward list so onCreate can restore it when no navigation extra is
		// given.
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

	private final class ChromeClientImpl extends WebChromeClient {
		ChromeClientImpl() {
			super();
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size whatever the current quota is, so an estimate of 1
			// MB yields 2 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize*2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled the origin is refused at once. With both permissions
			// already granted it is allowed at once. Otherwise the prompt is stored and
			// permissions are requested directly, unless either needs a rationale, in which case a
			// dialog asks first.
			if(geolocationEnabled) {
				// Check for permission
				if(ContextCompat.checkSelfPermission(Html118153.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html118153.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					if(!ActivityCompat.shouldShowRequestPermissionRationale(Html118153.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html118153.this, Manifest.permission.ACCESS_COARSE_LOCATION))
						ActivityCompat.requestPermissions(Html118153.this, locationPermissions, 1);
					else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK goes on to the system permission request, whose result
								// arrives in onRequestPermissionsResult; Cancel answers the stored
								// prompt with a denial.
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE: // Allow
									ActivityCompat.requestPermissions(Html118153.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE: // Deny
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button is treated like Cancel.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html118153.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogListener)
							.setNegativeButton(android.R.string.cancel, dialogListener)
							.setOnCancelListener(cancelListener)
							.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class LinkWebViewClient extends WebViewClient {
		LinkWebViewClient() {
			super();
		}
		String lastUrl = "";
		/**
		 * Reacts only when the failing URL is the main page in currentUrl, so failed subresources
		 * are ignored. The page is replaced by about:blank, which onPageStarted does not record,
		 * so currentUrl still holds the failed URL for Retry.
		 */
		private void showConnectionErrorDialog(final WebView view, final String failingUrl) {
			if(currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if(resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html118153.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(currentUrl != null) view.loadUrl(currentUrl);
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}
		/**
		 * lastUrl is recorded before the attempt; any exception while building or starting the
		 * intent shows a toast and returns false.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true means the WebView must not load the URI itself; false lets it load.
		 * Schemes are checked in a fixed order: URIs accepted by UriChecker.isAndromoUri, tel, sms
		 * and smsto (only when handleUnknownSchemes is false), mailto, geo, market, vnd.youtube,
		 * then the generic branch.
		 */
		private boolean handleUrlLoading(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();
			if(UriChecker.isAndromoUri(uri)) {
				// The URI is consumed even when IntentHelper cannot handle it; a toast then shows
				// its display name.
				if(!IntentHelper.handleAndromoUri(Html118153.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// The number from UriChecker.getTelUri goes through IntentFactory.prepareUri, then
				// ACTION_DIAL opens the dialer with it filled in rather than placing a call.
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecker.getTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(handleUnknownSchemes) {
				String intentUrl = null;
				Uri intentUri = null;
				try {
					if(UriChecker.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}
					intentUri = IntentFactory.toIntentUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch(Exception e) {
					if(UriChecker.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatDisplayName(UriChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			} else {
				// The WebView's own asset path passes through. about:blank replays lastUrl: a tel:
				// URI there is sent back through this method to the dialer, while other URLs are
				// loaded. Anything else is recorded and loaded.
				if("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				} else if("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean isSpecialScheme = false;
					if(lastUri != null) {
						String lastScheme = lastUri.getScheme();
						isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme) || "geo".equals(lastScheme)
								|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
					if (isSpecialScheme) handleUrlLoading(view, lastUri);
					else view.loadUrl(lastUrl);
					return true;
				} else {
					lastUrl = urlString;
					return false;
				}
			}
		}

		/**
		 * lastUrl is recorded before the attempt; a failResId of 0 fails without a toast.
		 */
		private boolean startIntentForUri(String action, Uri uri, int failResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(Exception e) {
				if(failResId != 0) Toast.makeText(getApplicationContext(), failResId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the loading indicator and flushes cookies; clearing history on about:blank
			// keeps the error placeholder out of Back navigation.
			pageLoading = false;
			if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			CookieSyncManager.getInstance().sync();
			if(url.equals("about:blank")) view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The about:blank placeholder is excluded so it never overwrites the page to retry or
			// refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			showConnectionErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			// This overload reports every failing request, including subresources; the URL
			// comparison in showConnectionErrorDialog filters them.
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is not dispatched: it is stored in lastUrl and consumed, so the
			// WebView loads nothing.
			if(url != null && !url.equals("")) {
				return handleUrlLoading(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}
	}
}
