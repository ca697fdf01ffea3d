/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a LoadStatus to a private
 * SharedPreferences file, so other components can poll progress through the static is…() helpers
 * without binding to the service. A static current playlist links the requests: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. As a result, EXPAND fails unless a playlist was loaded
 * or set beforehand. CANCEL is acted on in onStartCommand on the main thread, because the worker
 * would only reach it after the running request finished.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio463069_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of the static accessors; it outlives
     * a single request.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can reach the loader
     * or expander that is currently working.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status, used when building broadcasts; setStatus keeps it in step
     * with the persisted value.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio463069_PlaylistManager() {
        super("Audio463069_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so any successfully read
     * file is accepted.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Audio463069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, the loader failed, the file is missing or
     * unreadable, or the saved copy is stale; each of these except cancellation and loader failure
     * records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // The timestamp is taken before reading, so the age is measured against the moment
                // the load began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    long age = now - playlistLoader.savedAtMillis;
                    // With maxAgeMillis of one day, a file saved 25 hours ago, or one stamped in
                    // the future (negative age), counts as STALE and no playlist is built.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistLoader, this, (byte) 0);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and returns UNKNOWN if nothing has been stored
     * yet. A stored string that is not a LoadStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs;
        prefs = context.getSharedPreferences(
                "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFKEY_STATUS)) {
                String statusStr = prefs.getString(PREFKEY_STATUS, LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Receivers can build broadcast actions from this, e.g. getActionPrefix() +
     * "broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio463069_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a fresh PlaylistLoader to an app-private file and broadcasts
     * PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an IOException all
     * end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            Playlist.PlaylistLoader loader = playlistLoader;

            try {
                // The loader state tracks the write so onDestroy and onStartCommand can see that a
                // save is running.
                loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
                DataOutputStream out = null;
                try {
                    // MODE_PRIVATE replaces any existing file with that name.
                    out = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

                    loader.write(out);

                    loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
                } catch (IOException e) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                    throw e;
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }

                setStatus(LoadStatus.SAVED);

                Intent intent;

                intent = new Intent();
                intent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the shared failure path below, which is reached only by
                // invalid arguments or a caught IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a status is visible to readStatus in other components as
     * soon as this method returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        SharedPreferences prefs;
        prefs = getSharedPreferences(
                "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //noinspection CommitPrefEdits
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, which tells receivers which step failed or
     * was cancelled; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status rather than an instance field, so they work from
     * any component while the service is running or after it has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an in-flight load or save as cancelled and cancels a pending or running expansion,
     * except when the service status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING ||
                    playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.stage == Playlist.PlaylistExpander.BuildStage.PENDING ||
                    playlistExpander.stage == Playlist.PlaylistExpander.BuildStage.BUILDING) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so two requests
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                long maxAgeMillis;

                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; newLoadIntent always
                // supplies 0.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // A playlist read while a cancel arrived is discarded, and CANCELLED_LOADING is
                // reported instead of a load result.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;

                } else {
                    Intent broadcastIntent;

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                Playlist source;
                int filesResId, titlesResId, descrResId, trackTypesResId;
                String filename;
                boolean savePlaylist = false;
                String playlistId = null;

                // Builds a new playlist from the current playlist's id, name and metadata plus
                // tracks read from four string-array resources. All four resource ids must name
                // string arrays, because a missing extra leaves 0, which getStringArray rejects
                // with an exception.
                setStatus(LoadStatus.EXPANDING);

                source = getCurrentPlaylist();

                if (source == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = source.id;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename still enables it, and
                // savePlaylist then reports ERROR_SAVING.
                savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descr = res.getStringArray(descrResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Id and name pass through the constructor and the remaining
                            // descriptive fields are copied here, so the expanded playlist keeps
                            // the source's identity.
                            playlistExpander.title = source.title;
                            playlistExpander.description = source.description;
                            playlistExpander.summary = source.summary;
                            playlistExpander.category = source.category;

                            playlist = playlistExpander.addTracks(files, titles, descr,
                                    trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked after build() so that a cancel arriving during expansion is reported as
                // CANCELLED_EXPANDING instead of a result.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // Order after success: AudioService is notified, the expanded playlist becomes
                    // current, PLAYLIST_EXPANDED is broadcast, and then the optional save runs.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent;

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none has been loaded or expanded,
                // savePlaylist receives null and reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel command is processed in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before super queues the intent for the worker. A CANCEL therefore
     * takes effect at once: it flags the loader and expander currently in use and calls stopSelf.
     * The queued CANCEL itself does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This value also names the SharedPreferences file used by readStatus and setStatus, while the
     * extras use a separate prefix.
     */
    private static final String ACTION_PREFIX =
            "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069" + ".PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_PREFIX =
            "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Key within that preferences file under which the LoadStatus name is stored.
     */
    private static final String PREFKEY_STATUS = "STATUS";

}
