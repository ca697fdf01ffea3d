package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs A1 to A9: the audio screen as the app joins it, with its services run by the test. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private static final String P = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceRunner runner;
    private AudioCacheService cache;
    private AudioService player;
    private ActivityController<Audio463069> controller;
    private Audio463069 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(65000, 10);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        runner = new ServiceRunner(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED");
        Audio463069_PlaylistManager.setCurrentPlaylist(null);
        runner.bindAudioServices();
        cache = runner.service(AudioCacheService.class);
        player = runner.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio463069.class).setup();
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(runner.await(listShows(3)));
    }

    @After
    public void close() {
        ShadowMediaPlayer.resetStaticState();
    }

    private Callable<Boolean> listShows(final int tracks) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.getAdapter() != null && list.getAdapter().getItemCount() == tracks && list.getChildCount() == tracks;
            }
        };
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void settle() throws Exception {
        runner.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        runner.pump();
    }

    @Test
    public void theListComesFromTheTrackArraysAndATapPlays() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio463069_track_titles);
        View row = list.getChildAt(1);
        assertEquals(titles[1], ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(LoadStatus.SAVED, Audio463069_PlaylistManager.readStatus(app));

        row.performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.track_state_playing),
                ((TextView) list.getChildAt(1).findViewById(R.id.state)).getText().toString());
    }
}
