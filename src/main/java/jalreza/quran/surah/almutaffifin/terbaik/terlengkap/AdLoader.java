/*
 * Screens call this with their ad layout. loadContentAd removes the layout's children and sets it
 * GONE, so it takes no space, and refresh has no effect.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad service runs in this build, so no ad is ever shown. The ad
 * area is emptied and hidden, and the screen's content takes its place.
 */
public final class AdLoader {

    /**
     * The private constructor leaves only the static methods in use.
     */
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout, AdPlacement placement) {
        // A null layout is skipped, and the activity and placement are never read.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Loads the ads again; with no ads shown, there is nothing to load. */
    public static void refresh() {
    }
}
