/*
 * Shows a list of audio tracks, plays them through a bound audio service, and marks each row with
 * its download and playback state taken from a bound cache service. The playlist is either built
 * at once from four parallel string-array resources or loaded and expanded by a separate playlist
 * manager service, which answers with local broadcasts. Receivers registered in onStart and
 * removed in onStop update the player bar, redraw the list and start CacheSyncTask passes that
 * bring cache records in line with storage and the player. Repeat and shuffle modes are stored in
 * shared preferences and copied into both this activity's playlist and the service's playlist. A
 * long press on a row offers ringtone, notification and alarm setting after permission steps,
 * sharing, a track info dialog, and download and playback commands.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An activity for displaying audio in a list.
 */
public class Audio463069
  extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener
{

  // Brings the cache records of the playlist items in line with the
  // cached files on storage and with the state of the player.

  final class CacheSyncTask
    extends AsyncTask<Object, Object, Object>
  {
    /**
     * The activity whose playlist, services and list this task reads; startCacheSync sets it
     * before execute, and doInBackground dereferences it without a null check.
     */
    Audio463069 owner;

    /**
     * Runs off the main thread and returns a Boolean telling onPostExecute whether any cache
     * record changed. When the activity has no playlist or the cache service is not connected,
     * nothing is checked and the result is false.
     */
    @Override
    protected final Object doInBackground(final Object... params)
    {
      // Set only after a call that writes a cache record, so a pass that finds everything in order
      // causes no redraw.
      boolean changedAnything = false;

      if ((owner.currentPlaylist != null) && (owner.audioCacheService != null))
      {
        // Is external storage available?

        boolean extStorage = false;
        // A read-only mount still counts as available, because the pass only tests whether cached
        // files exist.
        final String extStorageState =
          Environment.getExternalStorageState();
        if ((Environment.MEDIA_MOUNTED.equals(extStorageState)) ||
            (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)))
        {
          extStorage = true;
        }

        // Are we on WiFi?
        final boolean onWiFi = NetworkChecker.isOnWifi();

        // With a connected audio service the pass also writes playback states; the else branch
        // below handles the case without one and only checks files.
        if (owner.audioService != null)
        {
          // Get the current audio item and whether it is the current audio item
          AudioItem curItem = null;
          // isCurrent is true only when the service holds a playlist matching this one; otherwise
          // a placeholder item from AudioItem.none() stands in, so no row here is taken as the
          // service's current track.
          boolean isCurrent = owner.currentPlaylist.matches(owner.audioService.getPlaylist());
          if (isCurrent)
          {
            curItem = owner.audioService.getCurrentItem();
          }

          else
          {
            curItem = AudioItem.none();
          }

          // The size is read once; the loop ends early when the task is cancelled, as happens when
          // startCacheSync starts a new pass or onStop runs.
          final int length = owner.currentPlaylist.size();

          for (int i = 0; i < length; i++)
          {
            if (isCancelled())
            {
              break;
            }

            // A null entry is skipped rather than ending the pass, so later items are still
            // checked.
            final AudioItem item = owner.currentPlaylist.getItem(i);
            if (item == null)
            {
              // No item, skip it
              continue;
            }

            // The item URL is the key for every cache service call in this loop.
            final String urlString = item.url;

            // Check whether this item is the current item by comparing
            // the trimmed URLs.
            boolean isCurrentItem = false;
            if ((curItem != null) && (item.url != null) &&
                (curItem.url != null))
            {
              // Both URLs go through trimUrl and are compared ignoring case, so two spellings that
              // differ only in case, or in whatever trimUrl removes, count as the same track.
              final String trimmedItemUrl = AudioItem.trimUrl(item.url);
              final String trimmedCurrentUrl = AudioItem.trimUrl(curItem.url);
              isCurrentItem = trimmedItemUrl
                .equalsIgnoreCase(trimmedCurrentUrl);
            }

            // Does the cache have information about this item?
            if (owner.audioCacheService.hasItem(urlString))
            {
              // Yes
              final CacheItem rec = owner.audioCacheService
                .getItem(urlString);
              // Is the item marked as cached?
              if (rec.cached)
              {
                // Yes, unmark it when its file is gone
                if (!(extStorage && owner.isCachedFileAvailable(rec.fileName)))
                {
                  // A record marked cached whose file is gone, or whose storage is unmounted,
                  // loses its cached mark so the row stops showing a local copy.
                  owner.audioCacheService.setCached(urlString, false);
                  changedAnything = true;
                }
              }

              // No, but a finished download must be checked against
              // the file on storage.
              else if (rec.downloadState == CacheItem.DownloadState.DOWNLOADED)
              {
                // A finished download becomes cached only when its file can be found; otherwise
                // the record is reset to NONE so it can be downloaded again.
                if (extStorage && owner.isCachedFileAvailable(rec.fileName))
                {
                  owner.audioCacheService.setCached(urlString, true);
                }

                else
                {
                  owner.audioCacheService.setStatus(urlString,
                    CacheItem.DownloadState.NONE);
                }

                // Both branches above wrote the record, so the list must redraw either way.
                changedAnything = true;
              }

              // Start queued downloads when on WiFi, never for stream items.
              final CacheItem.DownloadState currentState = rec.downloadState;
              // Queued downloads are started only on WiFi, and only for cacheable items that are
              // not streams.
              if (onWiFi && (currentState == CacheItem.DownloadState.QUEUED))
              {
                if (item.isCacheable() && !item.trackType.isStream())
                {
                  owner.audioCacheService.queueDownload(item.url);
                }
              }

              // Items that are no longer played are marked STOPPED.
              else if ((currentState == CacheItem.DownloadState.PLAYING) ||
                       (currentState == CacheItem.DownloadState.STREAMING))
              {
                // A PLAYING or STREAMING mark is stale when the service is on another playlist or
                // on another track of this one, so it becomes STOPPED.
                if (!isCurrent || !isCurrentItem)
                {
                  owner.audioCacheService.setStatus(urlString,
                    CacheItem.DownloadState.STOPPED);
                  changedAnything = true;
                }
              }
            }

            // Mark the current item with the state of the player.
            if (isCurrent && isCurrentItem)
            {
              // Runs whether or not the cache had a record for this URL, so the current track
              // always gets its live state; a stopped player leaves the record as it is.
              if (owner.audioService.isPlaying())
              {
                // The player reports whether it streams; that picks STREAMING over PLAYING for the
                // row.
                final boolean playingStream = owner.audioService
                  .isStreaming();
                owner.audioCacheService.setStatus(urlString,
                  playingStream
                    ? CacheItem.DownloadState.STREAMING
                    : CacheItem.DownloadState.PLAYING);
                changedAnything = true;
              }

              else if (owner.audioService.isPaused())
              {
                owner.audioCacheService.setStatus(urlString,
                  CacheItem.DownloadState.PAUSED);
                changedAnything = true;
              }
            }
          }
        }

        // No audio service, only check the cached files.
        else
        {
          // Without the audio service no playback state is known, so this pass only matches cached
          // and downloaded records against the files on storage.
          final int length = owner.currentPlaylist.size();

          for (int i = 0; i < length; i++)
          {
            if (isCancelled())
            {
              break;
            }

            final AudioItem item = owner.currentPlaylist.getItem(i);
            if (item == null)
            {
              // No item, skip it
              continue;
            }

            final String urlString = item.url;

            // Does the cache have information about this item?
            if (owner.audioCacheService.hasItem(urlString))
            {
              // Yes
              final CacheItem rec = owner.audioCacheService
                .getItem(urlString);
              // Is the item marked as cached?
              if (rec.cached)
              {
                // The file is still there, so continue skips the change flag at the end of the
                // loop.
                if (extStorage && owner.isCachedFileAvailable(rec.fileName))
                {
                  continue;
                }

                owner.audioCacheService.setCached(urlString, false);
              }

              else
              {
                // Records that are neither cached nor DOWNLOADED need no file check and leave the
                // flag untouched.
                if (rec.downloadState != CacheItem.DownloadState.DOWNLOADED)
                {
                  continue;
                }

                // Same rule as with the service: an existing file turns a finished download into a
                // cached one, a missing one resets it to NONE.
                if (extStorage && owner.isCachedFileAvailable(rec.fileName))
                {
                  owner.audioCacheService.setCached(urlString, true);
                }

                else
                {
                  owner.audioCacheService.setStatus(urlString,
                    CacheItem.DownloadState.NONE);
                }
              }

              // Reached only after setCached or setStatus has run for this item.
              changedAnything = true;
            }
          }
        }

      }

      // The boolean is boxed as the task's Object result and cast back in onPostExecute.
      return changedAnything;
    }

    /**
     * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a replaced or
     * stopped pass never redraws the list.
     */
    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(final Object result)
    {
      // Runs on the main thread, where touching the adapter is allowed.
      final Boolean changedAnything = (Boolean)result;
      // The list is redrawn only when the pass changed a record and the recycler view exists.
      if (!isCancelled() && changedAnything &&
          (owner.recyclerView != null))
      {
        final RecyclerView.Adapter adapter = owner.recyclerView
          .getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Listens for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED broadcasts, as
   * set up in onStart. LOADED means the cache file was read again, so a fresh sync pass starts;
   * every one of these broadcasts then redraws the list so rows show the new cache state.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context,
                          final Intent intent)
    {
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.LOADED".equals(intent.getAction()))
      {
        startCacheSync();
      }

      // recyclerView is set in onCreate, before onStart registers this receiver, so it is not
      // checked for null here.
      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }

  }

  /**
   * Starts a cache sync pass, replacing one that is still running.
   */
  private void startCacheSync()
  {
    // cancel(true) stops the earlier pass at its next isCancelled check; only one pass should
    // write records at a time.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // owner must be set before execute, because doInBackground reads every field through it.
    cacheSyncTask.owner = this;
    cacheSyncTask.execute();
  }

  /**
   * Turns the audio service's broadcasts into player bar updates. Every broadcast is ignored while
   * the service plays a playlist that does not match this activity's, so another list's progress
   * never shows here.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context,
                          final Intent intent)
    {
      final String action = intent.getAction();

      // This check comes before the action is read, so errors and position updates from another
      // playlist are dropped as well.
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
      {
        final String stateStr = intent
          .getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.STATE");
        intent.getIntExtra(
          "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYER_TYPE", 0);

        // Enum valueOf throws for a null or unknown state name, so the service must always send
        // one of the PlaybackState names.
        switch (AudioService.PlaybackState.valueOf(stateStr))
        {
          // Preparing resets the seek bar and current time to the start and already shows the
          // pause button, with the title taken from the service.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopTitleBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          // Playing reads duration and position again through updatePlayerUi and stops the paused
          // blink.
          case Playing:
          {
            updatePlayerUi();
            updatePlayButtons(true);
            stopTitleBlink();
            break;
          }

          // Paused shows the play button and makes the current time blink through titleBlinker.
          case Paused:
          {
            updatePlayButtons(false);
            startTitleBlink();
            break;
          }

          case Stopped:
          {
            // onStop clears seekBar, so a Stopped broadcast after a restart looks the view up
            // again.
            if (seekBar == null)
            {
              seekBar = findViewById(R.id.seekbar);
            }

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopTitleBlink();
            // statusText holds the last title set; the title is blanked unless it already reads as
            // the no-track text.
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }

          default:
          {
            break;
          }

        }

        // Force a redraw of all items since the current item isn't
        // necessarily changing to reflect the cache state of an item.
        final RecyclerView.Adapter adapter = recyclerView
          .getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        // The playback state changed, so the current row's cache record needs the new PLAYING,
        // PAUSED or STOPPED mark.
        startCacheSync();
      }


      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.POSITION_CHANGED"
        .equals(action))
      {
        // Position updates are dropped until the seek bar has been found, which updatePlayerUi
        // does.
        if (seekBar != null)
        {
          // The position is put straight into the seek bar, whose maximum updatePlayerUi sets from
          // the service's duration, and is also formatted for the time label.
          final int seekPosition = intent.getIntExtra(
            "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          final String timeString = TimeFormatter
            .format(seekPosition);
          setCurrentTime(timeString);
        }
      }


      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action))
      {
        // An empty or missing text is shown as the no-track string.
        String extraText = intent
          .getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
        if ((extraText == null) || (extraText.length() == 0))
        {
          extraText = getString(R.string.no_track);
        }

        else if ((audioService != null) &&
                 (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                 (statusText != null) &&
                 !statusText.equals(getString(R.string.no_track)))
        {
          extraText = "";
        }

        setTrackTitle(extraText);
      }


      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.TRACK_CHANGED"
        .equals(action))
      {
      }

      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.ERROR".equals(action))
      {
        // The error text replaces the track title; a broadcast without a message leaves the title
        // as it is.
        final String errorMessage = intent
          .getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }

    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR results; neither
   * action changes anything in this activity.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context,
                          final Intent intent)
    {
      final String action = intent.getAction();

      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }

      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action))
      {
      }

    }
  }

  /**
   * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
   * loadPlaylist, expandPlaylist and savePlaylistFile.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {

    @Override
    public void onReceive(final Context context,
                          final Intent intent)
    {
      final String action = intent.getAction();

      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
      {
        // Worked out before currentPlaylist is replaced: false when no service is bound or its
        // playlist differs from the old one, and true when the service has no playlist at all.
        boolean wasPlayingCurrentPlaylist = true;

        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) &&
             !audioService.getPlaylist().matches(currentPlaylist)))
        {
          wasPlayingCurrentPlaylist = false;
        }

        // Set current playlist to the just-loaded playlist, but keep
        // the repeat and random modes set up before loading.
        final Playlist.RepeatMode repeatModeBeforeUpdating = getRepeatMode();
        // The modes come from preferences, so a loaded file cannot override what the user last
        // chose.
        final Playlist.PlaylistMode playlistModeBeforeUpdating = getPlaylistMode();

        // The manager keeps the loaded playlist in a static field; when it is null the old
        // playlist stays in place.
        final Playlist newCurrentPlaylist = Audio463069_PlaylistManager
          .getCurrentPlaylist();
        if (newCurrentPlaylist != null)
        {
          currentPlaylist = newCurrentPlaylist;
          currentPlaylist.repeatMode = repeatModeBeforeUpdating;
          currentPlaylist.playlistMode = playlistModeBeforeUpdating;

          // Hands the new list to the service first, so the track it is playing keeps its index in
          // the new list.
          syncServicePlaylist(currentPlaylist);

          // Updates the adapter, restores the saved scroll position and may start autoPlayTrack or
          // the pending first track.
          refreshPlaylistView();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the playlist back with the restored modes.
          savePlaylistFile();

          // Also hands the playlist over with a reset error count when the service was already
          // playing the old version of this list.
          if (wasPlayingCurrentPlaylist)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
          }

          // The new playlist may change whether the service counts as playing this list, so the
          // whole player bar is redrawn.
          updatePlayerUi();
          // A service that was paused on this list goes on blinking after the redraw.
          if ((audioService != null) && isPlayingCurrentPlaylist() &&
              (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startTitleBlink();
          }
        }
      }


      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        // When the manager could not load a saved playlist, the list is rebuilt from the track
        // resources.
        expandPlaylist();
      }


      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        // Same hand-over as PLAYLIST_LOADED, except that expandPlaylist already asked the manager
        // to save, so no save is sent here, and the player bar is not redrawn.
        boolean wasPlayingCurrentPlaylist = true;

        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) &&
             !audioService.getPlaylist().matches(currentPlaylist)))
        {
          wasPlayingCurrentPlaylist = false;
        }

        // Set current playlist to the just-loaded playlist, but keep
        // the repeat and random modes set up before loading.
        final Playlist.RepeatMode repeatModeBeforeUpdating = getRepeatMode();
        final Playlist.PlaylistMode playlistModeBeforeUpdating = getPlaylistMode();

        final Playlist newCurrentPlaylist = Audio463069_PlaylistManager
          .getCurrentPlaylist();
        if (newCurrentPlaylist != null)
        {
          currentPlaylist = newCurrentPlaylist;
          currentPlaylist.repeatMode = repeatModeBeforeUpdating;
          currentPlaylist.playlistMode = playlistModeBeforeUpdating;

          syncServicePlaylist(currentPlaylist);

          refreshPlaylistView();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());

          if (wasPlayingCurrentPlaylist)
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
          }

        }
        // Runs whether or not a playlist came back, so the refresh animation started by
        // expandPlaylist always ends.
        stopRefreshAnimation();
      }


      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action))
      {
      }

      else if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status names a LoadStatus value; valueOf throws for an unknown name.
        final String loadStatusStr = intent
          .getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.STATUS");
        if (loadStatusStr != null)
        {
          final LoadStatus loadStatus = LoadStatus.valueOf(loadStatusStr);
          switch (loadStatus)
          {
            case ERROR_LOADING:
            {
              break;
            }

            // Only a failed expansion ends the refresh animation, since only expandPlaylist starts
            // it.
            case ERROR_EXPANDING:
            {
              stopRefreshAnimation();
              break;
            }

            case ERROR_SAVING:
            {
              break;
            }

            default:
            {
            }
          }
        }
      }

    }
  }

  private static boolean enabled = true;

  /**
   * One checker shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * The toolbar background from onToolbarSwatchReady, also used as the music controls background.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; saved and
   * restored across recreation and compared with the no-track string to decide whether the
   * service's text should replace it.
   */
  private String statusText;

  /**
   * Set when the service connects and cleared in onDestroy; while null, every play, pause and stop
   * request is skipped.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Holds the return value of bindService, so it is true as soon as a bind is accepted, even
   * before the connection callback runs.
   */
  private boolean cacheServiceBound;
  /**
   * Null until the cache connection callback runs and again after onStop unbinds.
   */
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * The running sync pass, if any; startCacheSync and onStop cancel it.
   */
  private CacheSyncTask cacheSyncTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set when the activity is retained across a configuration change and cleared in onPause.
   */
  private boolean configChanging;

  /**
   * The refresh menu item; null before the menu exists or when the menu drops it, in which case
   * startRefreshAnimation only records startProgressWhenReady.
   */
  private MenuItem refreshItem;
  /**
   * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it, and it
   * survives recreation through the saved state.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the menu keeps its refresh item; set for playlists the manager can expand.
   */
  private boolean needRefreshAction;

  /**
   * The list shown and handed to the audio service; after the service connects it may be the
   * service's own playlist object.
   */
  private Playlist currentPlaylist;

  /**
   * A request to play the first track once both the playlist and the service are ready;
   * onServiceConnected and refreshPlaylistView consume it.
   */
  private boolean playFirstPending;

  /**
   * The cache service seen as a controller for the adapter's row drawing; null while disconnected.
   */
  private AudioCacheController cacheController;

  /**
   * One toast is reused so a new message replaces the shown one instead of queueing behind it.
   */
  private Toast toast = null;

  /**
   * Start values for the control and indicator colours until applyThemeColors runs at the end of
   * onCreate.
   */
  private int tintColor = -536870913;
  private int indicatorColor = -536870913;

  /**
   * serviceBindRequested stops onStart from binding a second time while the first bind is still
   * waiting for its callback.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  private LocalBroadcastManager broadcastManager;

  /**
   * These flags decide both which context menu items appear and whether their handlers act; all
   * start true.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotification = true;
  private boolean canSetAlarm = true;
  private boolean canShare = true;
  private boolean showShareAction = true;

  /**
   * Each tick flips the current-time view between visible and invisible; startTitleBlink posts the
   * first tick through the blinker's handler.
   */
  private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE
            : View.INVISIBLE);
          titleBlinkVisible = !titleBlinkVisible;
        }
      }

    });

  /**
   * The visibility the next tick applies; it flips every tick.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so its posts run there; the
   * track info callbacks use it to reach the UI.
   */
  private final Handler mainHandler = new Handler();

  /**
   * The display rotation at creation.
   */
  private int lastRotation = -1;

  /**
   * Track index from the launching intent, or -1; reset to -1 once it has been handled.
   */
  private int autoPlayTrack = -1;

  /**
   * The sound type (1 ringtone, 2 notification, 3 alarm) and row kept while a permission dialog or
   * the settings screen is open; -1 means nothing is pending.
   */
  private int pendingRequestType = -1;
  private int pendingItemIndex = -1;

  /**
   * Connects this activity to the audio service and merges the two playlists once the service is
   * known.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(final ComponentName component,
                                           final IBinder binder)
      {
        // The binder hands the service over through a reference; the null checks that follow cover
        // an empty one.
        audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

        serviceBound = true;
        // Refreshes the player bar as soon as the service is known, before the playlists are
        // merged.
        updatePlayerUi();

        if ((audioService != null) && isPlayingCurrentPlaylist() &&
            (audioService.getState() == AudioService.PlaybackState.Paused))
        {
          startTitleBlink();
        }

        // Now that we're connected, take over the service's playlist
        // when it matches the loaded one, otherwise give the loaded
        // playlist to the service.
        if ((currentPlaylist != null) && (audioService != null))
        {
          // A matching non-empty service playlist replaces this activity's, so both share one
          // object with one current index and state; a non-matching non-empty one is left alone,
          // and a missing or empty one is replaced by this activity's list.
          Playlist listPlaylist = audioService.getPlaylist();
          if ((listPlaylist != null) && (listPlaylist.size() != 0))
          {
            if (currentPlaylist.matches(listPlaylist))
            {
              currentPlaylist = listPlaylist;
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              // The adapter must draw the adopted object, or its rows would show a stale current
              // index.
              final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                .getAdapter();
              if (adapter != null)
              {
                adapter.setPlaylist(listPlaylist);
              }
            }
          }

          else
          {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
          }

          // The launch-time track wins over the play-first request, and both are cleared so a
          // reconnect does not replay them.
          if (autoPlayTrack >= 0)
          {
            playItem(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstPending = false;
          }

          else if (playFirstPending)
          {
            playItem(0);
            playFirstPending = false;
          }
        }

        // The icons follow the stored modes, which may differ from what the service had.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
      }


      @Override
      public final void onServiceDisconnected(final ComponentName component)
      {
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        serviceBound = false;
      }
    };

  /**
   * Connects the cache service, hands it to the adapter, points it at the shared cache file and
   * merges this activity's own cache file into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(final ComponentName component,
                                           final IBinder binder)
      {
        audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        cacheServiceBound = true;
        cacheController = audioCacheService;
        if (recyclerView.getAdapter() != null)
        {
          ((PlaylistAdapter)recyclerView.getAdapter()).cacheController = cacheController;
        }

        // Switch the service over to the default cache file, saving
        // the cache that was loaded before.
        final String defaultFilename = "audio_cache.dat";
        final AudioCacheService cacheService = audioCacheService;
        if (defaultFilename.length() > 0)
        {
          if (cacheService.cacheMap != null)
          {
            if (!defaultFilename.equals(cacheService.currentFile))
            {
              if ((cacheService.currentFile == null) ||
                  (cacheService.currentFile.length() <= 0))
              {
                cacheService.switchCurrentFile(defaultFilename, true);
              }

              else
              {
                cacheService.saveCache(cacheService.currentFile);
                cacheService.switchCurrentFile(defaultFilename, false);
              }
            }
          }

          else
          {
            cacheService.switchCurrentFile(defaultFilename, false);
          }
        }

        // Merge this activity's own cache file into the loaded cache.
        final String mergeFilename = "Audio463069_cache.dat";
        final AudioCacheService mergeService = audioCacheService;
        if ((mergeFilename.length() > 0) &&
            !AudioCacheService.isFileNotFound(mergeService,
              mergeFilename) &&
            !mergeFilename.equals(mergeService.currentFile))
        {
          final Intent loadIntent = new Intent(mergeService,
            AudioCacheLoader.class);
          loadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME",
            mergeFilename);
          loadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.MERGE_AND_DELETE",
            true);
          mergeService.startService(loadIntent);
        }

        // The cache is now reachable, so rows can be matched against files on storage.
        startCacheSync();
      }


      @Override
      public final void onServiceDisconnected(final ComponentName component)
      {
        cacheServiceBound = false;
        cacheController = null;
      }
    };

  /**
   * Builds the managed dialogs; each id is built once and reused until removeDialog drops it,
   * while onPrepareDialog refills it before each showing.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog result = null;

    switch (id)
    {
      case TRACK_INFO_DIALOG:
        // Inflate the track info contents
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState can read
        // the scroll offset.
        trackInfoView = inflater
          .inflate(R.layout.audio_track_info, null);

        result = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int clickId)
              {
                // Clearing the flag stops a recreated activity from showing the dialog again.
                showingTrackInfo = false;
              }

            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }

            })
          .create();

        break;

      case TRACK_INFO_DIALOG_GETTING:
        // Shown while a lookup runs; cancelling it stops the task and removes the dialog, so a
        // later showDialog builds it again and onPrepareDialog starts a new lookup.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
              // With no task running, a cancel only dismisses the dialog.
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackInfo = null;
                removeDialog(TRACK_INFO_DIALOG_GETTING);
              }
            }
          });
        result = dialog;
        break;

      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }

  /**
   * Builds an empty playlist shell with path, modes and id, sets it as the manager's current
   * playlist, then asks the manager service to fill it from the four track resource arrays and
   * save it as JSON. The answer comes back as PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING,
   * both of which stop the refresh animation started at the end.
   */
  private void expandPlaylist()
  {
    // Expand the playlist
    final Intent intent = new Intent(
      "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio463069_PlaylistManager.class);
    final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
      Audio463069.this);
    playlistBuilder.path = "Audio463069/playlist_890651_671315_463069";
    playlistBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
    playlistBuilder.playlistMode = getPlaylistMode();
    playlistBuilder.repeatMode = getRepeatMode();
    // The class name serves as the playlist id, the same id the non-expandable path in onCreate
    // uses.
    playlistBuilder.id = Audio463069.this.getClass().getName();
    final Playlist playlist = playlistBuilder.build();
    Audio463069_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio463069_track_files);
    intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio463069_track_titles);
    intent
      .putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio463069_track_descriptions);
    intent
      .putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio463069_track_types);
    intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
      "Audio463069_playlist.json");
    intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
   * position savePlaybackPrefs stored, and then starts autoPlayTrack or the first track when one
   * is pending.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      final PlaylistAdapter adapter = new PlaylistAdapter(Audio463069.this,
        Audio463069.this, Audio463069.this,
        currentPlaylist);
      adapter.cacheController = cacheController;
      recyclerView.setAdapter(adapter);
    }

    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // getPreferences is private to this activity, unlike the shared file from getPrefs that holds
    // the modes.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((currentPlaylist != null) && (audioService != null))
    {
      // The launch track plays only when the service is stopped, or paused on another playlist, so
      // music already running is not cut off; the request is dropped either way.
      if (autoPlayTrack >= 0)
      {
        final boolean isPlaylist = currentPlaylist
          .matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
        {
          playItem(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }

      else if (playFirstPending)
      {
        // The same rule holds for the first-track request; for example, a service paused on this
        // very list keeps its place.
        final boolean isPlaylist = currentPlaylist
          .matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
        {
          playItem(0);
        }

      }

      else
      {
        // Nothing was pending, so playFirstPending stays as it was.
        return;
      }

      playFirstPending = false;
    }
  }

  /**
   * One preferences file for all audio screens holds the repeat and shuffle modes.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioActivity",
      Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored name, defaulting to OFF; valueOf throws for an unknown name and never returns
   * null, so the fallbacks below run only when no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode state = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      state = Playlist.RepeatMode.valueOf(prefs.getString(
        REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name()));
    }

		if (state == null)
    {
      if (currentPlaylist != null)
      {
        state = currentPlaylist.repeatMode;
      }

      else if (audioService != null)
      {
        state = audioService.getRepeatMode();
      }

      else
      {
        state = Playlist.RepeatMode.OFF;
      }

		}

		return state;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    Playlist.PlaylistMode state = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      state = Playlist.PlaylistMode.valueOf(prefs.getString(
        PLAYLIST_MODE_PREFS_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
    }

		if (state == null)
    {
      if (currentPlaylist != null)
      {
        state = currentPlaylist.playlistMode;
      }

      else if (audioService != null)
      {
        state = audioService.getPlaylistMode();
      }

      else
      {
        state = Playlist.PlaylistMode.SEQUENTIAL;
      }

		}

		return state;
  }

  /**
   * Sets the mode on both playlists, reshuffling this one, persists it and shows the status text
   * when one is given; menu calls pass null and get no toast.
   */
  private void setPlaylistMode(final Playlist.PlaylistMode state, final String status)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.playlistMode = state;
      if (state == Playlist.PlaylistMode.SHUFFLE)
      {
        currentPlaylist.shuffle();
      }
    }

    final Playlist newPlaylist;
    if (audioService != null)
    {
      newPlaylist = audioService.getPlaylist();
    }

    else
    {
      newPlaylist = null;
    }

		if (newPlaylist != null)
    {
      newPlaylist.playlistMode = state;
      // The service playlist copies this list's shuffle order when the sizes fit, so both step
      // through the tracks alike. For example, a 12-entry order fits a 12-item service list and is
      // copied, while an 11-item list is reshuffled; an empty or null item list also takes the
      // copy.
      if (state == Playlist.PlaylistMode.SHUFFLE)
      {
        // Reuse the shuffle order of the current playlist when it fits.
        boolean handled = false;
        if ((currentPlaylist != null) &&
            (currentPlaylist.shuffleOrder != null))
        {
          if ((newPlaylist.items == null) || (newPlaylist.items.size() == 0) ||
              (currentPlaylist.shuffleOrder.size() == newPlaylist.items.size()))
          {
            newPlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
            handled = true;
          }
        }

        if (!handled)
        {
          newPlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(state);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
			SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // commit writes synchronously, so the next getPlaylistMode reads the new value.
        editor.putString(PLAYLIST_MODE_PREFS_KEY, state.name());
        editor.commit();
      }
    }

    if ((status != null) && (status.length() > 0))
    {
      showToast(status);
    }
  }

  /**
   * Sets the mode on the service and on this playlist, updates the icon, persists it and shows the
   * status text when one is given.
   */
  private void setRepeatMode(final Playlist.RepeatMode state, final String status)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(state);
    }

    if (currentPlaylist != null)
    {
      currentPlaylist.repeatMode = state;
    }

    updateRepeatIcon(state);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
			SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE_PREFS_KEY, state.name());
        editor.commit();
      }
    }

    if ((status != null) && (status.length() > 0))
    {
      showToast(status);
    }
  }

  /**
   * Player bar views found lazily by their setters; onStop clears seekBar and trackTitleView so
   * they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet known; onCreate fills it from the app theme, and share messages pass it to
   * AppInfo.getAppName.
   */
  int themeColor = -1;

  /**
   * Redraws the player bar from the service: an idle bar when the service is absent or on another
   * list, otherwise the live duration, position, title and buttons.
   */
  private void updatePlayerUi()
  {
    // Looked up on every call because onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // An idle bar shows zero times, the no-track title and a play button, and redraws rows so
      // none stays marked as playing.
      if ((audioService == null) || !isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        final RecyclerView.Adapter adapter = recyclerView
          .getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

      }

      else
      {
        seekBar.setEnabled(true);

        // Duration and position are read only once the player is prepared; until then the bar
        // stays at zero.
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());

          // The service's text replaces the title only when the title still shows nothing or the
          // no-track text, so an error message already shown stays.
          if ((trackTitleView == null) || (statusText == null) ||
              statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int startPosition = audioService.getCurrentPosition();
          // -1 means the position is not known, and 0:00 is shown instead.
          if (startPosition != -1)
          {
            seekBar.setProgress(startPosition);
            String timeString = TimeFormatter.format(
              startPosition);
            setCurrentTime(timeString);
          }

          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          final int totalDuration = audioService.getDuration();
          setTotalTime((totalDuration != -1)
            ? TimeFormatter.format(totalDuration) : "0:00");

          // Starts the one-second progress loop; progressUpdater posts itself again only while the
          // player keeps playing.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }

        else
        {
          seekBar.setProgress(0);
        }

        // Each call installs a new listener, replacing the one before.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public void onProgressChanged(final SeekBar seekBar,
                                          final int progress,
                                          final boolean fromUser)
            {
              // Only user drags seek, and only when the service plays this list; the time label
              // follows the drag either way.
              if (fromUser && (audioService != null))
              {
                if (isPlayingCurrentPlaylist())
                {
                  audioService.seekTo(progress);
                }

                final String timeString = TimeFormatter
                  .format(progress);
                setCurrentTime(timeString);
              }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar)
            {}


            @Override
            public void onStopTrackingTouch(final SeekBar seekBar)
            {}

          });

        // Exactly one of play and pause is visible, chosen by whether the service is playing.
        updatePlayButtons(audioService.isPlaying());

      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        item = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
          ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        // OFF, and any mode the switch does not name, checks the off entry.
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
          case ONE_TRACK:
          {
            checkedId = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS:
          {
            checkedId = R.id.repeat_mode_all;
            break;
          }

          default:
          {
            break;
          }

        }

        item = subMenu.findItem(checkedId);
        if (item != null)
        {
          item.setChecked(true);
        }

      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Keys inside the getPrefs file.
   */
  private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

  private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";

  /**
   * Read by isNewUrl and written by the stream lookup's status callback; saved and restored under
   * the LastBad7Html key.
   */
  volatile String lastErrorMessage;

  /**
   * The item whose details are being looked up; non-null while a lookup is pending, and saved as a
   * Parcelable so onCreate can tell a lookup was under way.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running lookup; the progress dialog's cancel and onDestroy stop it.
   */
  TrackInfoTask trackInfoTask;

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean result = false;

    switch (item.getItemId())
    {
      case R.id.refresh:
      {
        // The scroll position is saved first so the rebuilt list reopens at the same row.
        savePlaybackPrefs();

        expandPlaylist();

        result = true;

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case R.id.stop:
      {
        // Stop goes to the service as an intent rather than a direct call, so it runs as the
        // service's own stop action.
        if (audioService != null)
        {
          final Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }

        result = true;

        break;
      }

      case R.id.goto_current_track:
      {
        // -1 means no current track, which is reported with a long toast.
        if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
        {
          layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
        }

        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        }
        result = true;
        break;
      }

      case R.id.share:
      {
        String trackTitle = "";
        String track = "";
        // With a prepared player the text is built from the service's now-playing title plus the
        // item's URL when it may be shared; otherwise describeTrack describes this playlist's
        // current item. For example, title X with a shareable URL U gives the listening_to text
        // for X, a space, then U.
        if ((audioService != null) && audioService.isPrepared())
        {
          trackTitle = audioService.getNowPlayingText();
          if ((trackTitle != null) && (trackTitle.length() > 0) &&
              !trackTitle.equals(getString(R.string.no_track)))
          {
            track = getString(
              R.string.listening_to, trackTitle);
          }

          AudioItem currentAudioItem = audioService.getCurrentItem();
          if (currentAudioItem != null)
          {
            if (currentAudioItem.shouldShareUrl())
            {
              if (track.length() > 0)
              {
                track += " ";
              }
              track += currentAudioItem.url;
            }
          }
        }

        else
        {
          if ((currentPlaylist != null) &&
              (currentPlaylist.getCurrentIndex() != -1))
          {
            AudioItem audioItem = currentPlaylist.getCurrentItem();
            track = describeTrack(audioItem);
          }
        }

        String msg = track;
        // An empty text is replaced by the listening_to text with the app name.
        if (msg.length() == 0)
        {
          msg = getString(R.string.listening_to, AppInfo.getAppName(
            this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

        startActivity(shareIntent);

        result = true;

        break;
      }

      case R.id.repeat_mode_off:
      {
        // Without a playlist the repeat entries do nothing and fall through to the base class.
        if (currentPlaylist != null)
        {
          result = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }

        break;
      }

      case R.id.repeat_mode_single:
      {
        if (currentPlaylist != null)
        {
          result = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }

        break;
      }

      case R.id.repeat_mode_all:
      {
        if (currentPlaylist != null)
        {
          result = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }

        break;
      }

      case R.id.shuffle_mode_on:
      {
        // result stays false, so the base class also receives the shuffle selection.
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        result = false;
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        result = false;
        break;
      }

    }

    // Any selection not handled here goes on to the base class.
    return result || super.onOptionsItemSelected(item);
  }

  private void showToast(String msg)
  {
    // A null or empty message shows nothing.
    if ((msg != null) && (msg.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Sequential shows the plain shuffle icon in the indicator colour; shuffle keeps the drawable
   * and only tints it with tintColor.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
  {
    ImageButton shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorView != null)
    {
      switch (playlistMode)
      {
        case SEQUENTIAL:
        {
          shuffleIndicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleIndicatorView.setColorFilter(
            indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE:
        {
          shuffleIndicatorView.setColorFilter(
            tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
        {
          shuffleIndicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleIndicatorView.setColorFilter(
            indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

      }

    }
  }

  /**
   * Off and any other mode show the plain repeat icon in the indicator colour; one-track switches
   * to the repeat-one icon and all-tracks keeps the plain icon, both tinted with tintColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
    if (repeatIndicatorView != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          repeatIndicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(
            indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK:
        {
          repeatIndicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          repeatIndicatorView.setColorFilter(
            tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS:
        {
          repeatIndicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(ThemeResolver.resolveColor(
            this, R.attr.colorPrimary));
          repeatIndicatorView.setColorFilter(
            tintColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default:
        {
          repeatIndicatorView.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(
            indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

      }

    }
  }

  /**
   * A colour of -1 derives the tint from the toolbar theme's contrast colour; any other value is
   * used as it stands. The indicator colour blends the toolbar's own colour with the tint, so
   * inactive shuffle and repeat icons stand apart from active ones. When no toolbar theme
   * resolves, -1 leaves tintColor at its previous value.
   */
  private void applyThemeColors(final int toolbarColor)
  {
    int finalColor = toolbarColor;
    if (toolbarColor == -1)
    {
      int defaultToolbarStyle = ThemeResolver.resolveResourceId(
        this, R.attr.toolbar_theme);
      if (defaultToolbarStyle != 0)
      {
        finalColor = ThemeResolver.getStyleColor(
          this, defaultToolbarStyle);
        finalColor = ThemeResolver.contrastColor(finalColor);
        tintColor = finalColor;
      }

    }

    else
    {
      tintColor = finalColor;
    }

    indicatorColor = tintColor;
    int defaultToolbarStyle = ThemeResolver.resolveResourceId(
      this, R.attr.toolbar_theme);
    if (defaultToolbarStyle != 0)
    {
      int defaultToolbarPrimaryColor = ThemeResolver.getStyleColor(this, defaultToolbarStyle);
      defaultToolbarPrimaryColor = ThemeResolver.blendColor(
        defaultToolbarPrimaryColor, tintColor);
      indicatorColor = defaultToolbarPrimaryColor;
    }

    // Play, pause, previous, next and both time and title texts take the tint; the two indicators
    // take the indicator colour.
    ImageView playView = findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(
        tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(
        tintColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(tintColor);
    }

    TextView currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(tintColor);
    }

    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(
        tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(
        tintColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(
        indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(
        indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(tintColor);
    }

  }

  /**
   * The running flag stops a second chain of ticks from being posted when Paused arrives twice.
   */
  private void startTitleBlink()
  {
    if (titleBlinker != null)
    {
      final TitleBlinker blinker = titleBlinker;
      if (!blinker.running)
      {
        blinker.handler.postDelayed(blinker.task, blinker.interval);
        blinker.running = true;
      }
    }
  }

  /**
   * Does nothing until the current-time view has been looked up; when it acts, the view is left
   * visible so a blink never leaves it hidden.
   */
  private void stopTitleBlink()
  {
    if ((titleBlinker != null) && (currentTimeView != null))
    {
      final TitleBlinker blinker = titleBlinker;
      blinker.handler.removeCallbacks(blinker.task);
      blinker.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Pause shows only when the caller says the player is playing and the service holds this
   * playlist; the views are looked up on first use.
   */
  private void updatePlayButtons(final boolean playing)
  {
    final boolean showPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True when the service holds a playlist matching this one, whatever its playback state.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (currentPlaylist != null) &&
           currentPlaylist.matches(audioService.getPlaylist());
  }

  /**
   * Needs the cache service to turn a cached file name into a path; a missing service or an empty
   * name counts as no file.
   */
  private boolean isCachedFileAvailable(final String fileName)
  {
    return (audioCacheService != null) && (fileName != null) &&
           (fileName.length() > 0) &&
           new File(audioCacheService.getCachedFilePath(fileName)).exists();
  }

  // Hands the playlist to the audio service, keeping the track the
  // service is on as the current track when the playlists differ.
  private void syncServicePlaylist(final Playlist playlist)
  {
    if ((audioService == null) || (playlist == null))
    {
      return;
    }

    // Callers pass currentPlaylist after assigning it, so this compares the service's playlist
    // with the new one field by field; the same object counts as the same.
    final Playlist listPlaylist = audioService.getPlaylist();
    if (listPlaylist != null)
    {
      Playlist.beginCompare();
      boolean same = true;
      if (currentPlaylist != listPlaylist)
      {
        if (currentPlaylist != null)
        {
          if (!EqualityHelper.areEqual(listPlaylist.name, currentPlaylist.name) ||
              !EqualityHelper.areEqual(listPlaylist.id, currentPlaylist.id) ||
              !EqualityHelper.areEqual(listPlaylist.source, currentPlaylist.source) ||
              !EqualityHelper.areEqual(listPlaylist.audioFolder, currentPlaylist.audioFolder) ||
              !EqualityHelper.areEqual(listPlaylist.playlistMode, currentPlaylist.playlistMode) ||
              !EqualityHelper.areEqual(listPlaylist.updatePolicy, currentPlaylist.updatePolicy) ||
              !EqualityHelper.areEqual(listPlaylist.repeatMode, currentPlaylist.repeatMode) ||
              !EqualityHelper.areEqual(listPlaylist.timestamp, currentPlaylist.timestamp) ||
              !EqualityHelper.areEqual(listPlaylist.items, currentPlaylist.items) ||
              !EqualityHelper.areEqual(listPlaylist.shuffleOrder, currentPlaylist.shuffleOrder))
          {
            same = false;
          }
        }

        else
        {
          same = false;
        }
      }

      if (!same)
      {
        // A changed playlist that does not even match is not handed to the service.
        if (!listPlaylist.matches(playlist))
        {
          return;
        }

        // The service's index is kept when its item at that index is the track playing; otherwise
        // the playing track is searched in the new list, first by equals and then by URL ignoring
        // case. For example, a track at index 4 in the old list and index 2 in the new one gives
        // 2.
        int newIndex = listPlaylist.getCurrentIndex();
        if ((newIndex == -1) ||
            !AudioItem.same(listPlaylist.getItem(newIndex), audioService.getCurrentItem()))
        {
          // Look up the track of the audio service in the new playlist.
          final AudioItem audioServiceListTrack = audioService
            .getCurrentItem();
          newIndex = -1;
          if (audioServiceListTrack != null)
          {
            if (playlist.items != null)
            {
              final int count = playlist.items.size();
              for (int i = 0; i < count; ++i)
              {
                if (audioServiceListTrack
                  .equals(playlist.items.get(i)))
                {
                  newIndex = i;
                  break;
                }
              }
            }

            if (newIndex == -1)
            {
              final String urlString = audioServiceListTrack.url;
              if ((playlist.items != null) &&
                  (urlString != null))
              {
                final int count = playlist.items.size();
                for (int i = 0; i < count; ++i)
                {
                  if (urlString.equalsIgnoreCase(
                        playlist.items.get(i).url))
                  {
                    newIndex = i;
                    break;
                  }
                }
              }
            }
          }
        }

        // A track not found gives -1, which leaves the playlist's own index untouched.
        if (playlist.isValidIndex(newIndex))
        {
          playlist.setCurrentIndex(newIndex);
        }
      }

      // Set the new playlist's state to match the service playlist
      playlist.state = audioService.getState();
    }

    audioService.setPlaylist(playlist);
    audioService.errorCount = 0;
  }

  @Override
  public void onClick(final View view)
  {
    if (view == null)
    {
      return;
    }

    final int id = view.getId();

    // Play hands this playlist to the service and starts its current track, or track 0 when there
    // is no playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(currentPlaylist);
        audioService.errorCount = 0;

        final Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TRACK_INDEX",
          (currentPlaylist != null) ? currentPlaylist.getCurrentIndex()
            : 0);
        intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYER_TYPE",
          0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }

    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        final Intent intent = new Intent(audioService.getPauseAction(),
          null, Audio463069.this,
          audioService.getClass());
        startService(intent);
      }

    }

    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        final Intent intent = new Intent(audioService.getStopAction(),
          null, Audio463069.this,
          audioService.getClass());
        startService(intent);
      }

    }

    else if (id == R.id.prev)
    {
      // With the service on this list, previous and next go to the service; otherwise only this
      // list's index moves and rows are redrawn.
      if (isPlayingCurrentPlaylist())
      {
        final Intent intent = new Intent(audioService.getPreviousAction(),
          null, Audio463069.this,
          audioService.getClass());
        startService(intent);
      }

      else
      {
        if (currentPlaylist != null)
        {
          currentPlaylist.previous();
          final RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }

        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }

      }
    }

    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        final Intent intent = new Intent(audioService.getNextAction(),
          null, Audio463069.this,
          audioService.getClass());
        startService(intent);
      }

      else
      {
        if (currentPlaylist != null)
        {
          currentPlaylist.next(Playlist.AdvanceType.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }

        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
        }

      }
    }

    else if (id == R.id.indicator_shuffle)
    {
      // The shuffle button toggles between the two modes and shows a toast naming the new one.
      Playlist.PlaylistMode playlistMode = getPlaylistMode();
      if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
          getString(R.string.audio_shuffle_is_on));
      }

      else
      {
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
          getString(R.string.audio_shuffle_is_off));
      }

    }

    else if (id == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      Playlist.RepeatMode curMode = getRepeatMode();
      switch (curMode)
      {
        case OFF:
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;
        }

        case ONE_TRACK:
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;
        }

        case ALL_TRACKS:
        {
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;
        }

        default:
        {
          break;
        }

      }

    }

  }

  /**
   * Fills the dialog fields from a stream lookup result and shows the dialog; the UI work is
   * posted to the main handler because the lookup callback may not run on the main thread.
   */
  private void showTrackInfo(final AudioItem sentTrack,
                             final LoadResult result)
  {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (mainHandler != null)
    {
      mainHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(TRACK_INFO_DIALOG_GETTING);

            String shoutcastLines = "";
            // LoadResult.empty() is compared by identity, so only that shared empty result skips
            // the status lines.
            if ((result != null) && (result != LoadResult.empty()))
            {
              final String newline = System.getProperty("line.separator");

              // A non-empty stream title is put under the track title after a blank line, for
              // example A, an empty line, then B.
              trackInfoTitle = result.getTitle().length() > 0 ?
                                 (sentTrack.title + newline + newline +
                                 result.getTitle()) : sentTrack.title;

              // The status lines give online or offline, current and unique listeners, peak,
              // maximum and bitrate, one per line.
              shoutcastLines = getString(result.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline);

              shoutcastLines += newline;
              shoutcastLines += getString(R.string.metadata_current_listeners,
                result.listeners, result.uniqueListeners);
              shoutcastLines += newline;
              shoutcastLines += getString(R.string.metadata_peak_listeners,
                result.peakListeners);
              shoutcastLines += newline;
              shoutcastLines += getString(R.string.metadata_max_listeners,
                result.maxListeners);
              shoutcastLines += newline;
              shoutcastLines += getString(R.string.metadata_bitrate,
                result.bitrate);
            }

            else
            {
              trackInfoTitle = sentTrack.title;
            }

            trackInfoShoutcast = shoutcastLines;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";

            trackInfoDescription = sentTrack.description;

            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);

            isNewUrl(sentTrack.url);
          }

        });
    }
  }

  private void showTagInfo(final AudioItem sentTrack, final String artist,
                           final String album, final String year)
  {
    // TRACK_INFO_DIALOG_GETTING is removed before TRACK_INFO_DIALOG is shown, and the lookup has
    // ended.
    removeDialog(TRACK_INFO_DIALOG_GETTING);
    // Clearing these marks the lookup as finished, so onSaveInstanceState no longer stores a
    // pending item.
    trackInfoTask = null;
    gettingTrackInfo = null;
    trackInfoTitle = sentTrack.title;
    trackInfoArtist = artist;
    trackInfoAlbum = album;
    trackInfoYear = year;
    trackInfoShoutcast = "";
    trackInfoDescription = sentTrack.description;
    trackInfoScrollY = 0;
    // All info fields and the flag are set before TRACK_INFO_DIALOG is shown.
    showingTrackInfo = true;
    showDialog(TRACK_INFO_DIALOG);
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, along with the playlist's
   * state and current track in this activity's private preferences.
   */
  private void savePlaybackPrefs()
  {
    if (layoutManager != null)
    {
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstItem == -1)
      {
        firstItem = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstItem);

          if (currentPlaylist != null)
          {
            editor.putString("playerState",
              currentPlaylist.state.name());
            editor.putInt("currentTrack",
              currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  public void onCreate(final Bundle savedState)
  {
    super.onCreate(savedState);

    // Every receiver in this activity goes through this local broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio463069_activity_title);

    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      // The music controls are inflated from a stub; setInflatedId(NO_ID) lets the inflated layout
      // keep its own id.
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(ViewStub.NO_ID);
      final View viewStubInflatedView = musicControlsStub.inflate();

      if (viewStubInflatedView == null)
      {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // Later code uses recyclerView without null checks, so the layout must contain it.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(Audio463069.this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1)
    {
      themeColor = AppInfo.getThemeColor(this);
    }

    boolean justExpandedPlaylist = false;
    // Restores the dialog, title and refresh state saved by onSaveInstanceState; a pending lookup
    // marks justExpandedPlaylist.
    if (savedState != null)
    {
      showingTrackInfo = savedState
        .getBoolean("ShowingTrackInfo");

      lastErrorMessage = savedState.getString("LastBad7Html");

      gettingTrackInfo = savedState.getParcelable("GettingTrackInfo");

      if (gettingTrackInfo != null)
      {
        justExpandedPlaylist = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");

      trackInfoScrollY = savedState.getInt(
        "TrackInfoScrollY", 0);

      statusText = savedState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedState
        .getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedState
        .getBoolean("PlaylistIsExpandable");

    }

    final Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means the launching intent named no track.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;

    // When the manager is busy, its broadcast will bring the playlist; otherwise this activity
    // starts a load or builds the list itself.
    if (!Audio463069_PlaylistManager.isLoadingOrExpanding(Audio463069.this))
    {
      playlistExpandable = Playlist.isExpandable(this);

      // Playlist is expandable
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A shown dialog or pending lookup loads with a maximum age of 0; otherwise the age limit
        // is one day, 86,400,000 milliseconds.
        final boolean needExpand = !(showingTrackInfo || justExpandedPlaylist);
        loadPlaylist(needExpand ? MILLISECONDS_PER_DAY : 0);
      }

      // Playlist is not expandable
      else
      {
        Playlist.PlaylistBuilder audioPlaylistBuilder = new Playlist.PlaylistBuilder(Audio463069.this);
        audioPlaylistBuilder.path = "Audio463069/playlist_890651_671315_463069";
        audioPlaylistBuilder.buildStage = Playlist.PlaylistBuilder.BuildStage.BUILDING;

        /* Track resource arrays need to have exactly the same length */
        Resources resources = getResources();
        String[] trackFileResIds = resources.getStringArray(
          R.array.Audio463069_track_files);
        String[] trackTitleResIds = resources.getStringArray(
          R.array.Audio463069_track_titles);
        String[] trackDescriptionResIds = resources.getStringArray(
          R.array.Audio463069_track_descriptions);
        String[] trackTypeResIds = resources.getStringArray(
          R.array.Audio463069_track_types);

        audioPlaylistBuilder.items = null;
        audioPlaylistBuilder.buildStage = Playlist.PlaylistBuilder.BuildStage.BUILDING;

        boolean cancelled = false;
        // The four arrays are read in step, so all must have the same length; for example 10 files
        // and 9 titles leave items null and the playlist empty, though still marked FINISHED.
        if ((trackFileResIds != null) && (trackTitleResIds != null) &&
            (trackDescriptionResIds != null) && (trackTypeResIds != null) &&
            (trackFileResIds.length == trackTitleResIds.length) &&
            (trackFileResIds.length == trackDescriptionResIds.length) &&
            (trackFileResIds.length == trackTypeResIds.length))
        {
          audioPlaylistBuilder.items = new ArrayList<>(trackFileResIds.length);
          for (int i = 0, intLength = trackFileResIds.length; i < intLength;
            ++i)
          {
            if (audioPlaylistBuilder.buildStage == Playlist.PlaylistBuilder.BuildStage.CANCELLED)
            {
              cancelled = true;
              break;
            }

            final String fileName = trackFileResIds[i];
            // valueOf throws for a type name that is not a TrackType.
            final AudioItem.TrackType trackType = AudioItem.TrackType
              .valueOf(trackTypeResIds[i]);

            // Build a track

            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
            builder.url = fileName;
            builder.title = trackTitleResIds[i];
            builder.description = trackDescriptionResIds[i];
            builder.trackType = trackType;

            final AudioItem audioItem = builder.build();

            // Append the track
            audioPlaylistBuilder.items.add(audioItem);

          }
        }

        if (!cancelled)
        {
          // The timestamp is set only for a complete build.
          audioPlaylistBuilder.timestamp = System.currentTimeMillis();
          audioPlaylistBuilder.buildStage = Playlist.PlaylistBuilder.BuildStage.FINISHED;
        }

        audioPlaylistBuilder.updatePolicy = Playlist.UpdatePolicy.AUTOMATIC;
        audioPlaylistBuilder.playlistMode = getPlaylistMode();
        audioPlaylistBuilder.repeatMode = getRepeatMode();
        audioPlaylistBuilder.id = Audio463069.this.getClass().getName();
        currentPlaylist = audioPlaylistBuilder.build();

        refreshPlaylistView();
      }
    }

    // Playlist manager is already loading or expanding
    else
    {
      // On a fresh start the expandable flags come from the playlist, while a recreated activity
      // keeps its restored ones.
      if (savedState == null)
      {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }

      // Shows the refresh animation for an expansion already under way.
      if (Audio463069_PlaylistManager.isExpanding(Audio463069.this))
      {
        startRefreshAnimation();
      }
    }

    // The volume keys control the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // -1 asks for colours derived from the toolbar theme until onToolbarSwatchReady supplies real
    // ones.
    applyThemeColors(-1);
  }

  /**
   * Inflates the options menu, shows share as an action or removes it, and keeps refresh only for
   * expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      // Style the share option button as an action
      final MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      // Starts the animation that startRefreshAnimation could not start before the item existed.
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }

    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class's three-argument overload finishes the menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Load the Ad
    AdLoader.loadContentAd(this,
      findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
  }

  /**
   * Returns from the write-settings screen opened by requestWriteSettings; with the grant in
   * place, the pending sound request moves on to the storage permission step, otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent intent)
  {
    switch (requestCode)
    {
      case REQUEST_TRACK_OPTION_SET_NOTIFICATION_SOUND:
      {
          if (canWriteSettings())
          {
            if ((pendingRequestType != -1) && (pendingItemIndex != -1))
            {
              requestSoundPermission(pendingRequestType, pendingItemIndex);
            }
          }

          else
          {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }

        break;
      }

      default:
      {
      }

    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  protected void onDestroy()
  {
    // Stops a running lookup so its callback does not reach a destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * An expandable playlist is refreshed on return: a manager status of EXPANDED expands again,
   * while SAVED loads the file with the one-day limit.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdLoader.refresh();
      final LoadStatus loadStatus = Audio463069_PlaylistManager
        .readStatus(this);
      if (loadStatus == LoadStatus.EXPANDED)
      {
        expandPlaylist();
      }

      else if (loadStatus == LoadStatus.SAVED)
      {
        loadPlaylist(MILLISECONDS_PER_DAY);
      }

    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change, which onPause clears.
    configChanging = true;
    return (super.onRetainCustomNonConfigurationInstance());
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and current track are saved every time the activity leaves the
    // foreground.
    savePlaybackPrefs();
    configChanging = false;
  }

  /**
   * Stores the pending lookup, the dialog text and scroll offset, the refresh flags and the title
   * text for onCreate to restore.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null)
    {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastErrorMessage);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog's scroll view only while the dialog is showing.
    if (showingTrackInfo && (trackInfoView != null))
    {
      final View scrollView = trackInfoView
        .findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the four receivers; the null checks stop a second
   * registration of the same receiver.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The request flag stops a second bind while the first one still waits for onServiceConnected.
    if (!serviceBound && !serviceBindRequested)
    {
      // If the service is not already binding, bind
      serviceBindRequested = true;
      final Intent intent = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.audio.action.START", null,
        Audio463069.this, AudioService.class);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYER_TYPE",
        0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      final IntentFilter ifilter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.STATE_CHANGED");
      ifilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ifilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.POSITION_CHANGED");
      ifilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.TRACK_CHANGED");
      ifilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.broadcast.ERROR");

      ifilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
      }
    }

    if (!cacheServiceBound)
    {
      // Stores whether the bind was accepted; onStop unbinds only when it was.
      cacheServiceBound = bindService(new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.START", null,
        Audio463069.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioCacheServiceReceiver == null)
    {
      final IntentFilter cfilter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
      cfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADED");
      cfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.DELETED");
      cfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.LOADED");
      cfilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, cfilter);
    }

    if (setRingtoneReceiver == null)
    {
      final IntentFilter srfilter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
      srfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.ERROR");

      srfilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, srfilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      final IntentFilter sfilter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_LOADED");
      sfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      sfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_SAVED");
      sfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      sfilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.broadcast.ERROR");

      sfilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, sfilter);
      }
    }

    // Draws the idle bar at once; the service callback redraws it when it connects.
    updatePlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync pass, unbinds both services and unregisters every receiver.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable &&
        !Audio463069_PlaylistManager.isSavingOrExpanding(Audio463069.this))
    {
      savePlaylistFile();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (audioCacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // These views are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public final void onItemClick(final int position)
  {
    // Negative positions are ignored.
    if (position < 0)
    {
      return;
    }

    playItem(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Makes the row the current track, hands this playlist to the service and sends the play intent
   * with that index. Nothing plays when the adapter has no item at the position or the service is
   * not connected, though the index is still set.
   */
  private void playItem(int position)
  {
    if (currentPlaylist != null)
    {
      currentPlaylist.setCurrentIndex(position);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
      .getAdapter();
    AudioItem selectionItem = null;
    if ((adapter != null) && (adapter.playlist != null))
    {
      selectionItem = adapter.playlist.getItem(position);
    }

    if (selectionItem != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(currentPlaylist);
        audioService.errorCount = 0;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;
        // When the service is not bound yet, the same intent also binds it, so onServiceConnected
        // can refresh the bar.
        if (!serviceBound)
        {
          serviceBindRequested = true;
          bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        else
        {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Builds a row's long-press menu. Each entry's group picks the action and its item id is the row
   * position, which is how onContextItemSelected finds the row.
   */
  @Override
  public final void onCreateContextMenu(final ContextMenu menu,
                                        final int position)
  {
    if (currentPlaylist == null)
    {
      return;
    }

    if (!currentPlaylist.isValidIndex(position))
    {
      return;
    }

    AudioItem selectionItem = currentPlaylist.getItem(position);
    if (selectionItem != null)
    {
      menu.setHeaderTitle(selectionItem.title);
      menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
        R.string.audio_context_menu_track_info);
    }

    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }


    if (canSetRingtone && hasPhone())
    {
      menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
        R.string.audio_context_menu_ringtone);
    }

    if (canSetNotification)
    {
      menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
        R.string.audio_context_menu_notification_sound);
    }

    if (canSetAlarm)
    {
      menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
        R.string.audio_context_menu_alarm_sound);
    }

    if (canShare)
    {
      menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
        R.string.audio_context_menu_share);
    }

    // Cache and playback entries, each for the items its handler in onContextItemSelected acts on.
    if (selectionItem != null)
    {
      // Without a cache service an empty record stands in, so nothing looks cached or downloading.
      final CacheItem record = (audioCacheService != null)
        ? audioCacheService.getItem(selectionItem.url) : CacheItem.empty();
      final boolean downloading = (record.downloadState == CacheItem.DownloadState.QUEUED) ||
                                  (record.downloadState == CacheItem.DownloadState.DOWNLOADING);
      // current means the service holds this list and the row is its current track; it implies the
      // service is connected, so the calls below are reached only with a service.
      final boolean current = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position);
      if (selectionItem.isCacheable() && !selectionItem.trackType.isStream() && !record.cached &&
          !downloading)
      {
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
      }
      if (downloading && (audioCacheService != null))
      {
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
      }
      // For example, a current paused row offers Resume and Stop, a current playing row Pause and
      // Stop, and any other row only Play.
      if (current && audioService.isPaused())
      {
        menu.add(15, position, 0, R.string.audio_context_menu_resume);
      }
      else if (!current || audioService.isStopped())
      {
        menu.add(14, position, 0, R.string.audio_context_menu_play);
      }
      if (current && audioService.isPlaying())
      {
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
      }
      if (current && !audioService.isStopped())
      {
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      // Play from beginning appears when the cache keeps a saved position above zero, or when this
      // row is playing or paused.
      if ((audioService != null) && (audioCacheService != null) &&
          ((record.position > 0) || (current && !audioService.isStopped())))
      {
        menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
      }
      if (record.cached)
      {
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
    }

  }

  /**
   * Group ids for the fixed entries; the cache and playback entries use the literal groups 11 to
   * 19.
   */
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // The item id is the row position; -1 is not a row and goes to the base class.
    final int id = item.getItemId();
    if (id == -1)
    {
      return super.onContextItemSelected(item);
    }

    final int groupId = item.getGroupId();

    switch (groupId)
    {
      case CONTEXT_MENU_GROUP_RINGTONE:
      {
        // Each sound type needs the write-settings grant first and storage permission second.
        // Types 1, 2 and 3 travel as request codes and become RingtoneManager's sound types in
        // setSoundForItem.
        if (canSetRingtone)
        {
          if (canWriteSettings())
          {
            requestSoundPermission(1, id);
          }

          else
          {
            requestWriteSettings(1, id);
          }
        }
        break;
      }

      case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
      {
        if (canSetNotification)
        {
          if (canWriteSettings())
          {
            requestSoundPermission(2, id);
          }

          else
          {
            requestWriteSettings(2, id);
          }
        }
        break;
      }

      case CONTEXT_MENU_GROUP_ALARM_SOUND:
      {
        if (canSetAlarm)
        {
          if (canWriteSettings())
          {
            requestSoundPermission(3, id);
          }

          else
          {
            requestWriteSettings(3, id);
          }
        }
        break;
      }

      case CONTEXT_MENU_GROUP_SHARE:
      {
        if (canShare)
        {
          Intent shareIntent = null;

          // The same message as the share action, but built for the long-pressed row.
          if (currentPlaylist != null)
          {
            AudioItem audioItem = currentPlaylist.getItem(id);
            if (audioItem != null)
            {
              String track = describeTrack(audioItem);

              String msg = track;
              if (msg.length() == 0)
              {
                msg = getString(R.string.listening_to, AppInfo.getAppName(
                  this, themeColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

            }

            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }

          }

          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }

        }
        break;
      }

      case CONTEXT_MENU_GROUP_TRACK_INFO:
      {
        if (currentPlaylist != null)
        {
          AudioItem selectionItem = currentPlaylist.getItem(id);
          if (selectionItem != null)
          {
            selectionItem.trackType.isStream();
            // Start the getting track info dialog
            gettingTrackInfo = selectionItem;
            showDialog(TRACK_INFO_DIALOG_GETTING);
          }
        }
        break;
      }

      case 11:
      {
        // Download the item and play it once it is cached
        if (currentPlaylist != null)
        {
          AudioItem selectionItem = currentPlaylist.getItem(id);
          if ((selectionItem != null) && selectionItem.isCacheable() &&
              !selectionItem.trackType.isStream())
          {
            // Separate request codes keep the play and load PendingIntents from replacing each
            // other.
            final int requestCode = RequestCodes.next();
            final Playlist playlist = currentPlaylist;
            final String title = selectionItem.title;
            // The play intent carries the track index, playlist id, manager prefix, title and a
            // load intent, so the service can reload this playlist when the download finishes.
            final Intent playIntent = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.audio.action.PLAY",
              null, this, AudioService.class);
            playIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TRACK_INDEX",
              id);
            playIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYER_TYPE",
              0);
            if (playlist != null)
            {
              playIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYLIST_ID",
                playlist.id);
            }
            playIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
              Audio463069_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty())
            {
              playIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TITLE",
                title);
            }
            final Intent loadIntent = Audio463069_PlaylistManager.newLoadIntent(this,
              "Audio463069_playlist.json");
            playIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
              playIntent, 0);
            if (playPendingIntent == null)
            {
              Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
              return true;
            }

            if (audioCacheService != null)
            {
              // The cache service downloads the file and fires the play intent when it is cached;
              // without the service, the download intent carries the same autoplay request.
              audioCacheService.download(selectionItem.url, false, true, playPendingIntent);
            }

            else
            {
              final Intent downloadIntent = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI",
                selectionItem.url);
              downloadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY",
                true);
              downloadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY_INTENT",
                playPendingIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      }

      case 12:
      {
        // Download the item without playing it
        if (currentPlaylist != null)
        {
          AudioItem selectionItem = currentPlaylist.getItem(id);
          if ((selectionItem != null) && selectionItem.isCacheable() &&
              !selectionItem.trackType.isStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(selectionItem.url);
              // Queued through the connected service, which starts it when the cache rules allow.
              return true;
            }

            final Intent downloadIntent = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI",
              selectionItem.url);
            downloadIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY",
              false);
            startService(downloadIntent);
          }
        }
        break;
      }

      case 13:
      {
        // Cancel a queued or running download
        if ((currentPlaylist != null) && (audioCacheService != null))
        {
          AudioItem selectionItem = currentPlaylist.getItem(id);
          if (selectionItem != null)
          {
            final AudioCacheService cacheService = audioCacheService;
            final String urlString = selectionItem.url;
            // A cancel is sent only while the record is still queued or downloading; the
            // downloader gets the URL, the time and the current cache file name.
            if ((cacheService.cacheMap != null) && (urlString != null) &&
                (urlString.length() > 0))
            {
              final CacheItem.DownloadState state = cacheService.cacheMap
                .getDownloadState(urlString);
              if ((state == CacheItem.DownloadState.QUEUED) ||
                  (state == CacheItem.DownloadState.DOWNLOADING))
              {
                final Intent cancelIntent = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.action.CANCEL",
                  null, cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI",
                  urlString);
                cancelIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TIMESTAMP",
                  System.currentTimeMillis());
                cancelIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME",
                  cacheService.currentFile);
                cacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      }

      case 14:
      case 15:
      {
        // Resume and Play both go through playItem, which starts the row again.
        playItem(id);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case 16:
      {
        // Pause and stop act only when the row is the service's current track in this playlist.
        if ((audioService != null) && (currentPlaylist != null) &&
            currentPlaylist.matches(audioService.getPlaylist()) &&
            currentPlaylist.isCurrentIndex(id))
        {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass()));
        }
        break;
      }

      case 17:
      {
        if ((audioService != null) && (currentPlaylist != null) &&
            currentPlaylist.matches(audioService.getPlaylist()) &&
            currentPlaylist.isCurrentIndex(id))
        {
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this,
            audioService.getClass()));
        }
        break;
      }

      case 18:
      {
        // Play the item from its beginning next time
        if ((audioService != null) && (currentPlaylist != null))
        {
          boolean changed = false;
          // For the current track the player seeks to 0 and the saved position is zeroed; for
          // another row only the saved position is zeroed, so its next play starts from the
          // beginning.
          if (currentPlaylist.matches(audioService.getPlaylist()) &&
              currentPlaylist.isCurrentIndex(id))
          {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.savePosition(currentPlaylist.getItemUrl(id), 0);
            }
            changed = true;
          }

          else if (audioCacheService != null)
          {
            audioCacheService.savePosition(currentPlaylist.getItemUrl(id), 0);
            changed = true;
          }

          if (changed)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case 19:
      {
        // Delete the cached file of the item
        if (currentPlaylist != null)
        {
          AudioItem selectionItem = currentPlaylist.getItem(id);
          if (selectionItem != null)
          {
            if (audioCacheService != null)
            {
              // Deleted through the connected service; otherwise a DELETE intent starts the cache
              // service.
              audioCacheService.deleteCache(selectionItem.url);
              return true;
            }

            final Intent deleteIntent = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI",
              selectionItem.url);
            startService(deleteIntent);
          }
        }
        break;
      }

      default:
      {
        return super.onContextItemSelected(item);
      }

    }

    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Always gives audio_event.
   */
  private static final String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio463069_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ("Audio");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * A background of -1 leaves the toolbar and controls colours unchanged; the title text colour
   * goes on to applyThemeColors, where -1 means a theme-derived colour.
   */
  @Override
  protected void onToolbarSwatchReady(final int backgroundColor,
                                      final int titleTextColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;

      LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
      {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(titleTextColor);
  }

  /**
   * Refills the info dialog before every showing and starts the lookup when the progress dialog is
   * shown.
   */
  @Override
  protected void onPrepareDialog(final int id,
                                 final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG)
    {
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          // A missing title shows the no-title text.
          titleTextView.setText((trackInfoTitle == null) ||
                                  (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
        // Each section hides its heading, rule and text when its value is empty, so the dialog
        // lists only what is known.
        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null)
          {
            artistTextView.setVisibility(View.GONE);
          }

        }

        else
        {
          if (artistHeadingView != null)
          {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }

        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null)
          {
            albumTextView.setVisibility(View.GONE);
          }

        }

        else
        {
          if (albumHeadingView != null)
          {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }

        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null)
          {
            yearTextView.setVisibility(View.GONE);
          }

        }

        else
        {
          if (yearHeadingView != null)
          {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }

        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setVisibility(View.GONE);
          }

        }

        else
        {
          if (shoutcastHeadingView != null)
          {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }

        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription == null) ||
            (trackInfoDescription.length() <= 0))
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setVisibility(View.GONE);
          }

        }

        else
        {
          if (descriptionHeadingView != null)
          {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The saved offset is applied in a post so the scroll view has laid out its text
              // first.
              scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }

          }

        }

      }
    }

    else if (id == TRACK_INFO_DIALOG_GETTING)
    {
      // With no item to look up, the progress dialog is simply removed.
      final AudioItem sentTrack = gettingTrackInfo;
      if (sentTrack != null)
      {
        // Streams are looked up only when isNewUrl accepts the URL. Otherwise the dialog opens
        // without extra lines.
        if (sentTrack.trackType.isStream())
        {
          if (isNewUrl(sentTrack.url))
          {
            gettingTrackInfo = sentTrack;
            final StreamTrackInfoTask.LoadListener streamCallback = new StreamTrackInfoTask.LoadListener()
              {
                @Override
                public void onLoaded(final LoadResult result)
                {
                  showTrackInfo(sentTrack, result);
                }

                @Override
                public void onStatus(final String message, final int code)
                {
                  // Only an unreachable or unreadable status page stores its URL as the last
                  // error. Every other code is ignored.
                  switch (code)
                  {
                    case StreamTrackInfoTask.STATUS_BAD_PAGE:
                    case StreamTrackInfoTask.STATUS_UNREACHABLE:
                    {
                      lastErrorMessage = message;
                      break;
                    }
                  }
                }

              };

            final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(
              streamCallback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{ sentTrack.url });
            return;
          }

          // A URL already stored as lastErrorMessage shows the dialog at once with no stream
          // lines.
          showTrackInfo(sentTrack,
            LoadResult.empty());
          return;
        }

        gettingTrackInfo = sentTrack;
        final TrackInfoListener itemCallback = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(final TrackInfo trackInfo)
            {
              if (trackInfo == null)
              {
                // The track could not be read: TRACK_INFO_DIALOG_GETTING is removed and a long
                // toast shown.
                mainHandler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      removeDialog(TRACK_INFO_DIALOG_GETTING);
                      Toast.makeText(Audio463069.this, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
                    }

                  });
                return;
              }

              // The tag callback goes straight to showTagInfo when tags exist.
              if (!trackInfo.hasTags())
              {
                // Same steps as with tags, but with no metadata.
                mainHandler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      showTagInfo(sentTrack, "", "", "");
                    }

                  });
                return;
              }

              showTagInfo(sentTrack, trackInfo.artist, trackInfo.album, trackInfo.year);
            }

          };

        if (sentTrack.isAsset())
        {
          final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(
            itemCallback);
          trackInfoTask = assetTask;
          try
          {
            // Assets live under the playlist's audio folder when it has one; for example, folder
            // audio and file t1.mp3 open audio/t1.mp3.
            String audioFilename = sentTrack.url;
            String audioFolder = currentPlaylist.audioFolder;
            if ((audioFolder != null) && (!"".equals(audioFolder)))
            {
              audioFilename = audioFolder + "/" + audioFilename;
            }

            // openFd throws IOException when the asset cannot be opened as a descriptor, and the
            // catch below then shows the dialog without tag data.
            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(audioFilename) });
            return;
          }

          catch (IOException e)
          {
            e.printStackTrace();

            trackInfoTask = null;

            gettingTrackInfo = null;

            if (mainHandler != null)
            {
              mainHandler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(TRACK_INFO_DIALOG_GETTING);

                    showTrackInfo(sentTrack, LoadResult
                        .empty());
                  }

                });
            }
            return;
          }
        }

        // Any other item is read as a file by its URL.
        final FileTrackInfoTask fileTask = new FileTrackInfoTask(itemCallback);
        trackInfoTask = fileTask;
        fileTask.execute(new String[]{ sentTrack.url });
        return;
      }

      if (mainHandler != null)
      {
        mainHandler.post(new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(TRACK_INFO_DIALOG_GETTING);
            }

          });
      }
    }

  }

  /**
   * Asks the manager to load the saved JSON; the threshold is passed as the maximum age in
   * milliseconds, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long freshnessThreshold)
  {
    final Intent intent = new Intent(
      "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.action.LOAD", null,
      this, Audio463069_PlaylistManager.class);
    intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
      "Audio463069_playlist.json");
    intent.putExtra(
      "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
      freshnessThreshold);
    startService(intent);
  }

  /**
   * The manager reads the playlist from its static field, so that field is set before the service
   * starts; success is reported as PLAYLIST_SAVED.
   */
  private void savePlaylistFile()
  {
    final Intent intent = new Intent(
      "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.Audio463069.PlaylistManager.action.SAVE", null,
      this, Audio463069_PlaylistManager.class);
    intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
      "Audio463069_playlist.json");

    Audio463069_PlaylistManager.setCurrentPlaylist(currentPlaylist);

    startService(intent);
  }

  /**
   * Moves the seek bar and time label every 1000 ms while playing; an unknown position of -1 is
   * clamped to 0 by the progress bar and shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if ((audioService != null) && (seekBar != null))
        {
          final int startPosition = audioService.getCurrentPosition();
          if (startPosition != -1)
          {
            seekBar.setProgress(startPosition);
            String timeString = TimeFormatter.format(startPosition);
            setCurrentTime(timeString);
          }

          else
          {
            seekBar.setProgress(startPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }

    };

  /**
   * The view is looked up on first use, and the text is dropped while it cannot be found.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is recorded even when the view is missing, so the title survives recreation.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * The info dialog's content view, set when onCreateDialog builds it.
   */
  private View trackInfoView;

  /**
   * Values shown by the info dialog and saved across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

	/**
	 * Valid types are RingtoneManager's ringtone, notification and alarm types; any other value
	 * throws.
	 */
	private String getRingtoneName(final int type)
  {
		int resType = 0;
		switch (type)
    {
			case RingtoneManager.TYPE_RINGTONE:
      {
				resType = R.string.ringtone;
				break;
      }

			case RingtoneManager.TYPE_NOTIFICATION:
      {
				resType = R.string.notification_sound;
				break;
      }

			case RingtoneManager.TYPE_ALARM:
      {
				resType = R.string.alarm_sound;
				break;
      }

			default:
      {
				throw new IllegalArgumentException(
          "Invalid type: " + type);
      }

		}

		// The localized name appears in the toasts of setSoundForItem.
		return getString(resType);
	}

  /**
   * Refuses with a toast when storage is not mounted writable, the item is a stream, the ringtone
   * type is asked for on a device without a phone, or the row or playlist is missing. Otherwise
   * SetRingtoneService gets the item, the audio folder and the type, and replies with RINGTONE_SET
   * or ERROR.
   */
  private void setSoundForItem(final int index,
                               final int type)
  {
    boolean finish = false;
    AudioItem item = null;

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      finish = true;
      String ringtoneTypeString = getRingtoneName(type);
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, ringtoneTypeString),
        Toast.LENGTH_LONG).show();
    }

    else if (currentPlaylist != null)
    {
      item = (currentPlaylist.isValidIndex(index))
        ? currentPlaylist.getItem(index) : null;
      if (item != null)
      {
        if (item.trackType.isStream())
        {
          finish = true;
          String ringtoneTypeString = getRingtoneName(type);
          Toast.makeText(this,
            getString(R.string.unable_to_set_live_stream, ringtoneTypeString),
            Toast.LENGTH_LONG).show();
        }

        else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
        {
          finish = true;
          Toast.makeText(this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        }

      }

      else
      {
        finish = true;
        Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      }

    }

    else
    {
      finish = true;
      Toast.makeText(this,
        R.string.error_no_playlist,
        Toast.LENGTH_LONG).show();
    }

    if (!finish)
    {
      final Intent intent = new Intent(Audio463069.this,
        SetRingtoneService.class);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM",
        item);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER",
        currentPlaylist.audioFolder);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE",
        type);

      startService(intent);
    }
  }

  private boolean hasPhone()
  {
    // A missing telephony service is treated as having a phone.
    final TelephonyManager telephonyManager = (TelephonyManager)
    Audio463069.this.getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
           (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Before Android 6.0 write-settings needs no runtime grant, so the answer is always true there.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWriteSettings = Settings.System.canWrite(Audio463069.this);
    }

    return canWriteSettings;
  }

  /**
   * Runs the sound request at once when storage permission is granted; otherwise it shows the
   * rationale dialog or asks directly, with the request type as request code so
   * onRequestPermissionsResult can map it back.
   */
  private void requestSoundPermission(final int requestType,
                                      final int itemIndex)
  {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED)
    {
      // Request type 3 becomes the alarm type, matching getRingtoneName.
      switch (requestType)
      {
        case 1:
          setSoundForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSoundForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSoundForItem(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // A request that ran needs no pending state.
      pendingRequestType = -1;
      pendingItemIndex = -1;
    }

    else
    {
      boolean showRequestRationalMessage = false;
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showRequestRationalMessage = true;
      }

      if (showRequestRationalMessage)
      {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(final DialogInterface dialog,
                                      final int id)
            {
              switch (id)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request permission once the user clicks 'ok',
                  // result is handled in onRequestPermissionsResult
                  ActivityCompat.requestPermissions(Audio463069.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingRequestType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestType = -1;
                  pendingItemIndex = -1;
                  break;
              }

            }

          };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
              pendingRequestType = -1;
              pendingItemIndex = -1;
            }

          };

        showPermissionDialog(getString(R.string.file_save_permission_request),
          dialogListener, cancelListener);
      }

      else
      {
        // The result is handled by onRequestPermissionsResult()
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
      }

    }
  }

  /**
   * Asks the user to open the system screen where this app may change settings; the screen returns
   * with request code 50 to onActivityResult, which goes on with the pending request.
   */
  private void requestWriteSettings(final int requestType,
                                    final int itemIndex)
  {
    pendingRequestType = requestType;
    pendingItemIndex = itemIndex;

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(final DialogInterface dialog,
                                  final int id)
        {
          switch (id)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              // A package: URI of this app opens its own entry in the settings screen.
              intent.setData(Uri.parse("package:jalreza.quran.surah.almutaffifin.terbaik.terlengkap"));
              startActivityForResult(intent, REQUEST_TRACK_OPTION_SET_NOTIFICATION_SOUND);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingItemIndex = -1;
              break;
          }

        }

      };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(final DialogInterface dialog)
        {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }

      };

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      dialogListener, cancelListener);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button id.
   */
  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener clickListener,
                                    final DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
      this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
    AlertDialog dialog = dialogBuilder.create();
    dialog.show();
  }

  /**
   * Expands the refresh action view when the item exists; otherwise startProgressWhenReady stays
   * true until onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation()
  {
    final boolean needProgressWhenAvailable;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      needProgressWhenAvailable = false;
    }

    else
    {
      needProgressWhenAvailable = true;
    }

    startProgressWhenReady = needProgressWhenAvailable;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    // Clearing the flag keeps a later onCreateOptionsMenu from starting an animation that was
    // already stopped.
    startProgressWhenReady = false;
  }

  /**
   * Codes 1 to 3 map to ringtone, notification and alarm and run only when the first grant
   * succeeded; the pending state is cleared after every result, including codes passed to the base
   * class.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  private boolean isNewUrl(final String url)
  {
    // A null URL, or one equal to lastErrorMessage, is not looked up again.
    return (url != null) && !url.equals(lastErrorMessage);
  }

  /**
   * Builds a share line from the title plus album, album artist and year in parentheses, with the
   * URL added when it may be shared, then wraps it in the listening_to text. For example title T,
   * album A and year Y give T (A, Y); with no title the URL alone is used.
   */
  private String describeTrack(final AudioItem item)
  {
    String track = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String album = item.album;
      String albumartist = item.albumArtist;
      String year = item.year;
      boolean haveAlbum = ((album != null) && (album.length() > 0));
      boolean haveAlbumArtist = ((albumartist != null) &&
                                     (albumartist.length() > 0));
      boolean haveYear = ((year != null) && (year.length() > 0));
      if (haveAlbum || haveAlbumArtist || haveYear)
      {
        track = item.title + " (";
        if (haveAlbum)
        {
          track += album;
          if (haveAlbumArtist)
          {
            track += (", " + albumartist);
          }
          if (haveYear)
          {
            track += (", " + year);
          }
        }

        else if (haveAlbumArtist)
        {
          track += albumartist;
          if (haveYear)
          {
            track += (", " + year);
          }
        }

        else if (haveYear)
        {
          track += year;
        }

        track += ")";
      }

      else
      {
        track = item.title;
      }
      if (item.shouldShareUrl())
      {
        if (track.length() > 0)
        {
          track += " ";
        }
        track += item.url;
      }
    }

    else
    {
      if ((item != null) && (item.url != null) &&
          (item.url.length() > 0))
      {
        track = item.url;
      }
    }

    track = getString(R.string.listening_to, track);

    return track;
  }

  /**
   * Request code for the write-settings screen; onActivityResult matches it.
   */
  protected static final int REQUEST_TRACK_OPTION_SET_NOTIFICATION_SOUND = 50;

  /**
   * Managed dialog ids for showDialog, removeDialog and onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_DIALOG_GETTING = 3;

  /**
   * Read from podcast preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  boolean showingTrackInfo;

  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, the one-day playlist age limit.
   */
  private static final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;

  /**
   * Intent extra naming a track to play once the list and service are ready.
   */
  private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

  /**
   * Whether the manager builds this playlist; it decides whether onStop and onRestart save, load
   * or expand.
   */
  private boolean playlistExpandable;

}
