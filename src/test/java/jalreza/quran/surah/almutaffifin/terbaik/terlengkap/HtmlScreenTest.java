/*
 * Parameterized Robolectric tests that run the same checks on each of the five HTML screens. Each
 * screen loads index.html from an asset folder named after its class, and its WebViewClient
 * decides which links stay in the WebView and which are handed to apps through intents, with a
 * toast when no app can take them. The tests call the client's callbacks directly and read the
 * results from the WebView shadow, started activities, dialogs and toasts. They also cover the
 * Retry dialog after a failed main page, refresh, back through history, and location prompts.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each of the five HTML screens: its page, the link routing rules, the Retry dialog,
 * refresh, back and location prompts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Html118150.class}, {Html118151.class}, {Html118152.class}, {Html118153.class}, {Html118154.class}
        });
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private WebViewClient client;

    public HtmlScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() {
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    private String page() {
        // Each screen's page is index.html inside the asset folder named after the class's simple
        // name.
        return "file:///android_asset/" + screen.getSimpleName() + "/index.html";
    }

    @SuppressWarnings("deprecation")
    private boolean follow(String url) {
        // Returns true when the screen handles the link itself, which is usually by starting an
        // intent. False means the WebView loads the link.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensItsBundledPageOrTheNavigationPage() throws Exception {
        assertEquals(page(), shadowOf(webView).getLastLoadedUrl());
        // Opening the asset and closing it right away fails the test if the page is not bundled.
        activity.getAssets().open(screen.getSimpleName() + "/index.html").close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.NAVIGATION_PAGE", "/index.html#top");
        Activity other = Robolectric.buildActivity(screen, intent).setup().get();
        WebView otherView = other.findViewById(R.id.webView1);
        assertEquals(page() + "#top", shadowOf(otherView).getLastLoadedUrl());
    }

    @Test
    public void webLinksStayAndOtherSchemesGoToApps() {
        assertFalse(follow("https://example.com/a"));
        assertFalse(follow("file:///android_asset/" + screen.getSimpleName() + "/index.html"));
        assertNull(started());

        assertTrue(follow("tel://12345"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());

        for (String link : new String[] {"mailto:a@example.com", "geo:1.5,2.5", "market://details?id=x",
                "vnd.youtube:abc"}) {
            assertTrue(follow(link));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }

        assertTrue(follow("sms:12345"));
        Intent sms = started();
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("12345", sms.getData().getSchemeSpecificPart());

        // An unknown scheme goes out as an intent URI.
        assertTrue(follow("foo://bar/baz"));
        Intent other = started();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("foo://bar/baz", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void appLinksStartTheNamedApp() {
        assertTrue(follow("andromo://" + activity.getPackageName()));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());

        assertTrue(follow("andromo://no.such.app"));
        assertNull(started());
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://no.such.app"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastWhenNoAppCanOpenALink() {
        // With activity checking on, intents that resolve to nothing fail, so each kind of link
        // shows its own no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow("tel:12345"));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(follow("geo:1,2"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location),
                ShadowToast.getTextOfLatestToast());
        assertTrue(follow("foo://bar"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void failedMainPageShowsRetryAndOthersDoNot() {
        client.onPageStarted(webView, page(), null);
        // An error for a resource other than the page being loaded is ignored. Only a failure of
        // the started page blanks the view and offers Retry.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/img.png");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Retry loads the failed page again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPageAndBackWalksHistory() {
        client.onPageStarted(webView, page(), null);
        // Loading about:blank changes the last loaded URL. Refresh then reloads the URL from the
        // last onPageStarted, not the blank page.
        webView.loadUrl("about:blank");
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(page(), shadowOf(webView).getLastLoadedUrl());

        shadowOf(webView).pushEntryToHistory(page());
        shadowOf(webView).pushEntryToHistory("https://example.com/next");
        assertTrue(webView.canGoBack());
        // Back with history returns true and goes back one entry instead of leaving the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void locationPromptsAreDeniedWhileGeolocationIsOff() {
        // Starts as true, so the assertion fails if the callback is never invoked with false.
        final boolean[] answer = {true};
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                    }
                });
        assertFalse(answer[0]);
    }
}
