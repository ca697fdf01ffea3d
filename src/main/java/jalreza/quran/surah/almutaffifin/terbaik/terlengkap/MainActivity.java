/*
 * Builds its only view in code: a ListView of screen titles. Tapping a row starts the activity
 * class at that row's index. SCREENS and TITLES are parallel arrays read by the same index.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped. It is the parent
 * that the screens' Up goes back to.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Must keep the same length and order as TITLES, because row i shows TITLES[i] and opens
     * SCREENS[i]. An extra title with no screen would throw ArrayIndexOutOfBoundsException when
     * tapped.
     */
    static final Class<?>[] SCREENS = {
        Audio463069.class, Html118150.class, Html118151.class, Html118152.class, Html118153.class,
        Html118154.class
    };

    private static final int[] TITLES = {
        R.string.Audio463069_activity_title, R.string.Html118150_activity_title,
        R.string.Html118151_activity_title, R.string.Html118152_activity_title,
        R.string.Html118153_activity_title, R.string.Html118154_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // The strings are resolved here, so the adapter receives plain text in the current
            // locale.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // A view needs an id for its scroll position to be saved and restored when the activity is
        // recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position of the tapped row indexes SCREENS directly.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
