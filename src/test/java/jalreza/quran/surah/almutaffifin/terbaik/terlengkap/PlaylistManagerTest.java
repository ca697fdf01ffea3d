/*
 * Runs Audio463069_PlaylistManager through ServiceRunner with the same LOAD, EXPAND and CANCEL
 * intents the audio screen sends, then waits for its local broadcasts. The manager keeps the
 * current playlist in static state, reachable through getCurrentPlaylist and setCurrentPlaylist,
 * and its load status through readStatus, so each test starts by clearing the playlist. Expanding
 * with SAVE_AFTER_EXPANDING writes the JSON file that later loads read, and a load compares the
 * file's age with MAX_AGE_MILLISECS. The tests cover a save and load round trip, missing and stale
 * files, and cancelling a load that is still reading.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, as the audio screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Names are spelled out as strings; the two prefixes differ, as ACTION contains Audio463069
     * and EXTRA does not.
     */
    private static final String ACTION = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.";
    private static final String EXTRA = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.";
    /**
     * One file name shared by saving, loading and the pipe test.
     */
    private static final String FILE = "Audio463069_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        // The runner hears only these five broadcasts, and a new runner per test ignores receivers
        // left by earlier tests.
        runner = new ServiceRunner(ACTION + "broadcast.PLAYLIST_LOADED", ACTION + "broadcast.PLAYLIST_NOT_LOADED",
                ACTION + "broadcast.PLAYLIST_EXPANDED", ACTION + "broadcast.PLAYLIST_SAVED", ACTION + "broadcast.ERROR");
        // Clears static state so no test starts with a playlist left by another.
        Audio463069_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Loads FILE unless it is older than maxAgeMillis, in which case PLAYLIST_NOT_LOADED carries
     * STALE.
     */
    private Intent load(long maxAgeMillis) {
        return new Intent(ACTION + "action.LOAD", null, app, Audio463069_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /**
     * Removing the matched intent makes a later wait for the same action need a new broadcast,
     * e.g. the second PLAYLIST_NOT_LOADED in the stale test.
     */
    private Intent awaitBroadcast(final String action) throws Exception {
        assertTrue(action, runner.await(runner.received(ACTION + "broadcast." + action)));
        Intent intent = runner.broadcast(ACTION + "broadcast." + action);
        runner.broadcasts.remove(intent);
        return intent;
    }

    /** Expands the track arrays into a playlist and saves it, as the audio screen asks. */
    private Playlist expandAndSave() throws Exception {
        // An empty playlist with the id is set as current before EXPAND, and PLAYLIST_EXPANDED
        // reports that id back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio463069";
        Audio463069_PlaylistManager.setCurrentPlaylist(builder.build());
        runner.start(new Intent(ACTION + "action.EXPAND", null, app, Audio463069_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio463069_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio463069_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio463069_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio463069_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("Audio463069", awaitBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Read between the two broadcasts: the expanded playlist is current once PLAYLIST_EXPANDED
        // arrives.
        Playlist expanded = Audio463069_PlaylistManager.getCurrentPlaylist();
        assertEquals(FILE, awaitBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // A finished save leaves the status SAVED.
        assertEquals(LoadStatus.SAVED, Audio463069_PlaylistManager.readStatus(app));
        return expanded;
    }

    @Test
    public void expandSaveThenLoadGivesTheSameList() throws Exception {
        Playlist expanded = expandAndSave();
        String[] titles = app.getResources().getStringArray(R.array.Audio463069_track_titles);
        // One item per title; item 1 must carry the second title and the ASSET type.
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(1).trackType);

        // Clearing makes the load rebuild the playlist from the file instead of reusing the one in
        // memory.
        Audio463069_PlaylistManager.setCurrentPlaylist(null);
        // A day's maximum age, so the file just written counts as fresh.
        runner.start(load(24 * 60 * 60 * 1000L));
        assertEquals(FILE, awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.FRESH, Audio463069_PlaylistManager.readStatus(app));
        Playlist loaded = Audio463069_PlaylistManager.getCurrentPlaylist();
        // Items and timestamp must both come back equal, so the timestamp travels through the
        // file.
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.timestamp, loaded.timestamp);
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        // With no file yet, even a maximum age of 0 reports NOT_FOUND, not STALE.
        runner.start(load(0));
        assertEquals(LoadStatus.NOT_FOUND.name(), awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // Sleeping 20 ms makes the file older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        runner.start(load(10));
        assertEquals(LoadStatus.STALE.name(), awaitBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.STALE, Audio463069_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        // The file is a pipe, so the load waits for its data until the test writes it.
        File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // Needs a mkfifo command; a nonzero exit fails the test. Reading a FIFO blocks until a
        // writer opens it and writes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        runner.start(load(0));
        // Waits until the manager is busy on the pipe, so CANCEL arrives during the load and not
        // before it.
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Audio463069_PlaylistManager.isLoadingOrExpanding(app);
            }
        }));
        runner.start(new Intent(ACTION + "action.CANCEL", null, app, Audio463069_PlaylistManager.class));
        // Writing "{}" lets the blocked read finish, so the cancelled load can report back.
        OutputStream out = new FileOutputStream(pipe);
        out.write("{}".getBytes());
        out.close();
        // The cancel is reported as ERROR with CANCELLED_LOADING, and no playlist is set.
        assertEquals(LoadStatus.CANCELLED_LOADING.name(), awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio463069_PlaylistManager.getCurrentPlaylist());
    }
}
