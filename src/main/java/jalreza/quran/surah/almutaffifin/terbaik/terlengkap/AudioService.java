/*
 * Uses one MediaPlayer per track. play() releases the old player, chooses the source (an asset
 * file, a cached file or the URL) and prepares the new one asynchronously. onPrepared resumes the
 * saved position and starts playback, onCompletion advances the playlist, and an error stops
 * playback and broadcasts a message. Every state change is copied into the playlist and broadcast.
 * Until the binding to AudioCacheService connects, remote tracks stream and no positions are
 * saved. A static instance lets a playlist that finishes loading later start the PLAY that was
 * waiting for it.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the app's assets, tracks that the download
 * cache holds from their local file, other tracks streamed from their URL. It is started with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bound by the audio screen, tells of its state in
 * local broadcasts, and keeps each track's play position in the cache to resume from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  private static final String PREFIX = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.";
  private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

  /** The running service, which the playlist manager's hooks reach. */
  private static volatile AudioService instance;

  /** Playback errors since the screen last reset the count. */
  public int errorCount;

  /**
   * Playlist callbacks are posted to the main looper, so they touch the fields on the same thread
   * that runs the start commands.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;
  private MediaPlayer player;
  private Playlist playlist;
  private AudioItem currentItem;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * True only between onPrepared and the next releasePlayer; every query to the player checks it.
   */
  private boolean prepared;
  private boolean streaming;
  private String nowPlayingText = "";

  /** A PLAY for a playlist the service doesn't hold waits for the manager to load it. */
  private boolean autoPlay;
  private String pendingPlaylistId;
  /**
   * Stays -1 when PLAY named no track.
   */
  private int pendingTrackIndex = -1;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Until this runs, cacheService is null: cached files are ignored and positions are neither
      // saved nor restored.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  /** A playlist the manager loaded: played when a PLAY is waiting for it. */
  static void onPlaylistLoaded(final Playlist playlist) {
    // Read once, so the instance checked is the same one posted to. When no service is running,
    // the playlist is dropped.
    final AudioService service = instance;
    if (service != null) {
      service.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          service.takeLoadedPlaylist(playlist);
        }
      });
    }
  }

  /** A playlist the manager expanded: played when a PLAY is waiting for it. */
  static void onPlaylistExpanded(Playlist playlist) {
    onPlaylistLoaded(playlist);
  }

  private void takeLoadedPlaylist(Playlist loaded) {
    // Only the playlist that a waiting PLAY asked for is taken. Any other load, or one that
    // arrives after autoPlay was cleared, is ignored.
    if (autoPlay && loaded != null && EqualityHelper.areEqual(pendingPlaylistId, loaded.id)) {
      autoPlay = false;
      pendingPlaylistId = null;
      setPlaylist(loaded);
      play(pendingTrackIndex);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // BIND_AUTO_CREATE creates the cache service if needed, and the binding keeps it alive until
    // unbindService in onDestroy.
    bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
        cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    // stop saves the position while cacheService is still set, which is why it comes before
    // unbinding.
    stop();
    unbindService(cacheConnection);
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent does nothing. START_NOT_STICKY keeps the system from recreating the service
    // after a kill unless intents are still pending.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
      // A PLAY that names a playlist other than the held one is parked, and the sender's load
      // intent is fired; takeLoadedPlaylist plays the playlist when it arrives.
      if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (load != null) {
          try {
            load.send();
          } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent clears autoPlay, so a late arrival is not played.
            autoPlay = false;
          }
        }
      } else if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
        player.start();
        setState(PlaybackState.Playing);
      } else {
        // Otherwise the track starts afresh; a PLAY with no index plays the first track.
        play(index == -1 ? 0 : index);
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      // A skip is passed as MANUAL. Only when next() reports a move is the new current index
      // played.
      if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
        play(playlist.getCurrentIndex());
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null && playlist.previous()) {
        play(playlist.getCurrentIndex());
      }
    }
    return START_NOT_STICKY;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  /** Whether the track plays from the network rather than from the app or the cache. */
  public boolean isStreaming() {
    return streaming;
  }

  public int getDuration() {
    // Gives -1 while no track is prepared.
    return prepared ? player.getDuration() : -1;
  }

  /** The play position in milliseconds, or -1 when no track is prepared. */
  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int position) {
    if (prepared) {
      player.seekTo(position);
      // The broadcast carries the requested position, not the one the player settles on.
      broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public Playlist.RepeatMode getRepeatMode() {
    // With no playlist, repeat reads as OFF and setRepeatMode is ignored.
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.PlaylistMode getPlaylistMode() {
    return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
  }

  /** False drops a PLAY that waits for its playlist. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  private void play(int index) {
    // No playlist, or an invalid index, leaves the current player and state untouched.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    // The old track's position must be saved before its player is released, because releasing
    // clears prepared and the position can no longer be read.
    savePosition();
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    // Falls back to the URL when the title is null or empty, so a track titled "" shows its URL.
    nowPlayingText = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
    streaming = false;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // Both broadcasts go out before the source is set, so listeners learn of the new track even
    // when preparing fails right after.
    broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    try {
      if (currentItem.isAsset()) {
        // Asset URLs are relative to the playlist's audioFolder when it has one: folder "audio"
        // with url "a.mp3" opens "audio/a.mp3".
        String path = playlist.audioFolder != null ? playlist.audioFolder + "/" + currentItem.url : currentItem.url;
        AssetFileDescriptor descriptor = getAssets().openFd(path);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // setDataSource has taken the descriptor by this point, so it is closed right away.
        descriptor.close();
      } else if (cacheService != null && cacheService.isCached(currentItem.url)
          && new File(cacheService.getLocalPath(currentItem.url)).exists()) {
        player.setDataSource(cacheService.getLocalPath(currentItem.url));
      } else {
        streaming = true;
        player.setDataSource(currentItem.url);
      }
      setState(PlaybackState.Preparing);
      // Preparing is announced first; the player then calls either onPrepared or onError.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A missing asset, a bad URL or any other exception here counts as a playback error.
      fail(e.getMessage());
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    prepared = true;
    if (cacheService != null) {
      // Playback resumes only from a position inside the track: 30000 in a 180000 ms track seeks
      // there, while 0 or a position past the end starts from the beginning.
      int position = cacheService.getItem(currentItem.url).position;
      if (position > 0 && position < mediaPlayer.getDuration()) {
        mediaPlayer.seekTo(position);
      }
    }
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (cacheService != null) {
      // The position of a finished track is reset, so the next play of it starts at 0.
      cacheService.savePosition(currentItem.url, 0);
    }
    releasePlayer();
    // The playlist decides whether to move on; when next() returns false, the service stops.
    if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
      play(playlist.getCurrentIndex());
    } else {
      setState(PlaybackState.Stopped);
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    fail(null);
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  private void fail(String reason) {
    errorCount++;
    releasePlayer();
    setState(PlaybackState.Stopped);
    // The cause is appended after ": " when it is known, so an exception from play() adds its
    // message.
    String message = getString(R.string.error_playing_track, nowPlayingText);
    broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
        reason != null ? message + ": " + reason : message));
  }

  private void pause() {
    // Only a playing track is paused; a request that arrives while preparing is ignored.
    if (state == PlaybackState.Playing) {
      player.pause();
      savePosition();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    // With no player, stopping does nothing and sends no state broadcast.
    if (player != null) {
      savePosition();
      releasePlayer();
      setState(PlaybackState.Stopped);
    }
  }

  /** Keeps the position of the track being played, for the next play to resume from. */
  private void savePosition() {
    // Nothing is saved before the cache service connects or before the track is prepared.
    if (prepared && cacheService != null && currentItem != null) {
      cacheService.savePosition(currentItem.url, player.getCurrentPosition());
    }
  }

  private void releasePlayer() {
    // prepared is cleared first, so the getters stop using the player before it is released.
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The playlist carries the state too, so code holding only the playlist can read it.
      playlist.state = newState;
    }
    broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
        .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
  }

  private void broadcast(Intent intent) {
    // The category is added so that receivers filtering on CATEGORY_DEFAULT match these
    // broadcasts.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }
}
