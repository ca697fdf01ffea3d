/*
 * Gives every screen the same setup order. The subclass's setContentView runs first, so the
 * toolbar lookup that follows can find R.id.toolbar in the inflated layout. The toolbar becomes
 * the action bar only when the subclass enables it and the layout has one, and the Up arrow
 * follows isParentReachable. After creation, onPostCreate reports the toolbar's colours to
 * onToolbarSwatchReady. An Up press starts the first listed parent class with CLEAR_TOP and
 * finishes this screen.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: it sets the content, the toolbar with its colours and title, and
 * Up navigation to the parent screen named by getParentClassNamesArray.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with Up: only in the given style, and only
     * when the screen names a parent other than itself.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            // The style is checked first, so a mismatch hides Up whatever parents are named; style
            // must not be null, since equals is called on it.
            if (!style.equals(activity.getString(R.string.app_style))) {
                return false;
            }
            String[] parents = activity.getParentClassNamesArray();
            // Only the first entry counts; a screen that names itself first is treated as having
            // no parent, so Up never restarts it.
            return parents != null && parents.length > 0 && !activity.getClass().getName().equals(parents[0]);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before findViewById, or the toolbar is not yet in the view tree.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // setSupportActionBar has just run, so getSupportActionBar returns the toolbar's
            // action bar here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title));
        }
    }

    /** Once the screen has built its views, it is told the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a plain ColorDrawable, such as an image or a gradient, is
            // reported as -1.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ContextCompat.getColor(this, R.color.toolbar_title));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and showDefaultItems are not read; only the base menu handling runs.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                // The class is looked up by its name; if no such class exists, the press is
                // reported as unhandled instead of crashing.
                Class<?> parent = Class.forName(getParentClassNamesArray()[0]);
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings an existing parent in the task to the front instead of stacking
                // a new one, and finish removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        // Other items, and Home when no parent is reachable, get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
