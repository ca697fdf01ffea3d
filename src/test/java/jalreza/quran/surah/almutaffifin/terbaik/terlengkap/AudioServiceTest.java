/*
 * Robolectric tests of the playback service, driven by start intents and checked through its
 * getters, the cache's saved positions and the broadcasts it sends. Setup collects the MediaPlayer
 * shadows, binds the services with a 5000 ms player duration, and gives the service a playlist of
 * the bundled asset tracks. Each command is sent through send, which also advances the main looper
 * a little so the player can prepare and report. Track ends are produced by advancing the clock
 * past the duration, and the repeat and shuffle modes then choose the next step.
 */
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

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service, with Robolectric's MediaPlayer as the host's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.";
    /**
     * Every player reports this duration, so finishTrack can run a track to its end.
     */
    private static final int DURATION = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceRunner runner;
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        runner = new ServiceRunner(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        runner.bindAudioServices(DURATION);
        cache = runner.service(AudioCacheService.class);
        service = runner.service(AudioService.class);
        // Idling here lets any main thread work from binding finish before the playlist is set.
        shadowOf(Looper.getMainLooper()).idle();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio463069";
        builder.items = new ArrayList<>();
        String[] files = app.getResources().getStringArray(R.array.Audio463069_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio463069_track_titles);
        for (int i = 0; i < files.length; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.url = files[i];
            item.title = titles[i];
            item.trackType = AudioItem.TrackType.ASSET;
            builder.items.add(item.build());
        }
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Sends an action to the service with a track index, then idles 20 ms so prepare and start
     * complete. Actions that ignore the index get -1.
     */
    private void send(String action, int index) throws Exception {
        runner.start(new Intent(P + "audio.action." + action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Collects the STATE values from the recorded broadcasts in the order they were sent, and
     * skips every other broadcast action.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    @Test
    public void playsPausesResumesSeeksAndStopsAnAssetTrack() throws Exception {
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertEquals(playlist.getItem(1).title, runner.broadcast(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(runner.broadcast(P + "broadcast.TRACK_CHANGED"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        // On pause, the position is written into the track's cache item, and playing the track
        // again later resumes from that saved value.
        assertEquals(pausedAt, cache.getItem(playlist.getItemUrl(1)).position);

        send("PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(1, players.size());

        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, runner.broadcast(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(3000, service.getCurrentPosition());

        send("STOP", -1);
        assertTrue(service.isStopped());
        // After a stop the service reports a position of -1. The state broadcasts cover the whole
        // run, starting from Preparing.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);

        // A track played again resumes where it was stopped.
        send("PLAY", 1);
        // The upper bound of 3100 leaves room for the 20 ms that send idles after the track starts
        // again at 3000.
        assertTrue(service.getCurrentPosition() >= 3000 && service.getCurrentPosition() < 3100);
    }

    private void finishTrack() {
        // Advances 50 ms past the track's 5000 ms duration so the player's completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 50));
    }

    @Test
    public void aTrackEndFollowsTheRepeatAndShuffleModes() throws Exception {
        int last = playlist.size() - 1;
        send("PLAY", last);
        finishTrack();
        // With repeat off, the last track ends in Stopped, and its saved position is reset to 0 so
        // it starts from the beginning next time.
        assertTrue(service.isStopped());
        assertEquals(0, cache.getItem(playlist.getItemUrl(last)).position);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", last);
        finishTrack();
        // With ALL_TRACKS set, the end of the last track wraps to index 0 and playback continues.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The track that ended starts from its beginning next time.
        assertEquals(0, cache.getItem(playlist.getItemUrl(last)).position);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The shuffle order is fixed as [2, 0, 1]. Index 0 is playing, so the next track in that
        // order is 1, and after 1 the order ends. With repeat off, the service then stops.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        assertTrue(service.isStopped());
    }

    private void addRemoteTrack(String url, String title) {
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.url = url;
        item.title = title;
        item.trackType = AudioItem.TrackType.REMOTE;
        playlist.items.add(item.build());
    }

    @Test
    public void aTrackThatFailsIsReported() throws Exception {
        String url = "http://127.0.0.1:9/broken.mp3";
        // The shadow throws this IOException when the URL is set as the data source. The service
        // counts the error, stops, and broadcasts the formatted message followed by the exception
        // text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        addRemoteTrack(url, "Broken");

        send("PLAY", playlist.size() - 1);
        assertTrue(service.isStopped());
        assertEquals(1, service.errorCount);
        assertEquals(app.getString(R.string.error_playing_track, "Broken") + ": unreachable",
                runner.broadcast(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
