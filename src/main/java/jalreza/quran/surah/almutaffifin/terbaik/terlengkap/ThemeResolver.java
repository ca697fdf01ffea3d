/*
 * Static helpers that read themes and colours. resolve picks the theme resource, resolveColor and
 * resolveResourceId read theme attributes, and the rest is colour arithmetic on packed ARGB ints.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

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
                // The manifest theme of the activity is read. A value of 0 means the activity
                // declares none, and so does a NameNotFoundException, which falls through to the
                // application theme.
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

    /** The colour a theme attribute gives, or 0 when the theme sets none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute is asked to follow references, so an attribute that points at another
        // attribute ends at its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute names a colour resource; otherwise the colour
        // is held inline in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource a theme attribute names, or 0 when the theme sets none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour that a style sets, or 0. */
    public static int getStyleColor(Context context, int style) {
        // A colour that the style leaves unset reads as the default 0. The TypedArray is recycled
        // after one read because it comes from a shared pool.
        TypedArray array = context.obtainStyledAttributes(style, new int[] {R.attr.colorPrimary});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** Black or white, whichever reads better on color. */
    public static int contrastColor(int color) {
        // This is weighted brightness on a 0 to 1 scale. Pure red, 255,0,0, gives 0.299, so the
        // text is white; yellow, 255,255,0, gives 0.886, so it is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour halfway between a and b. */
    public static int blendColor(int a, int b) {
        // Each channel, alpha included, is averaged with integer division. Opaque black and opaque
        // white give alpha 255 and 127 on each colour channel.
        return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
                (Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
    }
}
