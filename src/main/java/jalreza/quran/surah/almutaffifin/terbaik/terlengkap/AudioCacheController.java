/*
 * A contract for the audio cache, keyed by track URL. Callers update a download's progress and
 * state, queue downloads or deletions, and ask whether a URL has a record and whether its file is
 * cached.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * What the audio cache offers to its users: the records kept per track URL, and downloads into
 * and deletions from the cache.
 */
public interface AudioCacheController {

  /** Told of every change of a record's state. */
  interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadState status);
  }

  void setProgress(String key, int progress);

  void setStatus(String key, CacheItem.DownloadState status);

  boolean queueDownload(String fromUrl);

  boolean deleteCache(String fromUrl);

  CacheItem getItem(String key);

  boolean hasItem(String key);

  boolean isCached(String key);

  void setCached(String key, boolean value);
}
