/*
 * Shows bundled HTML pages in a WebView under a toolbar. The start page comes from an intent
 * extra, then from saved state, then from a string resource. WebPageClient decides each link: web
 * URLs stay in the view, and tel, mailto, geo, market, vnd.youtube and other schemes are handed to
 * other apps through intents. A failed main-page load is replaced by about:blank and a retry
 * dialog. The activity and its clients share lastUrl, loading and resumed: page callbacks set
 * them, and the refresh menu, the Back key and the error dialog read them.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * The small overrides below answer AndromoActivity's fixed configuration hooks: the toolbar is on,
 * there is no custom window colour, it is not a detail activity, and analytics get the title
 * string plus a constant type label.
 */
public class Html118152 extends AndromoActivity {

    /**
     * The value -1 marks the theme as not yet resolved, so onCreate asks ThemeResolver once per
     * instance.
     */
    int themeResId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    WebView webView;
    MenuItem refreshItem;
    private int pendingRequest = -1;
    /**
     * While this is true, handleUrlOverride sends sms, smsto and every other non-web scheme
     * through the intent-conversion block, which always returns. The about:blank and webkit cases
     * after that block are then never reached.
     */
    private boolean handleUnknownSchemes = true;
    private boolean loading = false;
    /**
     * With false, onCreate leaves WebView geolocation off and WebChromeHandler refuses every
     * origin without asking the system.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together, so
     * pinch zoom and page fitting turn on or off as a group.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult accepts the request only if each one is granted.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last page that started loading, excluding about:blank. The refresh item and the
     * retry dialog reload it, and handleLoadError compares failing URLs against it.
     */
    private String lastUrl;
    /**
     * Set in onResume and cleared in onPause, so the error dialog is only built while the activity
     * is in the foreground.
     */
    private boolean resumed;

    /**
     * A geolocation prompt that waits for the system permission dialog keeps its callback and
     * origin here. onRequestPermissionsResult answers it and clears both.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access error or an exception inside the call is swallowed, and a null webView is skipped.
     * The lifecycle methods use it to forward onPause and onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * refreshItem is null until the options menu exists, so a load that starts earlier only sets
     * loading, and onCreateOptionsMenu starts the animation later.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118152_activity_title);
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
        super.onCreate(savedInstanceState);

        if (themeResId == -1) {
            // The result is stored but not read anywhere else in this class.
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html118152_activity_title);

        // Get cookie sync manager ready
        CookieSyncManager.createInstance(this);

        // Get reference to the web view
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name,
        // for example /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow third-party cookies and mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookies are set per WebView, so this has to follow findViewById.
            // Mixed-content compatibility mode lets some insecure content load inside secure
            // pages.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays governed by zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to another app by URL and MIME type. If no app takes that pair,
        // IntentHelper.openUrl gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra can return null when the extra is absent, which is why the test below
            // checks for null before checking for empty.
            url = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            String baseUrl = "file:///android_asset/Html118152";
            String assetPath = baseUrl + url;
            webView.loadUrl(assetPath);
        }
        else if (savedInstanceState != null) {
            // Restore webview state after rotation, etc.
            webView.restoreState(savedInstanceState);
        }
        else {
            // Only a fresh launch without an extra falls back to the page named by this string
            // resource.
            webView.loadUrl(getString(R.string.Html118152_webview_content));
        }

        // Set up the ad banner (if applicable)
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call, so the banner is requested at creation and again
        // when the base class signals a delayed load.
        AdLoader.loadContentAd(this, adLayout, AdPlacement.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu with standard webview options
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Get a reference to the refresh icon
        refreshItem = menu.findItem(R.id.refresh);
        // Start refresh animation if needed
        if (loading) {
            // The menu may be built after onPageStarted has already fired, so the loading flag
            // lets the animation catch up.
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the ad banner (if applicable)
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout, AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back walks the WebView history first. After onPageFinished clears history on
            // about:blank, canGoBack is false and Back falls through to the activity.
            webView.goBack();
            return true;
        }
        // If it was not then continue processing the key event as normal
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // After a load error the view shows about:blank while lastUrl still names the
                // failed page, so reload would only reload the blank page. Loading lastUrl retries
                // the real one.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Inform the WebView that the activity has been paused
        invokeWebViewMethod("onPause");

        // Stop cookie syncing
        CookieSyncManager.getInstance().stopSync();

        // Indicate that the activity has been paused and should not attempt to handle dialogs
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches both requestPermissions calls in WebChromeHandler. Other codes,
        // or a result with no pending callback, go to the superclass.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean granted = false;

            // Access counts as granted only if the array is non-empty and every entry is granted.
            // An empty array, as after an interrupted request, denies, and so does {GRANTED,
            // DENIED}.
            if (grantResults.length > 0) {
                granted = true;

                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The third argument false means WebView does not remember the decision, so a later
            // request from the same origin asks again.
            locationCallback.invoke(locationOrigin, granted, false);

            // Clearing both fields keeps a later result with code 1 from answering a callback that
            // was already used.
            locationCallback = null;
            locationOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inform the WebView that the activity has been resumed
        invokeWebViewMethod("onResume");

        // Start cookie syncing
        CookieSyncManager.getInstance().startSync();

        // Indicate that the activity has been resumed and is ready to attempt to handle dialogs
        resumed = true;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history saved here is what onCreate restores when it receives no navigation
        // extra.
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

    /**
     * Handles navigation and load events. lastLoadedUrl records what the override logic last
     * dispatched, and the activity's lastUrl, loading and refreshItem are updated from the page
     * callbacks.
     */
    @SuppressWarnings("deprecation")
    private final class WebPageClient extends WebViewClient {

