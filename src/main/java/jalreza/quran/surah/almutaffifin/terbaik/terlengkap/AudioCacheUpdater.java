/*
 * Handles a single action. It uses the map that AudioCacheService publishes for the file if there
 * is one, otherwise reads the file, or starts from an empty map when the file does not exist. It
 * then marks the key as downloaded and writes the whole map back.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as cached at PATH in AUDIO_CACHE_FILENAME and saves that file, answering SAVED or ERROR with
 * the request's extras. It is started as a foreground service, so it holds a notification while
 * it works.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioCacheSaver.holdNotification(this);
    String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.KEY");
    String path = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PATH");
    String result = "ERROR";
    // Any other action, an empty filename, or a missing key or path leaves the result ERROR, and
    // nothing is written.
    if ("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
        && filename != null && filename.length() > 0 && key != null && path != null) {
      try {
        File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
          // A map read here is created without listeners. A published map keeps its own, so
          // setStatus below can notify them.
          cacheMap = file.exists() ? AudioCacheMap.load(file, null) : new AudioCacheMap(null);
        }
        // The file name is set first, then the cached flag, then DOWNLOADED, so a listener told of
        // DOWNLOADED already sees the record as cached with its path.
        cacheMap.setLocalPath(key, path);
        cacheMap.setCached(key, true);
        cacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
        // Every record in the map is written, not just this key.
        cacheMap.save(file);
        result = "SAVED";
      } catch (IOException e) {
        // A read, parse or write failure gives ERROR, and a map read from disk during this call is
        // never published.
        result = "ERROR";
      }
    }
    AudioCacheSaver.reply(this, "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheUpdater.broadcast." + result, intent);
    stopForeground(true);
  }
}
