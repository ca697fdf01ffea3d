/*
 * Shows bundled HTML pages in a WebView, with a toolbar refresh item, back-key navigation through
 * page history, and links that are not plain web pages sent to other apps. onCreate sets up the
 * WebView with two clients. The chrome client answers geolocation prompts. The view client decides
 * for each URL whether the WebView loads it or an outside intent handles it. The client and the
 * activity share currentUrl, loading and resumed, which drive the refresh spinner, the retry
 * dialog and which errors count. A geolocation prompt that needs a runtime permission keeps its
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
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

public class Html118154 extends AndromoActivity {

    /**
     * One checker shared by every instance of this activity, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult only treats code 1 as this request.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * -1 marks the theme as not yet resolved, so onCreate calls ThemeResolver only when it is
     * still -1.
     */
    int themeResId = -1;
    WebView webView;

    /**
     * Last URL that started loading other than about:blank. Refresh and Retry reload it, and
     * showConnectionError ignores failures of any other URL.
     */
    private String currentUrl;
    private int pendingIndex = -1;
    /**
     * When true, web links load in the WebView and other links become intents. When false, sms
     * links use IntentHelper, and an about:blank load replays lastUrl.
     */
    private boolean handleExternalLinks = true;
    /**
     * True from onPageStarted to onPageFinished. onCreateOptionsMenu reads it because the menu can
     * be built after a load has begun.
     */
    private boolean loading = false;
    /**
     * True only between onResume and onPause, so the connection-error dialog is only shown while
     * the activity is in the foreground.
     */
    private boolean resumed;
    /**
     * Drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * While false, every geolocation prompt is denied at once and the WebView geolocation setting
     * is never turned on.
     */
    private boolean geolocationEnabled = false;
    /**
     * Holds the page's callback from the prompt until a dialog button or the permission result
     * answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is ignored, and nothing happens while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                // ignore
            }
        }
    }

    /**
     * Chrome client that grants storage quota and routes page geolocation requests through the
     * Android runtime permission flow.
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Double the quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted. The origin is then allowed, and the
                // third argument false means the decision is not remembered.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html118154.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html118154.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any request, because the answer arrives later in a dialog listener
                // or in onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The rationale check is true when the user has denied the permission before
                // without choosing not to be asked again. A dialog then explains the request
                // first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html118154.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html118154.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);

                    // Display a message and let the user choose to grant or not grant this request.
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK goes on to the system permission request under code 1. Cancel
                            // denies the stored origin right away.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html118154.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with back or an outside tap also denies, so the page's
                    // request does not stay open.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // Display a standard Alert Dialog.
                    new android.support.v7.app.AlertDialog.Builder(Html118154.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();

                } else {
                    // No explanation is needed, so the system permission request is made directly.
                    ActivityCompat.requestPermissions(Html118154.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is off for this activity, so every origin is refused without
                // remembering the choice.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * View client that sorts each navigation by scheme and tracks page start, finish and error for
     * the activity.
     */
    private final class LinkWebViewClient extends WebViewClient {

        /**
         * Last URL handled by this client, including links handed to other apps. An about:blank
         * load can replay it when external-link handling is off.
         */
        private String lastUrl = "";

        /**
         * Reacts only when the failing URL is currentUrl. A failed image or script on the same
         * page is ignored.
         */
        private void showConnectionError(final WebView view, String url) {
            // Do not show a connection error if the failing url is not the current url.
            if (currentUrl == null || !currentUrl.equals(url)) {
                return;
            }

            // Swaps the browser error page for a blank one. onPageFinished then clears history, so
            // back does not return to it.
            view.loadUrl("about:blank");

            // Alert dialogs need a live, foreground activity window, so the dialog is skipped
            // while paused or finishing.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html118154.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // currentUrl still holds the failed page, because onPageStarted does not
                        // overwrite it for about:blank.
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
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

        /**
         * Records the URI as lastUrl before trying. Returns true if an activity started. On any
         * exception it shows the given toast, unless the message id is 0. Callers here ignore the
         * result.
         */
        private boolean startActivityForUri(String action, Uri uri, int notFoundMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception x) {
                if (notFoundMessage != 0) {
                    Toast.makeText(getApplicationContext(), notFoundMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like startActivityForUri, but IntentHelper builds the intent from the scheme, and every
         * failure shows the same toast.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception x) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL was handled outside the WebView or dropped, and false when the
         * WebView should load it itself. Checks run in this order: app URI, tel, sms (only with
         * external links off), mailto, geo, market, vnd.youtube, then the generic branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Always counts as handled, even when IntentHelper fails, in which case only a toast
            // with the URI's display name is shown.
            if (UriChecker.isAndromoUri(uri)) {
                if (!IntentHelper.handleAndromoUri(Html118154.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, and the user still has
                // to place the call.
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecker.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With external links on, sms and smsto skip this check and reach the generic branch,
            // where toIntentUri converts them.
            if (!handleExternalLinks) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Generic handling: web URIs stay in the WebView, and anything else is converted to an
            // intent URI and opened.
            if (handleExternalLinks) {
                // This is a link, so start an activity with the appropriate intent.
                boolean failed = false;
                Uri transformed = null;
                String transformedUrl = null;
                try {
                    // Returning false lets the WebView load the page itself, and lastUrl records
                    // it.
                    if (UriChecker.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // A failure in the web check or in the conversion sets failed, and the toast
                    // fallbacks below are used.
                    transformed = IntentFactory.toIntentUri(uri);
                    transformedUrl = transformed.toString();
                } catch (Exception x) {
                    failed = true;
                }

                if (!failed) {
                    try {
                        // A missing app only shows a toast but still counts as handled. Any other
                        // exception reaches the fallbacks below.
                        try {
                            IntentHelper.openUrl(view.getContext(), transformedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = transformedUrl;
                        return true;
                    } catch (Exception x) {
                        // fall back to the error message below
                    }
                }

                // Picks the name for the failure toast: the formatted original if it is a web URI,
                // else the converted URI if conversion worked, else the original. Every path
                // returns true.
                if (UriChecker.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatDisplayName(UriChecker.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                if (transformed != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(transformed)), Toast.LENGTH_SHORT).show();
                    lastUrl = transformedUrl;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            } else {
                // This asset path is always left to the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // A blank page replays the previous navigation. For example, if lastUrl was a
                // mailto link, it is sent out again. Otherwise lastUrl is loaded into the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri special = Uri.parse(lastUrl);
                    boolean specialLink = false;
                    if (special != null) {
                        String specialScheme = special.getScheme();
                        if ("andromo".equals(specialScheme) ||
                                "tel".equals(specialScheme) ||
                                "mailto".equals(specialScheme) ||
                                "geo".equals(specialScheme) ||
                                "market".equals(specialScheme) ||
                                "vnd.youtube".equals(specialScheme) ||
                                "sms".equals(specialScheme) ||
                                "smsto".equals(specialScheme)) {
                            specialLink = true;
                        }
                    }

                    if (specialLink) {
                        // The nested call gets a non-blank URI, so it cannot come back into this
                        // about:blank branch.
                        handleUrl(view, special);
                        return true;
                    }

                    // lastUrl is a normal web page, just load it.
                    view.loadUrl(lastUrl);
                    return true;
                }

                // Keep track of last URL.
                lastUrl = url;

                // Any other URL loads normally in the WebView.
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public void onPageFinished(WebView webView, final String url) {
            // Ends the loading state and collapses the refresh spinner. refreshItem is null until
            // the options menu has been built.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes the cookies gathered during the page load to storage.
            CookieSyncManager.getInstance().sync();

            // Clear history when this dummy page is loaded. This way,
            // the user will not be able to go back to it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the last real page, for refresh, retry and
            // the error filter.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            // Shows the spinner at once. If the menu does not exist yet, onCreateOptionsMenu shows
            // it later from the loading flag.
            refreshMenuIcon();
        }

        @Override
        @SuppressWarnings("Deprecation")
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Older callback form. Both forms pass the URL to showConnectionError, which keeps
            // only failures of currentUrl.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // This form is also called for sub-resources, so the request URL decides whether the
            // error matters.
            String failingUrl = request.getUrl().toString();
            showConnectionError(view, failingUrl);
        }

        @Override
        @SuppressWarnings("Deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not parsed. Returning true stops the WebView from loading it.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback form. The URI arrives already parsed.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default result, so no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Expanding the refresh item's action view acts as the loading indicator, and onPageFinished
     * collapses it.
     */
    protected final void refreshMenuIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118154_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics.
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set in onCreateOptionsMenu and null until then, so each use checks for null first.
     */
    MenuItem refreshItem;

    @Override
    public void onBackPressed() {
        // onKeyDown handles the back key first while the WebView has history. This runs only when
        // it passes the key on.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html118154_activity_title);

        // createInstance must run before any CookieSyncManager.getInstance call in onResume,
        // onPause or onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = this.findViewById(R.id.webView1);

        // Both clients read and write the activity's fields, so they are attached before any page
        // is loaded below.
        webView.setWebChromeClient(new GeolocationChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());

        // Pages get JavaScript, script-opened windows, DOM storage and a database under the app's
        // own data directory.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These APIs exist only from API 21. Mixed-content compatibility mode lets some insecure
        // content load on secure pages, and third-party cookies are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are enabled on every API level above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled, pinch zoom works without the on-screen zoom buttons, and pages open
        // fitted to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // Downloads are handed to an app that can view the MIME type. If none exists,
                // IntentHelper opens the URL instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.NAVIGATION_PAGE");
        }

        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html118154_webview_content));
            }
        } else {
            url = "file:///android_asset/" + "Html118154" + url;
            webView.loadUrl(url);
        }

        // The content ad goes into the layout's ad container after the WebView is set up.
        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, layout, AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Keep a reference to the refresh item so it can be updated while loading
        refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the spinner is shown here.
        if (loading) {
            refreshMenuIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the content ad load from onCreate when the base class signals a delayed ad.
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, layout, AdPlacement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Loading currentUrl instead of reloading replaces a blank error page with the last real
        // page. reload is used only when no page has started yet.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView, stopping cookie sync and clearing resumed keeps error dialogs from
        // showing in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our location permission request.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            // Other request codes, or a result with no pending prompt, go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;

        // Granted only when the result list is not empty and every entry is granted. [GRANTED,
        // DENIED] gives false, and an empty list from a cancelled request also gives false.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // Clearing after the answer makes the guard above ignore any later result with code 1.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resume the WebView, restart cookie sync, and allow the error dialog
        // again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle that onCreate restores when no navigation
        // extra is present.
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
        // This layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
