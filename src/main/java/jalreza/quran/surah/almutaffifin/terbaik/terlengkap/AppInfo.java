/*
 * Static helpers for the app's label and its theme's primary colour.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;

/**
 * The app's name and colour, for messages and the screens.
 */
public final class AppInfo {

  private AppInfo() {
  }

  /** The app's label; themeColor is the colour the caller shows it in. */
  public static String getAppName(Context context, int themeColor) {
    // themeColor is not read; the label comes from the application info through the package
    // manager.
    return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }

  /** The theme's primary colour. */
  public static int getThemeColor(Context context) {
    // Resolved through ThemeResolver against the context's theme.
    return ThemeResolver.resolveColor(context, R.attr.colorPrimary);
  }
}
