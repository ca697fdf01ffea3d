/*
 * Shows one toolbar screen built around a WebView that loads, in order of preference, a bundled
 * asset page named by an intent extra, the saved WebView state, or a default URL from resources.
 * The chrome client answers the page's geolocation prompts through the runtime permission flow and
 * enlarges database quota. The view client sends special-scheme links to other apps, tracks the
 * current and last URL, and replaces a failed main page with a blank page and a retry dialog. The
 * fields pendingGeoCallback and pendingGeoOrigin carry a geolocation request from the chrome
 * client to onRequestPermissionsResult. The fields loading and refreshItem keep the refresh action
 * view in step with page loads, whichever of menu creation or the first page start happens first.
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html118151 extends AndromoActivity {
  /**
   * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
   * rely on onCreate having run.
   */
  WebView webView;
  /**
   * Stays null until the options menu is created, so every use checks for null first.
   */
  MenuItem refreshItem;

  /**
   * Holds the URL of the last started load other than about:blank; refresh uses it, and it decides
   * whether a load error belongs to the main page.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; the no-connection dialog is only shown while it is true.
   */
  private boolean resumed;
  int themeId = -1;
  private int unusedIndex = -1;
  /**
   * Picks which branch set handleUrlOverride uses: true opens any non-web scheme through an
   * intent, false uses the fixed scheme list plus the about:blank redirect to lastUrl.
   */
  private boolean handleUnknownSchemes = true;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
   * refresh item if a page started loading before the menu existed.
   */
  private boolean loading = false;

  /**
   * While false, onCreate leaves geolocation off in the settings and the chrome client denies
   * every prompt.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * Requested together with request code 1, the same code that onRequestPermissionsResult checks
   * for.
   */
  private static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };
  /**
   * Holds the WebView's geolocation request while the runtime permission dialog is open;
   * onRequestPermissionsResult answers it and then clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it on
   * webView. Lookup and call failures are caught and ignored, so the call does nothing when the
   * method is absent.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(name, null);
        method.invoke(webView);
      } catch(NoSuchMethodException e) {
        // Method missing. Nothing to do.
      } catch(IllegalAccessException e) {
        // Exception. Nothing to do.
      } catch(InvocationTargetException e) {
        // Exception. Nothing to do.
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a stored callback and origin is answered here; every other result
    // goes to the superclass.
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean granted = false;
      // Grants only when at least one result arrived and all of them are granted; an empty array
      // counts as a denial. For example, [GRANTED, DENIED] gives false.
      if (grantResults.length > 0) {
        granted = true;
        for (int val : grantResults) {
          if (val != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }
      // The final false asks WebView not to retain the decision for the origin, so a later prompt
      // from the page goes through this flow again.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      // Clearing both fields keeps a later result with code 1 from reaching an already answered
      // callback.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


  @Override
  protected boolean getHandleCustomWindowColor() {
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
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html118151_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // -1 marks the theme as unresolved, so ThemeResolver runs only once per instance.
    if (themeId == -1) {
      themeId = ThemeResolver.resolve(this);
    }

    setToolbarTitle(R.string.Html118151_activity_title);


    // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    webView = findViewById(R.id.webView1);
    webView.setWebChromeClient(new AppWebChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new AppWebViewClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookie acceptance are Lollipop APIs, so they are set only
    // on that level or later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Pinch zoom, overview mode and wide viewport all follow zoomEnabled, while the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Hands each download URL and its MIME type to any app that can view it; when no app matches,
    // IntentHelper.openUrl is tried with the URL alone.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(viewIntent);
        } catch(ActivityNotFoundException e) {
          // If no app was found, try to use browser component
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });


    String pageToDisplay = "";
    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra yields null when the extra is absent; the null check below treats that like
      // an empty page name.
      pageToDisplay = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.NAVIGATION_PAGE");
    }

    if (pageToDisplay != null && !pageToDisplay.equals("")) {
      String urlToDisplay = "file" + "://" + "/android_asset/" + "Html118151" + pageToDisplay;
      webView.loadUrl(urlToDisplay);
    } else {
      if (savedInstanceState != null) {
        // Saved history is restored only when no page extra is present, so a recreated activity
        // with an extra reloads that asset page instead.
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(this.getString(R.string.Html118151_webview_content));
      }
    }

    // The same content ad is requested again from onDelayedAdLoad.
    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // If a page is already loading when the menu is built, the refresh item shows its expanded
    // state at once.
    if (loading) refreshMenuItemState();
    return super.onCreateOptionsMenu(menu);
  }

  protected final void refreshMenuItemState() {
    // Expands the refresh item's action view while a page loads; onPageFinished collapses it
    // again.
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the WebView's back/forward history in the bundle; onCreate restores it only when no
    // page extra is given.
    webView.saveState(outState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView and stops cookie sync while the screen is hidden; clearing resumed
    // suppresses the error dialog until onResume.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key first steps back through WebView history; only with no history left does the
    // activity handle it.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Loading currentUrl rather than calling reload retries the failed page even after the
          // error path has swapped in about:blank; reload is used only before any page has
          // started.
          if (currentUrl != null)
            webView.loadUrl(currentUrl);
          else
            webView.reload();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }


  private final class AppWebChromeClient extends WebChromeClient {
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html118151.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html118151.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // Stored before any dialog appears, so the dialog listeners and
          // onRequestPermissionsResult can answer the same request.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html118151.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html118151.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int selectedButton) {
                switch(selectedButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html118151.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel answers the page with a denial directly, without asking the system
                    // for permissions.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }

            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Html118151.this).setMessage(message).setPositiveButton(android.R.string.ok,okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Html118151.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Sets the quota to twice the estimated size; for example, an estimate of 5 MB grants 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
  }

  private final class AppWebViewClient extends WebViewClient {
    /**
     * The last URL this client loaded or sent out; it starts empty, and when handleUnknownSchemes
     * is false an about:blank load returns to it.
     */
    String lastUrl = "";

    private void handleLoadError(final WebView webView, String failingUrl) {
      // Only a failure of the page in currentUrl is handled, so failures of other resources are
      // ignored. Because onPageStarted skips about:blank, loading it keeps currentUrl on the
      // failed page for Retry.
      if (currentUrl != null && currentUrl.equals(failingUrl)) {
        webView.loadUrl("about:blank");

        // No dialog is shown while the activity is in the background or closing.
        if (resumed && !isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(Html118151.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (currentUrl != null)
                webView.loadUrl(currentUrl);
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    /**
     * Returns true when the link is dealt with outside the WebView or dropped, and false to let
     * the WebView load it. The fixed schemes are checked before the handleUnknownSchemes branch,
     * so they always take precedence.
     */
    private boolean handleUrlOverride(WebView webView, Uri uri) {
      String urlScheme = uri.getScheme();
      String url = uri.toString();

      if (UriChecker.isAndromoUri(uri)) {
        if (!IntentHelper.handleAndromoUri(Html118151.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();

        return true;

      } else if ("tel".equals(urlScheme)) {
        // The tel URI is rebuilt through UriChecker.getTelUri and opened with ACTION_DIAL, which
        // fills the dialer without placing the call.
        Uri dataUri = IntentFactory.prepareUri(UriChecker.getTelUri(uri), 5432);
        startIntentActivity(Intent.ACTION_DIAL, dataUri, R.string.dialer_not_available);
        return true;

      } else if (!handleUnknownSchemes && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
        Uri dataUri = IntentFactory.prepareUri(uri, 5432);
        launchExternalIntent(dataUri, urlScheme);
        return true;

      } else if ("mailto".equals(urlScheme)) {
        Uri dataUri = IntentFactory.prepareUri(uri, 5418);
        startIntentActivity(Intent.ACTION_VIEW, dataUri, R.string.no_email_clients_configured);
        return true;

      } else if ("geo".equals(urlScheme)) {
        Uri dataUri = IntentFactory.prepareUri(uri, 5418);
        startIntentActivity(Intent.ACTION_VIEW, dataUri, R.string.no_app_found_to_open_map_location);
        return true;

      } else if ("market".equals(urlScheme)) {
        Uri dataUri = IntentFactory.prepareUri(uri, 5432);
        startIntentActivity(Intent.ACTION_VIEW, dataUri, R.string.no_app_found_to_open_market_link);
        return true;

      } else if ("vnd.youtube".equals(urlScheme)) {
        Uri dataUri = IntentFactory.prepareUri(uri, 5383);
        startIntentActivity(Intent.ACTION_VIEW, dataUri, R.string.no_app_found_to_open_url);
        return true;

      } else if (handleUnknownSchemes) {

        String newUrl = null;
        Uri dataUri = null;
        try {
          // Web URIs are left to the WebView, and any other scheme is converted by
          // IntentFactory.toIntentUri and opened outside it.
          if (UriChecker.isWebUri(uri)) {
            lastUrl = url;
            return false;
          }
          dataUri = IntentFactory.toIntentUri(uri);
          newUrl = dataUri.toString();
          try {
            IntentHelper.openUrl(webView.getContext(), newUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = newUrl;
          return true;

        } catch (Exception e) {
        }

        // Reached only when the try block threw; a non-null dataUri means the conversion finished,
        // so its display name is shown and newUrl is kept as lastUrl.
        if (UriChecker.isWebUri(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatDisplayName(UriChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
        } else if (dataUri != null) {
          String uriString = UriChecker.getDisplayName(dataUri);
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, uriString), Toast.LENGTH_SHORT).show();
          lastUrl = newUrl;
          return true;
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = url;
        return true;

      } else {
        // This built-in asset URL is always loaded normally and is never recorded in lastUrl.
        if ("file:///android_asset/webkit/".equals(url)) {
          return false;

        } else if ("about:blank".equalsIgnoreCase(url)) {
          // When handleUnknownSchemes is false, an about:blank load sends the WebView back to
          // lastUrl. If lastUrl used one of the special schemes, it is dispatched through the
          // scheme handling again instead of being loaded.
          Uri lastUri = Uri.parse(lastUrl);
          boolean isSpecialScheme = false;
          if (lastUri != null) {
            String lastScheme = lastUri.getScheme();
            isSpecialScheme =
                ("andromo".equals(lastScheme)
                    || "tel".equals(lastScheme)
                    || "mailto".equals(lastScheme)
                    || "geo".equals(lastScheme)
                    || "market".equals(lastScheme)
                    || "vnd.youtube".equals(lastScheme)
                    || "sms".equals(lastScheme)
                    || "smsto".equals(lastScheme)
            );
          }
          if (isSpecialScheme) {
            // Hand the special link that led here to the scheme handling again
            handleUrlOverride(webView, lastUri);
            return true;
          } else {
            // Reloading lastUrl turns a blank-page load back into the page shown before it.
            webView.loadUrl(lastUrl);
            return true;
          }

        } else {
          lastUrl = url;
          return false;
        }
      }
    }

    /**
     * Records the URI as lastUrl before trying, so an about:blank redirect can send it out again
     * even if no app handled it.
     */
    private boolean launchExternalIntent(Uri uri, String urlScheme) {
      lastUrl = uri.toString();
      try {
        Intent handlerIntent = IntentHelper.createIntent(uri, urlScheme);
        startActivity(handlerIntent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Starts an activity for the action and URI, showing errorStringId on failure; a zero id makes
     * the failure silent.
     */
    private boolean startIntentActivity(String action, Uri uri, int errorStringId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorStringId != 0)
          Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Ends the loading state, collapses the refresh item and syncs cookies to storage.
      loading = false;
      if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      CookieSyncManager.getInstance().sync();
      // After the error path loads about:blank, clearing history keeps the back key from stepping
      // into the failed page.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is skipped so the error swap keeps currentUrl on the page that failed.
      if (!url.equals("about:blank"))
        currentUrl = url;
      loading = true;
      refreshMenuItemState();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The older, string-based error callback; both overloads go to handleLoadError, which drops
      // errors for anything but currentUrl.
      handleLoadError(view, failingUrl);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      Uri uri = request.getUrl();
      // This overload also reports resource errors, which the currentUrl comparison in
      // handleLoadError filters out.
      handleLoadError(view, uri.toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
      Uri uri = request.getUrl();
      // Both override callbacks route to handleUrlOverride, so the scheme rules are the same on
      // every platform level.
      return handleUrlOverride(webView, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      // A null or empty URL is consumed without loading anything, and lastUrl takes that value.
      if (url != null && !url.equals("")) {
        Uri uri = Uri.parse(url);
        return handleUrlOverride(webView, uri);
      } else {
        lastUrl = url;
        return true;
      }
    }
  }
}
