/*
 * Builds and starts intents for links. createIntent chooses between writing a message and viewing.
 * handleAndromoUri launches the installed package named by the link's host. openUrl parses intent
 * links, or views any other URL. Failures come back either as a false return or as an
 * ActivityNotFoundException, so callers handle one kind of error.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Starts other apps for the links that a page hands out.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** sms and smsto links write a message; any other link is viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an app link, andromo://package, by starting that installed app. False when no app of
     * that package can be started.
     */
    public static boolean handleAndromoUri(Activity activity, Uri uri) {
        String packageName = uri.getHost();
        if (packageName == null) {
            return false;
        }
        // Null when the package isn't installed or has no launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a URL in another app: an intent URI starts what it describes, any other URL is viewed.
     *
     * @throws ActivityNotFoundException when no app can open it
     */
    public static void openUrl(Context context, String url) {
        Intent intent;
        if (url.startsWith("intent:")) {
            try {
                // The whole intent, including its target and extras, is taken from the link
                // itself.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // A malformed intent link is reported the same way as a link no app can open, so
                // callers catch one exception type.
                throw new ActivityNotFoundException(e.getMessage());
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Android requires a new task when an activity is started from a non-Activity context such
        // as a service or the application; without the flag, startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
