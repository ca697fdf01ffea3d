/*
 * Holds the cache record of one track as plain mutable fields. empty() hands out a fresh blank
 * record on every call, and copy() makes a field-by-field duplicate.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * The cache record of one track URL: whether its file is on storage, the file's name in the cache
 * directory, the download or playback state, the download progress and the saved play position.
 */
public class CacheItem {

  public enum DownloadState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  public boolean cached;
  /**
   * Starts as an empty string rather than null.
   */
  public String fileName = "";
  public DownloadState downloadState = DownloadState.NONE;
  public int progress;
  public int position;

  /** A record with nothing cached, for keys that have none. */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Returns a new record with the same five values, so changing one record afterwards leaves the
   * other as it was.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.cached = cached;
    item.fileName = fileName;
    item.downloadState = downloadState;
    item.progress = progress;
    item.position = position;
    return item;
  }
}
