/*
 * Prepares links to hand to other apps. One method only normalizes the scheme; the other wraps a
 * link in Android's intent URI form.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Intent;
import android.net.Uri;

/**
 * Turns page links into the URIs that other apps are started with.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The link as it is handed to another app, with its scheme in lower case. The code says which
     * kind of app the link is for; the link itself needs no change for any of them.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** A link of an unknown scheme as an intent URI: scheme://rest becomes intent://rest#Intent;scheme=scheme;end. */
    public static Uri toIntentUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The browsable category is written into the resulting URI. Once it is parsed back, only
        // activities that declare that category match it.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
    }
}
