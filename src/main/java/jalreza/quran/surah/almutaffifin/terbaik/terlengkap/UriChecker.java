/*
 * Classifies and cleans up link URIs found in pages, and shortens their text for messages.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.net.Uri;

/**
 * Tells the kinds of link a page can hold apart and names them for messages.
 */
public final class UriChecker {

    private static final int MAX_DISPLAY_LENGTH = 64;

    private UriChecker() {
    }

    /** An app link: andromo://package opens that installed app. */
    public static boolean isAndromoUri(Uri uri) {
        // The scheme is compared without regard to case, and a URI with no scheme never matches.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** Links the WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    /** tel://123 and tel:123 both become tel:123, the form the dialer takes. */
    public static Uri getTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    public static String getDisplayName(Uri uri) {
        // Percent-escapes are decoded so that the message shows readable text.
        return Uri.decode(uri.toString());
    }

    /** Shortens a long name so that it fits a toast. */
    public static String formatDisplayName(String name) {
        if (name.length() <= MAX_DISPLAY_LENGTH) {
            return name;
        }
        // The name is cut to 63 characters and an ellipsis is added, so the result is exactly 64
        // characters long.
        return name.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