        /**
         * Starts empty. It is replayed when an about:blank navigation reaches handleUrlOverride.
         */
        String lastLoadedUrl = "";

        // Legacy callback
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                // Returning true keeps the WebView from loading the URL; false lets it load.
                return handleUrlOverride(view, Uri.parse(url));
            }

            lastLoadedUrl = url;
            return true; // Do not open up the bad link
        }

        // For API 24 and higher
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later deliver a request object, and both signatures share
            // handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        // Legacy callback
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks reduce to the failing URL so that handleLoadError can compare
            // it with lastUrl.
            handleLoadError(view, failingUrl);
        }

        // For API 24 and higher
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the page that last started loading counts. Errors for other URLs,
            // such as a sub-resource with a different address, are ignored.
            if (lastUrl != null && lastUrl.equals(url)) {
                // Stop the WebView from trying to load anything
                view.loadUrl("about:blank");

                // The blank page is loaded even when no dialog can be shown. onPageStarted skips
                // about:blank, so lastUrl keeps the failed page for Retry or Refresh.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder warning = new android.support.v7.app.AlertDialog.Builder(Html118152.this);
                    warning.setTitle("No Internet connection");
                    warning.setMessage("Please check your connection and try again.");
                    warning.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The retry reads lastUrl when the button is pressed, not when the
                            // dialog is built.
                            if (lastUrl != null) {
                                view.loadUrl(lastUrl);
                            }
                        }
                    });
                    warning.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    warning.create().show();
                }
            }
        }

        /**
         * Checks run in this order: isAndromoUri, then the fixed schemes, then the unknown-scheme
         * block, then the special URLs, then the default load. The first match decides, and each
         * intent branch returns true so the WebView stays on its page.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // IntentHelper.handleAndromoUri reports success as a boolean; on failure a toast names
            // the URI, and the URL is still recorded and blocked.
            if (UriChecker.isAndromoUri(uri)) {
                // Handle Andromo URLs
                if (!IntentHelper.handleAndromoUri(Html118152.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            // Handle various schemes; SMS only if the option to handle unknown schemes is not enabled
            if ("tel".equals(scheme)) {
                // tel links open the dialer and do not place a call. The number is taken through
                // UriChecker.getTelUri before the intent is built.
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecker.getTelUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // This branch runs only when handleUnknownSchemes is false. Otherwise sms and
                // smsto fall to the generic intent conversion.
                startUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URLs are left to WebView. Anything else is normalized and passed to
            // IntentHelper.openUrl. A missing app becomes a toast, and any other failure falls
            // through to the toasts below.
            if (handleUnknownSchemes) {
                // The three locals outlive the try block so the toasts after it can tell which
                // step failed: newUri stays null if conversion threw.
                Uri newUri = null;
                String newUrl = null;
                boolean resolved = false;
                try {
                    // Handle unknown but possibly valid scheme URLs
                    if (UriChecker.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        // Web URLs are returned to the WebView at this point, before any
                        // conversion is tried.
                        return false;
                    }

                    // A throw from toIntentUri leaves resolved false, so the code skips opening
                    // and goes straight to the failure toasts.
                    newUri = IntentFactory.toIntentUri(uri);
                    newUrl = newUri.toString();
                    resolved = true;
                }
                catch (Exception e) {
                }

                // A missing target app yields a toast and still returns true. Any other exception
                // from openUrl leaves the outer try and reaches the toasts below with newUri
                // already set.
                if (resolved) {
                    try {
                        try {
                            IntentHelper.openUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e1) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = newUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }

                if (UriChecker.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatDisplayName(UriChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (newUri != null) {
                    // When conversion succeeded but opening failed, the toast names the converted
                    // URI rather than the original.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(newUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = newUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = url;
                return true;
            }

            // Special hidden cases
            if ("file:///android_asset/webkit/".equals(url)) {
                // This exact internal asset URL is always handed back to the WebView to load.
                return false;
            }

            // A blank-page navigation replays lastLoadedUrl instead. URLs with one of the
            // intent-handled schemes are sent back through this method. Anything else is loaded in
            // the view, and true suppresses the blank page itself.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Determine the type of URL that we were trying to load so we can try this one again
                Uri lastUri = Uri.parse(lastLoadedUrl);
                boolean isSpecial = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isSpecial = true;
                    }
                }

                if (isSpecial) {
                    handleUrlOverride(view, lastUri);
                }
                else {
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Default handling - load the URL in this WebView
            lastLoadedUrl = url; // Just save the URL (but not the actual URI)
            return false;
        }

        /**
         * Records the URI before launching, so an about:blank navigation can replay it. Any
         * failure, including IntentHelper.createIntent throwing, ends in a generic no-app toast
         * and false.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Builds a plain action intent for the URI and records it first, like startUriIntent.
         * Passing 0 as failMessageId suppresses the toast.
         */
        private boolean startActionIntent(String action, Uri uri, int failMessageId) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                // Show a message to let the user know why we're just sitting there
                if (failMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            // Clearing loading and collapsing the refresh item undo what onPageStarted set.
            loading = false;

            // Stop the refresh animation if it's running
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Save cookies
            CookieSyncManager.getInstance().sync();

            // Clear history if the page is about:blank
            if (url.equals("about:blank")) {
                // Clearing history here removes the entries before the blank error page, so Back
                // cannot lead back to the page that failed.
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps lastUrl on the page that failed, which the retry and
            // refresh paths depend on.
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }

            loading = true;

            // Start the refresh menu item animation
            startRefreshAnimation();
        }
    }

    /**
     * Answers geolocation prompts and database quota requests from page scripts.
     */
    private final class WebChromeHandler extends WebChromeClient {

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled every origin is refused without remembering, so the page
            // may ask again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted for an immediate yes.
            // Otherwise the callback is parked in the activity fields and answered later.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html118152.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html118152.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // We have required location permissions, so allow geolocation for this origin, but don't remember this choice
                callback.invoke(origin, true, false);
                return;
            }

            locationCallback = callback;
            locationOrigin = origin;

            // If the system advises a rationale for either permission, the explanation dialog runs
            // first. OK re-requests under code 1, and Cancel, or dismissing the dialog, refuses
            // the origin at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html118152.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html118152.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show the rationale before asking again
                String message = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Try requesting permissions again
                            ActivityCompat.requestPermissions(Html118152.this, locationPermissions, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // The negative answer uses the stored fields rather than the prompt's
                            // own arguments, and those fields stay set.
                            locationCallback.invoke(locationOrigin, false, false);
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        locationCallback.invoke(locationOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html118152.this);
                builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                return;
            }

            // Request location access
            ActivityCompat.requestPermissions(Html118152.this, locationPermissions, 1);
        }

        /**
         * The new quota is twice the page's estimate: an estimate of 5 MB sets the quota to 10 MB,
         * whatever the current quota or total used.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Allow twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }
}
