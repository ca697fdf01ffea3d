package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Theme look-ups for the screens.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /** The theme resource of the activity, or the application's theme when it sets none. */
    public static int resolve(Context context) {
        if (context instanceof Activity) {
            try {
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return context.getApplicationInfo().theme;
    }
}
