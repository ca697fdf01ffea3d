/*
 * Robolectric tests that drive the audio screen Audio463069 from its views, menus and dialogs. The
 * playback and cache services are bound by ServiceRunner, and the tests check their state through
 * the service objects and the broadcasts they send. Before each test, every MediaPlayer shadow
 * that gets created is collected, the shared current playlist is reset, the services are bound,
 * and the activity is started. Setup then waits until the list lays out its three bundled tracks.
 * Work moves back and forth between the services and the main looper, so almost every action is
 * followed by settle or a polling await.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen as the app joins it, with its services run by the test. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private static final String P = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer shadow created during a test, in creation order. Counting them shows
     * whether an action reused the player or built a new one, and the last one is the player that
     * is currently active.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceRunner runner;
    private AudioCacheService cache;
    private AudioService player;
    private ActivityController<Audio463069> controller;
    private Audio463069 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        // The create listener is static shadow state, so close resets it after each test. Without
        // that reset, one test's players would end up in another test's list.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new ServiceRunner(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DELETED",
                FileDownloader.BROADCAST_PROGRESS);
        // Clears the playlist the manager keeps between screens, so the screen builds its list
        // from the track arrays again and no earlier test's playlist carries over.
        Audio463069_PlaylistManager.setCurrentPlaylist(null);
        // The 65000 given here becomes the duration the players report, and that is why the screen
        // test later expects a total time of 1:05.
        runner.bindAudioServices(65000);
        cache = runner.service(AudioCacheService.class);
        player = runner.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio463069.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        assertTrue(runner.await(listShows(3)));
    }

    @After
    public void close() {
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * Returns a check for runner.await. It measures and lays out the RecyclerView at 480 by 800 so
     * that rows get created, and then requires the adapter count and the child count to both equal
     * the expected number. If the adapter has the items but no rows are laid out, the check fails.
     */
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

    /**
     * Pumps the service work, idles the main looper for 50 ms, and pumps again. A service may post
     * work to the main thread, and that work may in turn start more service work, so one pass is
     * not enough.
     */
    private void settle() throws Exception {
        runner.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        runner.pump();
    }


    /**
     * Builds a real context menu for the row at the given position by using the screen's
     * two-argument onCreateContextMenu, so the tests can inspect which entries exist.
     */
    private Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, position);
        return menu;
    }

    /**
     * Returns the first item whose group id matches, or null when the menu has no such entry. The
     * tests pick entries by group because group ids are what the screen handles.
     */
    private static MenuItem entry(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Fails with the group id named when the entry is missing. Otherwise it selects the entry and
     * settles so the resulting service work has finished before the next assertion.
     */
    private void choose(int position, int group) throws Exception {
        MenuItem item = entry(contextMenu(position), group);
        assertNotNull("entry " + group, item);
        screen.onContextItemSelected(item);
        settle();
    }

    @Test
    public void theControlsPausePlayStepSeekAndStop() throws Exception {
        list.getChildAt(0).performClick();
        settle();
        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        settle();
        assertTrue(player.isPlaying());
        // Pausing and then playing resumes the same MediaPlayer, so only one player exists after
        // the round trip.
        assertEquals(1, players.size());

        screen.findViewById(R.id.next).performClick();
        settle();
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(player.getCurrentItem().title, text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        settle();
        assertEquals(0, player.getPlaylist().getCurrentIndex());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar listener is called directly with fromUser set to true, so the screen treats
        // this as a user seek to 30000 ms. That shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Stop is reached through the options menu rather than a view, and afterward the position
        // label returns to 0:00.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        settle();
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndApplied() throws Exception {
        list.getChildAt(0).performClick();
        settle();
        // The modes are saved in a preferences file named after the package plus AudioActivity,
        // under the keys PLAYLIST_MODE and REPEAT_MODE, and the mode names are stored as strings.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylistMode());

        // Starting from OFF, each tap on the repeat indicator moves one step: OFF to ONE_TRACK,
        // then ALL_TRACKS, then back to OFF. Each step is applied to the service and saved at
        // once.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : cycle) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, player.getRepeatMode());
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        }
        // The menu entry sets the mode directly instead of stepping through the cycle.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void shareTellsWhatPlaysAndRefreshExpandsTheListAgain() throws Exception {
        list.getChildAt(2).performClick();
        settle();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, player.getCurrentItem().title),
                share.getStringExtra(Intent.EXTRA_TEXT));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While refresh runs, its action view stays expanded, and it collapses when the reload
        // finishes. The test waits for the collapse before it counts the rows.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isActionViewExpanded();
            }
        }));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /**
     * Selects the context entry with group 6 on the given row and waits until the screen marks its
     * track info dialog as showing. For a stream, that can take a lookup over the network.
     */
    private void lookUp(int position) throws Exception {
        choose(position, 6);
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.showingTrackInfo;
            }
        }));
    }

    /**
     * Returns the text of the dialog field, or null when the screen hid the view because it had
     * nothing to show.
     */
    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackInfoShowsAndSurvivesRotation() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio463069_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio463069_track_descriptions);
        lookUp(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(titles[1], field(dialog, R.id.title_text));
        assertEquals(descriptions[1], field(dialog, R.id.description_text));
        ok(dialog);

        try (TestHttpServer server = new TestHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,10,128,Live now</body></html>");
            AudioItem.AudioItemBuilder stream = new AudioItem.AudioItemBuilder();
            stream.url = server.url("/stream");
            stream.title = "Live";
            stream.trackType = AudioItem.TrackType.STREAM;
            ((PlaylistAdapter) list.getAdapter()).playlist.items.add(stream.build());
            lookUp(3);
            assertTrue(screen.trackInfoShoutcast.contains("128"));
            // The same dialog object is reused for each lookup, so the earlier reference can still
            // be used to dismiss it.
            ok(dialog);
        }

        // The first track has a year tag. Robolectric prepares a managed dialog only when it builds
        // it, so what the reused dialog shows is read from the fields, then from the rebuilt dialog.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor asset = app.getAssets().openFd("Audio463069/verses_1_6.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        lookUp(0);
        // The shoutcast text is cleared for an asset track, so nothing from the earlier stream
        // lookup remains.
        assertEquals("", screen.trackInfoShoutcast);

        String status = text(R.id.track_title);
        // Recreating the activity checks that the status text and the showing flag are restored
        // from saved state. No lookup is left pending, because gettingTrackInfo is null.
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals(status, text(R.id.track_title));
        assertNull(screen.gettingTrackInfo);
        assertTrue(screen.showingTrackInfo);
        // Robolectric keeps no managed dialogs to restore, so the system's reshow is done here.
        screen.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(titles[0], field(restored, R.id.title_text));
        assertEquals("2020", field(restored, R.id.year_text));
        assertNull(field(restored, R.id.shoutcast_text));
        assertEquals(descriptions[0], field(restored, R.id.description_text));
    }

    @Test
    public void aRingtoneIsSetAfterTheSettingsAndStorageSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // While WRITE_SETTINGS is denied, choosing group 1 asks first and then sends the user to
        // the system screen for managing that setting.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The result from settings leads to a storage permission request, and the service is not
        // started until that permission is granted.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // Type 1 is RingtoneManager.TYPE_RINGTONE. The item's URL is the asset path under the
        // Audio463069 folder.
        assertEquals(1, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("verses_1_6.wav", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM"))
                .url.replace("Audio463069/", ""));
    }

    @Test
    public void aRemoteTrackIsDownloadedPlayedCancelledAndDeleted() throws Exception {
        byte[] body = new byte[4096];
        CountDownLatch release = new CountDownLatch(1);
        try (TestHttpServer server = new TestHttpServer()) {
            // The remote file has 4096 bytes and is served in full. The long file is announced as
            // 6 MiB but held until the release latch opens, which keeps its download in progress
            // while the test cancels it.
            server.serve("/remote.mp3", "audio/mpeg", body).serveHeld("/long.mp3", 6 * 1024 * 1024, release);
            Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
            for (String name : new String[] {"remote", "long"}) {
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.url = server.url("/" + name + ".mp3");
                item.title = name;
                item.trackType = AudioItem.TrackType.REMOTE;
                playlist.items.add(item.build());
            }
            // The two REMOTE tracks become indices 3 and 4 after the three bundled ones, so the
            // list must show five rows.
            list.getAdapter().notifyDataSetChanged();
            assertTrue(runner.await(listShows(5)));
            String url = playlist.getItemUrl(3);

            // An asset track offers play, not the cache entries; a remote one offers downloads.
            Menu assetMenu = contextMenu(0);
            assertNotNull(entry(assetMenu, 14));
            assertNull(entry(assetMenu, 11));
            assertNull(entry(assetMenu, 19));
            assertNotNull(entry(contextMenu(3), 12));

            // Group 11 on a remote track downloads it and then plays it. The player's data source
            // is the local cache path, not the server URL.
            choose(3, 11);
            assertTrue(runner.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return player.isPlaying();
                }
            }));
            String path = cache.getLocalPath(url);
            assertEquals(DataSource.toDataSource(path), players.get(players.size() - 1).getDataSource());
            assertEquals(3, player.getPlaylist().getCurrentIndex());
            assertTrue(runner.await(listShows(5)));
            // A row that is both playing and cached shows the two state labels joined by a middle
            // dot.
            assertEquals(app.getString(R.string.track_state_playing) + " \u00b7 " + app.getString(R.string.track_state_cached),
                    ((TextView) list.getChildAt(3).findViewById(R.id.state)).getText().toString());
            Menu playing = contextMenu(3);
            assertNotNull(entry(playing, 16));
            assertNotNull(entry(playing, 17));
            assertNotNull(entry(playing, 19));

            // Group 17 stops playback, and group 19 removes the cached file, which the DELETED
            // broadcast and the missing file confirm.
            choose(3, 17);
            assertTrue(player.isStopped());
            choose(3, 19);
            assertTrue(runner.await(runner.received(P + "AudioCache.broadcast.DELETED")));
            assertFalse(new File(path).exists());

            // Clearing the broadcasts makes sure the progress broadcast being awaited comes from
            // this download.
            runner.broadcasts.clear();
            choose(4, 12);
            // The cancel comes while the transfer waits for the rest of the file.
            assertTrue(runner.await(runner.received(FileDownloader.BROADCAST_PROGRESS)));
            assertEquals(CacheItem.DownloadState.DOWNLOADING, cache.getItem(playlist.getItemUrl(4)).downloadState);
            assertTrue(runner.await(listShows(5)));
            assertEquals(app.getString(R.string.track_state_downloading),
                    ((TextView) list.getChildAt(4).findViewById(R.id.state)).getText().toString());
            // The cancel is sent first and the latch is released afterward. Releasing it lets the
            // held request end so the downloader can notice the cancel, and the item ends as
            // CANCELLED with nothing cached.
            choose(4, 13);
            release.countDown();
            assertTrue(runner.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return cache.getItem(playlist.getItemUrl(4)).downloadState == CacheItem.DownloadState.CANCELLED;
                }
            }));
            assertFalse(cache.isCached(playlist.getItemUrl(4)));
        }
    }

    @Test
    public void theListComesFromTheTrackArraysAndATapPlays() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio463069_track_titles);
        View row = list.getChildAt(1);
        assertEquals(titles[1], ((TextView) row.findViewById(R.id.title)).getText().toString());
        // Building the list from the arrays also saves the playlist, and the stored status reads
        // SAVED.
        assertEquals(LoadStatus.SAVED, Audio463069_PlaylistManager.readStatus(app));

        row.performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals(titles[1], player.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        // The 65000 ms duration set in open is shown as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(app.getString(R.string.track_state_playing),
                ((TextView) list.getChildAt(1).findViewById(R.id.state)).getText().toString());
    }
}
