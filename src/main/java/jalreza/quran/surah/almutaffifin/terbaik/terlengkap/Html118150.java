/*
 * Shows an HTML page in a WebView, either a bundled asset page or the home URL, and sends link
 * clicks to other apps by URI scheme. onCreate sets up the WebView with a chrome client for
 * storage quota and geolocation prompts, and a page client that routes navigation and reports load
 * errors. It then loads the asset page named by the intent extra, or restores saved history, or
 * loads the home URL. The page client's start and finish callbacks set currentUrl and isLoading,
 * which the refresh menu item reads. Geolocation answers wait in the pending callback and origin
 * until onRequestPermissionsResult gets request code 1.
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

public class Html118150 extends AndromoActivity {

    WebView webView;
    MenuItem refreshItem;

    /*
     * Intent parameters
     */
    private static final String NAVIGATION_PAGE_INTENT_ARG = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.NAVIGATION_PAGE";

    /**
     * -1 means no theme has been resolved yet; onCreate resolves it once.
     */
    int themeResId = -1;

    private int navigationIndex = -1;

    /**
     * Set this value to control whether to handle unknown URL schemes as intent URI
     */
    private boolean handleUnknownSchemes = true;

    /**
     * Set in onResume and cleared in onPause; handleFailedUrl shows its dialog only while this is
     * true and the activity is not finishing.
     */
    private boolean isResumed;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it in case
     * loading began before the menu existed.
     */
    private boolean isLoading = false;
    /**
     * The last page URL that started loading, other than about:blank. Refresh and the retry dialog
     * reload it, and handleFailedUrl reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * When false, the WebView's geolocation setting is left untouched and every page prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Hold the WebView's geolocation request while the runtime permission request or rationale
     * dialog is open, so the answer can be sent back to the right origin later.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
     * The null check makes it harmless before the menu is inflated.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Calls a no-argument WebView method by name through reflection. Any lookup, access or
     * invocation failure is ignored, so a missing method does nothing.
     */
    private void callWebViewMethod(String methodName) {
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
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html118150_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResId == -1) {
            themeResId = ThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html118150_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        // HTML
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // For a package "a.b" this gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie calls are made only on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is handed to another app as ACTION_VIEW with the reported MIME type. If no
        // app accepts that, the plain URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Navigation page initialization
        String pagePath = "";

        // getStringExtra returns null when the extra is absent, so both null and "" below mean
        // there is no navigation page.
        Intent intent = getIntent();
        if (intent != null) {
            pagePath = intent.getStringExtra(NAVIGATION_PAGE_INTENT_ARG);
        }

        if (pagePath != null && !pagePath.equals("")) {
            //URL based page path
            String url = "file:///android_asset/Html118150" + pagePath;
            webView.loadUrl(url);
        } else {
            // A navigation page takes priority, so with that extra the asset is reloaded even when
            // saved history exists.
            if (savedInstanceState != null) {
                // restore whatever pages had been visited or the last url
                // visited
                webView.restoreState(savedInstanceState);
            } else {
                // the default is to start at the home page
                webView.loadUrl(getString(R.string.Html118150_webview_content));
            }
        }

        // Initialize content ad
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted has already run, so the loading state is
        // shown again here.
        if (isLoading) {
            updateRefreshItem();
        }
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
        // The back key first steps back through WebView history. The activity handles it only when
        // no history is left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case R.id.refresh:
            if (webView != null) {
                // currentUrl is used instead of reload() because after a failure the view shows
                // about:blank, and reload() would only reload that blank page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
        // suppresses the error dialog.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the geolocation requests made by PageChromeClient. An empty result, as
        // from a cancelled request, or any denied entry grants nothing. The last argument false
        // means the choice is not retained.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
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
            pendingLocationCallback.invoke(pendingLocationOrigin, allGranted, false);
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back-forward list that onCreate restores when no navigation page is given.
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

    private final class PageChromeClient extends WebChromeClient {

        /**
         * The page's request is granted with room to spare: an estimated 5 MB becomes a 10 MB
         * quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            //double the quota
            quotaUpdater.updateQuota(estimatedSize * 2);   
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html118150.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html118150.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html118150.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html118150.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html118150.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html118150.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or cancelling the dialog denies the page's request
                                    // without asking the system.
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html118150.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {

        /**
         * The URL this client last loaded, launched or tried to launch. The about:blank branch
         * below uses it to decide between sending it to another app and loading it again.
         */
        String lastLoadedUrl = "";

        /**
         * Only a failure of the current main page matters; other failing URLs are ignored. The
         * page is replaced with about:blank, whose onPageFinished clears history, and a retry
         * dialog is shown only while the activity is resumed and not finishing.
         */
        private void handleFailedUrl(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (isResumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html118150.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload is used from API N on, and the String overload before that; both go
            // through handleUriOverride.
            Uri url = request.getUrl();
            return handleUriOverride(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing.
            if (url == null || url.equals("")) {
            	lastLoadedUrl = url;
                return true;
            }
            return handleUriOverride(view, Uri.parse(url));
        }

        /**
         * Returns whether an app accepted the intent. The URI is recorded first, so it is kept
         * even when the launch fails.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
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
         * An errNoApp of 0 means no toast is shown when no app can handle the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errNoApp) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception x) {
                if (errNoApp != 0) {
                    Toast.makeText(getApplicationContext(), errNoApp, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returning true keeps the WebView from loading the URI, and false lets it load. Known
         * schemes are sent to other apps and always consumed, whether or not an app was found.
         * After that, handleUnknownSchemes chooses between converting other URIs to intents or
         * loading them in the WebView.
         */
        private boolean handleUriOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriChecker.isAndromoUri(uri)) {
                if (!IntentHelper.handleAndromoUri(Html118150.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriChecker.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
                
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
                
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
                
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
                
            }

            // Web URIs load in the WebView. Any other URI is converted to an intent URI and
            // opened, and a missing target app gives a toast.
            if (handleUnknownSchemes) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriChecker.isWebUri(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }
                    intentUri = IntentFactory.toIntentUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                }

                // Reached only when the block above threw. The name shown comes from whichever URI
                // was last obtained: the web URI, the converted intent URI, or the original.
                String displayUrl;
                if (UriChecker.isWebUri(uri)) {
                    displayUrl = UriChecker.formatDisplayName(UriChecker.getDisplayName(uri));
                    lastLoadedUrl = url;
                } else if (intentUri != null) {
                    displayUrl = UriChecker.getDisplayName(intentUri);
                    lastLoadedUrl = intentUrl;
                } else {
                    displayUrl = UriChecker.getDisplayName(uri);
                    lastLoadedUrl = url;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                return true;

            } else {
                // This asset path is always allowed to load in the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                if ("about:blank".equalsIgnoreCase(url)) {
                    // A redirect to about:blank is resolved against the last loaded URL. If that
                    // URL has one of the schemes sent to other apps, it is dispatched again;
                    // otherwise it is reloaded in the WebView.
                    Uri intentUri = Uri.parse(lastLoadedUrl);
                    boolean openExternally = false;

                    if (intentUri != null) {
                        String iScheme = intentUri.getScheme();
                        openExternally = "andromo".equals(iScheme) ||
                                "tel".equals(iScheme) ||
                                "mailto".equals(iScheme) ||
                                "geo".equals(iScheme) ||
                                "market".equals(iScheme) ||
                                "vnd.youtube".equals(iScheme) ||
                                "sms".equals(iScheme) ||
                                "smsto".equals(iScheme);
                    }
                    if (openExternally) { // Scheme is externally browsable and about:blank is redirected, so it is handled here
                        handleUriOverride(view, intentUri);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }
                    return true;
                } else {
                    lastLoadedUrl = url;
                    return false;
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            // Flushes cookies once each page finishes, so they are saved even if the activity is
            // killed before onPause.
            CookieSyncManager.getInstance().sync();

            // After the blank page from a failed load, history is cleared, so canGoBack is false
            // and the back key goes to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry still target the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            isLoading = true;
            updateRefreshItem();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On API N and above this also fires for subresources; handleFailedUrl ignores any
            // whose URL differs from currentUrl.
            handleFailedUrl(view, request.getUrl().toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleFailedUrl(view, failingUrl);
        }
    }
}
