/*
 * Drives the app as a user would from its launcher. It resolves the single launcher activity from
 * the manifest and checks its list against MainActivity.SCREENS. For each entry it clicks the
 * item, builds the started screen from the captured intent, checks its title and content, and
 * presses Up. A ServiceRunner created first answers the audio screen's binds and runs its started
 * services, so the track list and playback can be awaited. The launcher stays alive across the
 * whole loop, while each screen is destroyed before the next one opens.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The launch run: the manifest's launcher activity lists every screen by its title, opens each, and
 * each screen's Up returns to it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherListsAndOpensEveryScreen() throws Exception {
        final ServiceRunner runner = new ServiceRunner();
        // Done before any screen is built, so binds made while a screen is set up are answered;
        // every track reports a length of 1000 ms.
        runner.bindAudioServices(1000);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Exactly one activity in this package may answer MAIN/LAUNCHER; none or several fails
        // here.
        assertEquals(1, found.size());
        // The class is loaded by the name in the manifest entry, so the test follows whichever
        // activity the manifest declares.
        Class<?> launcherClass = Class.forName(found.get(0).activityInfo.name);
        Activity launcher = Robolectric.buildActivity(launcherClass.asSubclass(Activity.class)).setup().get();

        ListView list = launcher.findViewById(android.R.id.list);
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Class<? extends Activity> screen = MainActivity.SCREENS[i].asSubclass(Activity.class);
            // The title is found by convention, the simple class name plus "_activity_title"; a
            // missing string gives id 0, and getString(0) then throws.
            int titleId = launcher.getResources().getIdentifier(screen.getSimpleName() + "_activity_title",
                    "string", launcher.getPackageName());
            // Also checks that list order is SCREENS order.
            assertEquals(launcher.getString(titleId), list.getAdapter().getItem(i));

            list.performItemClick(null, i, i);
            // Pops the intent the click captured, so each pass sees only its own click.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screen.getName(), opened.getComponent().getClassName());

            // Building from the captured intent gives the screen whatever extras the launcher put
            // in it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, opened).setup();
            // Every listed screen must extend AndromoActivity, or this cast fails the test.
            AndromoActivity shown = (AndromoActivity) controller.get();
            assertEquals(launcher.getString(titleId), shown.getTitle().toString());
            WebView webView = shown.findViewById(R.id.webView1);
            // A screen with webView1 shows a page; any other is taken to be the audio screen.
            if (webView != null) {
                // The page lives in an asset folder named after the class, e.g. a class Foo loads
                // android_asset/Foo/index.html.
                assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html",
                        shadowOf(webView).getLastLoadedUrl());
            } else {
                // The audio screen lists its tracks and plays the one tapped.
                final RecyclerView tracks = shown.findViewById(R.id.recycler);
                // Nothing lays the list out here on its own, so each poll measures and lays it out
                // at 480×800 until rows exist; await also runs services and the main looper
                // between polls.
                assertTrue(runner.await(() -> {
                    tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                    tracks.layout(0, 0, 480, 800);
                    return tracks.getChildCount() > 0;
                }));
                tracks.getChildAt(0).performClick();
                // Playback starts through the started AudioService, which await keeps running.
                assertTrue(runner.await(() -> runner.service(AudioService.class).isPlaying()));
            }

            // android.R.id.home is the item id the Up button sends.
            MenuItem up = new RoboMenuItem(android.R.id.home);
            assertTrue(shown.onOptionsItemSelected(up));
            Intent back = shadowOf(shown).getNextStartedActivity();
            assertEquals(launcherClass.getName(), back.getComponent().getClassName());
            // Up must both start the launcher and finish the screen.
            assertTrue(shown.isFinishing());
            controller.destroy();
        }
    }
}
