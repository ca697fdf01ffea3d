/*
 * Keeps one in-memory AudioCacheMap of audio download records for the cache file named by
 * currentFile, and drives helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) by starting them with intents and handling their local broadcasts in four
 * inner receivers. A download started by download() raises activeDownloads, records its key in
 * pendingDownloads and holds a foreground notification; the receivers lower the count as downloads
 * finish, and at zero they save the cache if it changed and leave the foreground. Saves and loads
 * run one at a time per name, guarded by savingFile and loadingFile, and a queuedFile is loaded
 * after a save ends. A static filename-to-map registry hands maps between this service and the
 * helpers. Every status change is stamped for change tracking and re-sent as a local broadcast.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

  /**
   * Set in onCreate; every broadcast this class sends and every receiver it registers goes through
   * it, so it must exist before any of those calls.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared by every instance in the process and outlives a destroyed service;
   * putCache creates it lazily.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Source URLs whose download is in flight. Created by addPending and set back to null whenever
   * it empties, so null means nothing is pending; isPending treats null as empty.
   */
  private Set<String> pendingDownloads;

  /**
   * Each receiver field is non-null exactly while it is registered: onCreate registers only when
   * null and onDestroy unregisters and nulls it, so none is registered twice.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * When set, it is told of each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private AudioCacheController.StatusListener listener;

  /**
   * isCacheChanged compares these two. The change time is set by status changes and loads; the
   * save time, the time the save was requested, only when the saver confirms SAVED for savingFile.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * Name whose load is in flight, or empty when none; loadCache will not start a second load for
   * the same name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when
   * they name it.
   */
  private String loadingFile;
  /**
   * Name whose save is in flight, or empty when none; startSaver skips a second save of the same
   * name and the saver receiver ignores replies for any other name.
   */
  private String savingFile;
  /**
   * Name of the cache file that cacheMap belongs to, empty when none; download() tags each request
   * with it so the replies can be told apart from downloads made for other cache files.
   */
  String currentFile = "";

  /**
   * A name to load once the running save ends; each saver outcome (saved, cancelled, error) loads
   * it when non-empty and then clears it.
   */
  private String queuedFile = "";
  /**
   * Downloads started by download() that have not yet ended; the foreground notification is held
   * while it is above zero and the receivers clamp it so it never goes below zero.
   */
  private int activeDownloads;

  private NotificationManager notificationManager;
  /**
   * Built once and reused, so progress updates edit the same notification rather than making new
   * ones.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Given to each map that becomes current; turns a delete result into a DELETED broadcast, or an
   * error broadcast whose message names the target path.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public final void onDeleted(String fromPath, String toPath, boolean deleted) {
      if (deleted) {
        broadcastDeleted(fromPath, toPath);
      } else {
        broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  /**
   * The current cache; switchCurrentFile and mergeAndDeleteFile replace it and onDestroy sets it
   * to null, which is why the public accessors check for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

  /**
   * Empty names are ignored. A null map removes the entry instead of storing it, which
   * ConcurrentHashMap would reject with an exception.
   */
  public static void putCache(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() <= 0) {
      return;
    }
    if (caches == null) {
      caches = new ConcurrentHashMap<>();
    }
    if (caches == null) {
      return;
    }
    if (cacheMap == null) {
      caches.remove(filename);
      return;
    }
    caches.put(filename, cacheMap);
  }

  /**
   * Stamps lastChangeTime so isCacheChanged reports true, then broadcasts the key and the status
   * enum name; it reaches only maps whose statusListener was set to it.
   */
  private StatusListener statusCallback = new StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.DownloadState status) {
      lastChangeTime = System.currentTimeMillis();
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.STATUS", status.name());
      broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILE", key);
      broadcastManager.sendBroadcast(broadcastIntent);
      if (listener != null) {
        listener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Check whether a file was previously marked as not found.
   *
   * @param context [in] context, used to get preferences
   * @param filename [in] name of the file to be checked
   *
   * @return will return true if {@link #markFileNotFound(Context, String)} was called on the
   * same file before; otherwise - false is returned.
   */
  static boolean isFileNotFound(Context context, String filename) {
    boolean is_not_found = false;
    // An empty name is never looked up and reads as not found; flags live in the private
    // preferences file "AudioCacheService" under "notfound_" plus the name.
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        is_not_found =
          prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return is_not_found;
  }

  /**
   * Mark a filename as "not found" so that {@link #isFileNotFound(Context, String)}
   * will return {@code true}.
   *
   * @param context [in] context, used to get preferences
   * @param filename [in] name of the file to be marked
   */
  private static void markFileNotFound(Context context, String filename) {
    // Empty or null names are not marked; the key matches the one isFileNotFound reads, and apply
    // writes the flag to disk asynchronously.
    if (filename == null || filename.length() <= 0) {
      return;
    }
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
      }
    }
  }

  /**
   * Save cache of current file only when it has changed.
   */
  private void saveCurrentCache() {
    // Skips the save when nothing changed since the last confirmed save, so repeated calls with no
    // change start no saver.
    if (isCacheChanged()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * Check whether cache has changed since last save.
   *
   * @return value will be {@code true} if it is determined that some data has been changed,
   * otherwise - {@code false}.
   */
  private boolean isCacheChanged() {
    // Example: a change at 1000 with the last save requested at 900 gives true; after SAVED echoes
    // a request time of 1200 it gives false until the next change stamps a later time.
    return lastChangeTime > lastSaveTime ;
  }

  /**
   * Starts AudioCacheSaver for one name; nothing happens for an empty name, a null map, or a name
   * whose save is already running.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() <= 0 ||
      cacheMap == null ||
      filename.equals(savingFile)) {
      return;
    }
    Intent i = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the name, so the map is published in the static registry under that
    // name before the saver starts.
    putCache(filename, cacheMap);
    i.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME", filename);
    // Set before the service starts, so a second request for the same name made before the reply
    // is rejected by the guard above.
    savingFile = filename;
    // Echoed back with SAVED, so a change made while the saver runs stays unsaved.
    i.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
    // On Android O and later a service started this way must call startForeground shortly after it
    // starts.
    ContextCompat.startForegroundService(this, i);
  }

  /**
   * Returns null for an empty name, before the registry exists, or when no map is registered under
   * the name.
   */
  public static AudioCacheMap getCache(String filename) {
    AudioCacheMap result = null;
    if (filename != null && filename.length() > 0 && caches != null) {
      result = caches.get(filename);
    }
    return result;
  }

  /**
   * Uses the "audio_cache" channel that onCreate creates; ongoing and alert-once, so progress
   * refreshes do not sound again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * ArraySet ignores duplicates, so a key added by download() and again on its DOWNLOADING
   * broadcast is held once.
   */
  private void addPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(key);
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Clients that bind get a binder built around this instance.
    return new ServiceBinder<>(this);
  }

  /**
   * The OS calls this when the service should be created.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Fetched first because the receiver registrations below need it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkChecker.init(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; low importance with lights, vibration,
    // badge and lock-screen display all turned off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already made a map; it is replaced only when null or the shared EMPTY,
    // and then statusCallback is attached so changes are stamped and broadcast.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(deleteCallback);
    }
    cacheMap.statusListener = statusCallback;
    if (downloaderReceiver == null) {
      // Listens for all five downloader outcomes; the DEFAULT category must match the one the
      // helpers add to their broadcasts.
      IntentFilter dlFilter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED");
      dlFilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING");
      dlFilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS");
      dlFilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED");
      dlFilter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.ERROR");
      dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // savingFile starts as null and is set to empty here, when the saver receiver is
        // registered.
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // loadingFile starts as null and is set to empty here, when the loader receiver is
        // registered.
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Clean up the resources used by the service.
   * <p>
   *   The OS calls this when it no longer is used and is being destroyed.
   */
  @Override
  public void onDestroy() {
    // Receivers are removed first, so replies that arrive later change nothing on this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Last chance to write changes made since the last confirmed save.
    saveCurrentCache();
    // The map may still sit in the static registry, so its callbacks are detached to stop it
    // calling back into this destroyed service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  /**
   * The OS calls this when the entire system is low on memory.
   */
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * The OS calls this when a component starts up this service.
   *
   * @return {@link Service#START_NOT_STICKY}, so the service is not recreated after being killed
   * unless new start intents are delivered to it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int requestId) {
    // Actions are matched by exact string; an unknown action does nothing and START_NOT_STICKY is
    // still returned.
    String action = intent.getAction();
    if (action.equals("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.START")) {
      // starting the service is all that is needed
    } else if (action.equals("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
      // With no name given, the current file is used; if both are empty, startSaver receives an
      // empty or null name and does nothing.
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      // Defaults to false, so a plain SAVE_CACHE saves even when nothing changed, subject to
      // startSaver's same-name guard.
      boolean only_if_changed = intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ONLY_IF_CHANGED", false);
      if (!only_if_changed || isCacheChanged()) {
        saveCache(filename);
      }
    } else if (action.equals("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.LOAD_CACHE")) {
      // Same fallback to currentFile as for saving; loadCache ignores a name that is still empty.
      String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
      if (key == null || key.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          key = currentFile;
        }
      }
      loadCache(key);
    } else if (action.equals("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.SET_ITEM")) {
      // not handled
    } else if (action.equals("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.DOWNLOAD")) {
      // Flags default to false and the pending intent may be absent; download() accepts a null
      // one.
      final String from_url = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
      final boolean overwrite = intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY", false);
      PendingIntent pending_intent = intent.getParcelableExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
      download(from_url, overwrite, autoplay, pending_intent);
    } else if (action.equals("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.action.DELETE")) {
      final String from_url = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
      deleteCache(from_url);
    }
    return Service.START_NOT_STICKY;
  }

  /**
   * The OS calls this when the user has removed the task that your component's application is
   * running from the Recents list (e.g. by swiping it aside).
   *
   * @param rootIntent The original root Intent that was used to launch the task that is being
   *                   removed.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * The OS calls this when the last client has unbound from this service.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the platform call onRebind when a new client binds after all had
    // unbound.
    return true;
  }

  /**
   * Load some or all data from cache file, to update current cache represented by this instance.
   *
   * @param filename path to cache file
   */
  final void loadCache(String filename) {
    // Rejects empty names and a repeat of the load in flight; loadingFile is set before the loader
    // starts so that guard takes effect at once.
    if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
      return;
    }
    Intent i = new Intent(this, AudioCacheLoader.class);
    i.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME", filename);
    loadingFile = filename;
    startService(i);
    // Clearing a matching queuedFile stops the saver receivers from starting this same load again
    // after the next save.
    if (filename.equals(queuedFile)) {
      queuedFile = "";
    }
  }

  /**
   * Receiver that listens to broadcasts from {@link FileDownloader} service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // download() sets this extra to currentFile at request time, so same_file is true when the
      // download was made for the cache file that is still current.
      String current_file = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
      boolean same_file = (current_file != null && current_file.equals(currentFile));
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // A download is handled here when it was made for the current file or its key already
          // has a record; any other download is ignored by this branch.
          boolean known = (same_file || cacheMap.hasItem(key));
          if (known) {
            String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH");
            cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADING);
            // Marks the key pending even if download() did not start it, so its end is tracked by
            // isPending.
            addPending(key);
            Intent broadcastIntent = new Intent();
            // Re-sent under this service's own action, so clients listen only to AudioCache
            // broadcasts.
            broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI", key);
            broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          boolean known = (same_file || cacheMap.hasItem(key));
          if (known) {
            String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH");
            // setCached comes before the status change; the status callback then stamps
            // lastChangeTime, so the next save writes the cached flag.
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY", false);
            // The autoplay pending intent travels through the downloader's extras; if it was
            // cancelled, the exception is dropped and nothing plays.
            if (autoplay) {
              PendingIntent pending_intent = intent.getParcelableExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
              if (pending_intent != null) {
                try {
                  pending_intent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Read before the key is removed below, since removal would make isPending false.
            boolean pending = same_file || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, filename);
            // Example: two downloads started gives activeDownloads 2; the first DOWNLOADED leaves
            // 1 and nothing else, the second reaches 0, saves the cache if changed and removes the
            // foreground notification.
            if (pending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          if (!same_file) {
            // the download belongs to another cache file, so let the updater record it there
            String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH");
            // All three must be non-empty, so a download tagged with an empty cache name is not
            // forwarded to the updater.
            if (current_file != null && current_file.length() > 0 &&
                key != null && key.length() > 0 &&
                filename != null && filename.length() > 0) {
              Intent updater_intent = new Intent(
                  "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // The updater gets all the downloader's extras, including autoplay data, plus the
                // cache name, key and path under its own keys.
                updater_intent.putExtras(intent.getExtras());
              }
              updater_intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", current_file);
              updater_intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.KEY", key);
              updater_intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PATH", filename);
              // Started as a foreground service, like the saver; its SAVED reply is handled by
              // AudioCacheUpdaterReceiver.
              ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
            }
          }
        }
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          boolean known = (same_file || cacheMap.hasItem(key));
          if (known) {
            // Missing byte counts read as 0.
            long progressBytes = intent.getLongExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TOTAL_BYTES", 0);
            String path = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH");
            // Shows only the last path part: "/x/audio/a.mp3" gives "a.mp3"; backslashes are tried
            // only when no '/' is present, and a path with no separator is shown whole.
            String filename = "";
            if (path != null) {
              filename = path;
              int pos = filename.lastIndexOf('/');
              if (pos < 0) {
                pos = filename.lastIndexOf('\\');
              }
              if (pos >= 0) {
                filename = filename.substring(pos + 1);
              }
            }
            // The shared builder is changed in place and posted under the id used by
            // startForeground, so it replaces the foreground notification rather than adding one.
            Notification n = getNotificationBuilder()
                .setContentText(filename)
                .setProgress((int) totalBytes, (int) progressBytes, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, n);
          }
        }
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          boolean known = (same_file || cacheMap.hasItem(key));
          if (known) {
            cacheMap.setStatus(key, CacheItem.DownloadState.CANCELLED);
            // The downloader reports a cancel when asked and again when the transfer stops; only
            // the first one, while the key is pending, ends the download's count.
            boolean pending = isPending(key);
            if (pending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          boolean known = (same_file || cacheMap.hasItem(key));
          if (known) {
            // The status is set before any broadcast, so listeners that query the item see ERROR.
            cacheMap.setStatus(key, CacheItem.DownloadState.ERROR);
            String error_message = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ERROR_MESSAGE");
            // A downloader message is forwarded; without one, broadcastError sends a generic
            // error.
            if (error_message != null && error_message.length() > 0) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.ERROR");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILE", error_message);
              broadcastManager.sendBroadcast(broadcastIntent);
            } else {
              broadcastError();
            }
            // As for DOWNLOADED, a download for the current file ends the count even if its key
            // was never marked pending.
            boolean pending = same_file || isPending(key);
            if (pending) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(key);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
        }
        return;
      }
    }
  }

  /**
   * Receiver that listens to broadcasts from {@link AudioCacheSaver} service.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        // A reply for any name other than the save in flight is ignored, so replies from earlier
        // saves change nothing.
        if (filename == null || !filename.equals(savingFile)) {
          return;
        }
        // The save time is taken when the save was requested, not when the saver confirms.
        lastSaveTime = intent.getLongExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TIMESTAMP", 0);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        // Cleared before the queued load, so a later save of the same name is no longer blocked.
        savingFile = "";
        if (queuedFile != null && queuedFile.length() > 0) {
          loadCache(queuedFile);
          queuedFile = "";
        }
        return;
      }
      // The save time is left as it was, so isCacheChanged still reports the unsaved changes.
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        if (filename == null || !filename.equals(savingFile)) {
          return;
        }
        broadcastCancelled(filename);
        savingFile = "";
        if (queuedFile != null && queuedFile.length() > 0) {
          loadCache(queuedFile);
          queuedFile = "";
        }
        return;
      }
      // As with a cancel, the save time is left as it was and the changes count as unsaved.
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        if (filename == null || !filename.equals(savingFile)) {
          return;
        }
        broadcastError();
        savingFile = "";
        if (queuedFile != null && queuedFile.length() > 0) {
          loadCache(queuedFile);
          queuedFile = "";
        }
        return;
      }
    }
  }

  /**
   * Receiver that listens to broadcasts from {@link AudioCacheLoader} service.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        if (filename == null || filename.length() <= 0) {
          return;
        }
        // A merge load reports another file whose records are folded into the current map; that
        // file is then deleted, and only a successful merge is announced.
        if (intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.MERGE_AND_DELETE", false)) {
          boolean success = mergeAndDeleteFile(filename);
          if (success) {
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
          }
          return;
        }
        // A load result for any other name returns without broadcasting.
        if (filename.equals(currentFile)) {
          // Passing true folds the records gathered so far into the loaded map before it becomes
          // current.
          switchCurrentFile(filename, true);
          if (filename.equals(queuedFile)) {
            queuedFile = "";
          }
        } else {
          return;
        }
        // Stamped so the merged result counts as changed and is written by the next save.
        lastChangeTime = System.currentTimeMillis();
        broadcastLoaded(filename);
        loadingFile = "";
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        if (filename == null || !filename.equals(loadingFile)) {
          return;
        }
        broadcastCancelled(filename);
        loadingFile = "";
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        // For a merge request the missing file is only flagged, so isFileNotFound reports it
        // later; otherwise an error is sent only for the load in flight.
        if (intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.MERGE_AND_DELETE", false)) {
          markFileNotFound(AudioCacheService.this, filename);
        } else {
          if (filename == null || !filename.equals(loadingFile)) {
            return;
          }
          broadcastError();
          loadingFile = "";
        }
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
        // Outside a merge, an error counts only for the load in flight; other names are dropped.
        if (intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.MERGE_AND_DELETE", false)) {
          // errors while merging are ignored
        } else {
          if (filename == null || !filename.equals(loadingFile)) {
            return;
          }
          broadcastError();
          loadingFile = "";
        }
        return;
      }
    }
  }

  /**
   * Receiver that listens to broadcasts from {@link AudioCacheUpdater} service.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The updater recorded a download in another cache file; autoplay is handled here because
      // the downloader's DOWNLOADED branch sends it only for known keys.
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        String path = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PATH");
        boolean autoplay = intent.getBooleanExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY", false);
        if (autoplay) {
          PendingIntent pending_intent = intent.getParcelableExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY_INTENT");
          if (pending_intent != null) {
            try {
              pending_intent.send();
            } catch (PendingIntent.CanceledException e) {
            }
          }
        }
        // DOWNLOADED is broadcast whether or not the key was pending; only a pending key lowers
        // the download count.
        boolean pending = isPending(key);
        if (pending) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(key, path);
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(key, path);
        }
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        // A cancel from the updater only ends the count for a pending key; no broadcast is sent.
        boolean pending = isPending(key);
        if (pending) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
        return;
      }
      if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.KEY");
        if (key == null || key.length() <= 0) {
          return;
        }
        // Errors from the updater likewise only end the count for a pending key, with no
        // broadcast.
        boolean pending = isPending(key);
        if (pending) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Makes the named file current. With no registered map, a fresh empty one is registered and a
   * load started, so the records stay empty until LOADED arrives; with one, it takes over the
   * callbacks and, when merge is set, absorbs the previous current map.
   */
  final void switchCurrentFile(String filename, boolean merge) {
    AudioCacheMap result = getCache(filename);
    if (result == null) {
      cacheMap = new AudioCacheMap(deleteCallback);
      cacheMap.statusListener = statusCallback;
      putCache(filename, cacheMap);
      loadCache(filename);
    } else {
      result.deleteCallback = deleteCallback;
      result.statusListener = statusCallback;
      if (merge && cacheMap != null) {
        // Merging a map into itself is skipped, e.g. when the loader filled the very map already
        // current.
        if (result != cacheMap) {
          result.merge(cacheMap);
        }
      }
      cacheMap = result;
    }
    // Set last, after cacheMap points at the map for this name.
    currentFile = filename;
  }

  /**
   * Request saving cache to file.
   */
  final void saveCache(String filename) {
    // Always saves the current map, whatever name is given; the map is registered under that name
    // by startSaver.
    startSaver(filename, cacheMap);
  }

  /**
   * Folds the current map into the map registered for another file, makes that map current under
   * currentFile's name, deletes the other file, flags it not found and unregisters it. Example:
   * current "b", filename "a" with map A: A absorbs the current map, caches["b"] becomes A, file
   * "a" is deleted and caches["a"] is removed. Returns false when the name is empty or current, or
   * when no map is registered for it.
   */
  final boolean mergeAndDeleteFile(String filename) {
    boolean success = false;
    if (filename != null && filename.length() > 0 &&
        !filename.equals(currentFile)) {
      AudioCacheMap result = getCache(filename);
      if (result != null) {
        result.deleteCallback = deleteCallback;
        result.statusListener = statusCallback;
        if (result != cacheMap && cacheMap != null) {
          result.merge(cacheMap);
        }
        cacheMap = result;
        putCache(currentFile, cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String file_path = file.getAbsolutePath();
        if (file.exists()) {
          // The delete result is not used; the map has already been switched.
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean success) {
              // true if file was deleted successfully, false if not.
            }
          });
          task.execute(file_path);
        }
        // Flagged so isFileNotFound reports the merged file as gone.
        markFileNotFound(this, filename);
        if (caches != null) {
          caches.remove(filename);
        }
        success = true;
      }
    }
    return success;
  }

  /**
   * Queues a download of {@code from_url} into the current cache.
   *
   * @param from_url [in] URL to download data from
   * @param overwrite [in] download again even if a cached local file exists
   * @param autoplay [in] whether {@code pending_intent} should be sent once downloaded
   * @param pending_intent [in] pending intent to be sent, may be null
   * @return value will be true if the download is queued, already pending or already cached;
   * otherwise false is returned.
   */
  public final boolean download(final String from_url, boolean overwrite, boolean autoplay,
      PendingIntent pending_intent) {
    // Checked before the other guards; a null URL is never pending, so it falls through and gets
    // false.
    if (isPending(from_url)) {
      // Don't add "Downloading" broadcast, if we're already downloading - just return success
      // result, as if everything was queued correctly.
      return true;
    }
    boolean success = false;
    if (cacheMap == null) {
      return success;
    }
    // do/while(false) lets each break skip to the final return with success still false.
    do {
      if (from_url == null || from_url.length() <= 0) {
        break;
      }
      // A record marked cached is only trusted when its file still exists; if it is gone the
      // download goes ahead.
      if (!overwrite && cacheMap.isCached(from_url)) {
        String filename = cacheMap.getLocalPath(from_url);
        File file = new File(filename);
        if (file.exists()) {
          cacheMap.setStatus(from_url, CacheItem.DownloadState.READY);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI", from_url);
          broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return true;
        }
      }
      // Without a network, false is returned with no status change and no foreground notification.
      if (!NetworkChecker.isAvailable()) {
        break;
      }
      // QUEUED is set before the path exists, so listeners see the item before the downloader
      // starts.
      cacheMap.setStatus(from_url, CacheItem.DownloadState.QUEUED);
      // The cache directory is created first, so the local path made below can be written to.
      new File(cacheMap.getDirectory()).mkdirs();
      String filename = cacheMap.createLocalPath(from_url);
      cacheMap.setLocalPath(from_url, filename);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI", from_url);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH", cacheMap.getLocalPath(from_url));
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY", autoplay);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
      if (pending_intent != null) {
        intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUTOPLAY_INTENT", pending_intent);
      }
      intent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.OVERWRITE", false);
      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      // Only a download that is started holds the foreground notification.
      Notification n = getNotificationBuilder()
        .setContentText("")
        .build();
      // Raised before startForeground and startService, so the count already includes this
      // download when its first reply arrives.
      activeDownloads++;
      startForeground(R.id.audio_download_notification, n);
      startService(intent);
      // Recorded after the start, so a later download() for the same URL returns true without
      // starting another.
      addPending(from_url);
      success = true;
    } while (false);
    return success;
  }

  @Override
  public final void setProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }

  @Override
  public final void setStatus(String key, CacheItem.DownloadState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  @Override
  public final boolean queueDownload(String fromUrl) {
    // Queues with no forced re-download and no autoplay.
    return download(fromUrl, false, false, null);
  }

  /**
   * Request deletion of a local file, that would normally result from downloading {@code fromUrl}.
   *
   * @param fromUrl [in] URL whose downloaded file should be deleted
   *
   * @return will be true if request was handled and false otherwise; false is returned when
   * {@code fromUrl} is invalid or not cached, or if Service was otherwise not ready to handle
   * delete request.
   */
  @Override
  public final boolean deleteCache(final String fromUrl) {
    // Returns false after destroy, for an empty URL, or when the record is not marked cached.
    if (cacheMap == null || fromUrl == null ||
        fromUrl.length() <= 0 ||
        !cacheMap.isCached(fromUrl)) {
      return false;
    }
    final String filename = cacheMap.getLocalPath(fromUrl);
    // A cached record without a path counts as handled, and the record is left unchanged.
    if (filename == null || filename.length() <= 0) {
      return true;
    }
    File file = new File(filename);
    // An existing file is deleted by a FileDeleteTask and the record is updated in its result
    // callback; a missing file just clears the record, with no broadcast.
    if (file.exists()) {
      FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
        @Override
        // Called after attempting to delete the local file.
        public final void onDeleteResult(boolean success) {
          if (success) {
            cacheMap.setCached(fromUrl, false);
            cacheMap.setStatus(fromUrl, CacheItem.DownloadState.READY);
            broadcastDeleted(fromUrl, filename);
          } else {
            broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, filename));
          }
        }
      });
      deleteFile.execute(filename);
      return true;
    } else {
      cacheMap.setCached(fromUrl, false);
      cacheMap.setStatus(fromUrl, CacheItem.DownloadState.READY);
    }
    return true;
  }

  @Override
  public final CacheItem getItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    // Without a map, an empty item is returned rather than null.
    return CacheItem.empty();
  }

  @Override
  public final boolean hasItem(String key) {
    if (cacheMap != null) {
      return cacheMap.hasItem(key);
    }
    return false;
  }

  @Override
  public final boolean isCached(String key) {
    if (cacheMap != null) {
      return cacheMap.isCached(key);
    }
    return false;
  }

  @Override
  public final void setCached(String key, boolean value) {
    if (cacheMap != null) {
      cacheMap.setCached(key, value);
    }
  }

  /**
   * Full path of a file named in a cache record.
   */
  public final String getCachedFilePath(String fileName) {
    // Falls back to EMPTY's directory when no map exists, so a path is still built.
    return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getPath();
  }

  /**
   * Keeps the play position of a track in its record, for playback to resume from.
   */
  public final void savePosition(String key, int position) {
    if (cacheMap != null && key != null) {
      // lastChangeTime is stamped here directly, so the next saveCurrentCache writes the new
      // position.
      cacheMap.setPosition(key, position);
      lastChangeTime = System.currentTimeMillis();
    }
  }

  public final String getLocalPath(String key) {
    if (cacheMap != null) {
      return cacheMap.getLocalPath(key);
    }
    // An empty string, not null, when there is no map.
    return "";
  }

  /**
   * Send a broadcast indicating that cache loaded.
   *
   * @param filename file, corresponding to cache
   */
  final void broadcastLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Send a broadcast indicating that cache was cancelled.
   *
   * @param filename file, corresponding to current cache
   */
  final void broadcastCancelled(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Send a broadcast indicating a general error.
   */
  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // A general error has an empty FILE extra and no message.
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Same action as broadcastError, but it carries a message and the path it concerns.
   */
  final void broadcastErrorMessage(String path, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ERROR_MESSAGE", message);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILE", path);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Send a broadcast indicating that a file was downloaded.
   *
   * @param key URI the file was downloaded from
   * @param filename local path to the downloaded file
   */
  final void broadcastDownloaded(String key, String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI", key);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Send a broadcast indicating that a local file was deleted.
   *
   * @param key URI the deleted file was downloaded from
   * @param filename local path to the file that was deleted.
   */
  final void broadcastDeleted(String key, String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI", key);
    broadcastIntent.putExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final boolean isPending(String key) {
    // Safe with a null set or a null key; either gives false.
    return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
  }

}
